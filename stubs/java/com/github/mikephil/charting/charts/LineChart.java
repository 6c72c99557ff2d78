// Stand-in for MPAndroidChart 2.1 (com.github.mikephil.charting.charts.LineChart), written from the app's
// calls: draws each data set as a line through its entries, filled down to the bottom if asked, with circles
// and values if asked, and the highlighted value as crossing lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws each data set as a line through the entries that the x phase lets through, with every
 * value scaled by the y phase, then adds the fill, circles, values and highlight cross. Unlike the
 * library, which can also draw cubic curves, the segments here are always straight.
 */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getSlotCenter() {
        return 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<LineDataSet> sets = mData.getDataSets();
        for (LineDataSet set : sets) {
            Path line = new Path();
            float firstX = 0f;
            float lastX = 0f;
            int points = 0;
            for (Entry e : set.getYVals()) {
                if (!isShownByPhase(e.getXIndex())) {
                    continue;
                }
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal() * mPhaseY, set.getAxisDependency());
                if (points == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
                points++;
            }
            if (points == 0) {
                continue;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(lastX, mContent.bottom);
                fill.lineTo(firstX, mContent.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            setLinePaint(set.getColor(), dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);

            if (set.isDrawCirclesEnabled() || set.isDrawValuesEnabled()) {
                float radius = dp(set.getCircleSize());
                setValuePaint();
                for (Entry e : set.getYVals()) {
                    if (!isShownByPhase(e.getXIndex())) {
                        continue;
                    }
                    float x = xToPixel(e.getXIndex());
                    float y = yToPixel(e.getVal() * mPhaseY, set.getAxisDependency());
                    if (set.isDrawCirclesEnabled()) {
                        mPaint.setStyle(Paint.Style.FILL);
                        mPaint.setColor(set.getCircleColor());
                        canvas.drawCircle(x, y, radius, mPaint);
                        mPaint.setColor(set.getCircleColorHole());
                        canvas.drawCircle(x, y, radius / 2f, mPaint);
                    }
                    if (set.isDrawValuesEnabled()) {
                        canvas.drawText(formatValue(e.getVal()), x, y - radius - dp(3f), mTextPaint);
                    }
                }
            }
        }

        if (mHighlight != null && mHighlight.getDataSetIndex() < sets.size()) {
            LineDataSet set = sets.get(mHighlight.getDataSetIndex());
            Entry e = set.getEntryForXIndex(mHighlight.getXIndex());
            if (e != null) {
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal() * mPhaseY, set.getAxisDependency());
                setLinePaint(set.getHighLightColor(), dp(1f));
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
        }
        mPaint.setColor(Color.BLACK);
    }
}

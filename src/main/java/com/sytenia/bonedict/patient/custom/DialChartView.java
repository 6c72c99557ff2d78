/*
 * Draws a dial with DialChart: a ring of white tick marks plus a two-part ring split by
 * mPercentage. The constructor sets bgColor and builds both axes, and onSizeChanged fits the chart
 * to the view. render passes the canvas to the chart, and setCurrentStatus clears the chart and
 * rebuilds the axes with a new share.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.sytenia.bonedict.patient.R;

import java.util.ArrayList;
import java.util.List;

import org.xclcharts.chart.DialChart;
import org.xclcharts.common.MathHelper;
import org.xclcharts.view.GraphicalView;

public class DialChartView extends GraphicalView {
    private String TAG = "DialChart02View";
    private DialChart chart = new DialChart();

    private int bgColor; // 背景色

    private float mPercentage = 0f; // 比例

    public DialChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // bgColor must be set before initView, because chartRender and addRingAxis both apply it.
        bgColor = context.getResources().getColor(R.color.color_blue_tint);
        initView();
    }

    public DialChartView(Context context) {
        this(context, null);
    }

    public DialChartView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void initView() {
        chartRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        chart.setChartRange(w, h);
    }

    // 仪表盘的主要内容在这里
    public void chartRender() {
        try {
            chart.setBackgroundColor(bgColor); // 背景色
            chart.setApplyBackgroundColor(true);
            chart.setIsShowPointer(false);
            addAxis();
            addRingAxis();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void addAxis() {
        // 标签显示（内圈刻度线）
        List<String> rlabels = new ArrayList<>();
        // 内圈刻度线上的 标签设置
        for (int i = 0; i <= 270; i += 5) {
            rlabels.add("");
        }

        // The loop above adds one empty label for each of 0, 5, ..., 270, so the axis gets 55
        // label slots, all blank.
        chart.addInnerTicksAxis(0.96f, rlabels);

        //设置详情图形显示后毛步数，默认为1为每个标签都显示
        chart.getPlotAxis().get(0).setDetailModeSteps(4);
        // Index 0 is the tick axis because addAxis always runs before addRingAxis, both in
        // chartRender and in setCurrentStatus after clearAll.
        chart.getPlotAxis().get(0).getTickMarksPaint().setStrokeWidth(5); // 刻度宽度
        chart.getPlotAxis().get(0).getTickMarksPaint().setColor(Color.WHITE); // 颜色

        //隐藏刻度线
        chart.getPlotAxis().get(0).hideAxisLine();
        chart.getPlotAxis().get(0).showAxisLabels(); // 显示内圈刻度上的文字
    }

    public void addRingAxis() {
        // 环轴（外圈刻度线上端 标注一圈）
        List<Float> ringPercentage = new ArrayList<>();

        // MathHelper.sub gives the remainder. For mPercentage 0.3 the ring gets shares 0.3 and
        // 0.7, drawn in the first and second colour of rcolor.
        float rper = MathHelper.getInstance().sub(1f, mPercentage);
        ringPercentage.add(mPercentage);
        ringPercentage.add(rper); // 剩余的比例

        List<Integer> rcolor = new ArrayList<>();
        rcolor.add(Color.parseColor("#eff4f7")); // 灰
        rcolor.add(Color.parseColor("#09b8d5")); // 蓝

        chart.addStrokeRingAxis(0.78f, 0.7f, ringPercentage, rcolor); // 外圈刻度线
        chart.getPlotAxis().get(0).getAxisPaint().setColor(Color.BLUE);
        chart.getPlotAxis().get(0).getAxisPaint().setStrokeWidth(2);
        // Index 1 is the ring axis just added, and its fill paint takes bgColor, the same colour
        // as the chart background.
        chart.getPlotAxis().get(1).getFillAxisPaint().setColor(bgColor);
    }

    /**
     * Expects a fraction of the whole, since 1 minus it forms the remainder share; mPercentage
     * must change before addRingAxis reads it.
     */
    public void setCurrentStatus(float percentage) { // 比例

        chart.clearAll(); // 清理再重画

        // 环轴 
        mPercentage = percentage;

        addAxis();
        addRingAxis();
    }

    @Override
    public void render(Canvas canvas) {
        try {
            chart.render(canvas);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

}

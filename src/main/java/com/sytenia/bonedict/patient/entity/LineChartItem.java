/*
 * Chart list row that shows one titled line chart and is built for an adapter that reuses views.
 * The constructor fixes the title and value type, loads the typeface from assets, and reads
 * colour, font size and offsets from the app resources. getView inflates or reuses the row through
 * a ViewHolder, restyles the axes, replaces the left axis's limit lines with a max and min line
 * chosen by value type, binds mChartData and animates it. mChartData comes from the superclass and
 * must be LineData for the cast in getView to work.
 */
package com.sytenia.bonedict.patient.entity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.LimitLine.LimitLabelPosition;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;

import java.text.DecimalFormat;
import java.util.List;

public class LineChartItem extends ChartItem {

	private Typeface mTf;
	
	private int mColor;
	
	private int mFontSize;
	
	private int mExtraLeftOffset;
	
	private int mExtraRightOffset;
	
	private String mActionTitle;
	
	private int mValueType;

	public LineChartItem(String title, int valueType, ChartData<?> cd, Context c) {
		super(cd);
		this.mActionTitle = title;
		this.mValueType = valueType;
		// The font is read from assets once per item in the constructor, not on every getView
		// call.
		mTf = Typeface.createFromAsset(c.getAssets(), "OpenSans-Regular.ttf");
		mColor = App.appContext.getResources().getColor(R.color.color_white);
		mFontSize = App.appContext.getResources().getInteger(R.integer.calendar_chart_label_font_size);
		mExtraLeftOffset = App.appContext.getResources().getInteger(R.integer.calendar_chart_offset_extra_left);
		mExtraRightOffset = App.appContext.getResources().getInteger(R.integer.calendar_chart_offset_extra_right);
	}

	@Override
	public int getItemType() {
		// Every LineChartItem reports type 1, whatever its data.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, Context c) {

		ViewHolder holder;

		// A new row inflates the layout and caches title and chart in a ViewHolder tag, while a
		// reused row reads the holder back, so any convertView passed in must come from this same
		// layout.
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = LayoutInflater.from(c).inflate(R.layout.item_list_linechart, null);
			holder.title = (TextView) convertView.findViewById(R.id.chart_title);
			holder.chart = (LineChart) convertView.findViewById(R.id.chart);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Everything from here runs on both new and reused rows, so a recycled chart is fully
		// restyled and rebound each time.
		holder.title.setText(mActionTitle);

		LineChart chart = holder.chart;
		chart.setDescription("");
		chart.setDrawGridBackground(false);
		chart.setTouchEnabled(false);
		chart.setExtraLeftOffset(mExtraLeftOffset);
		chart.setExtraRightOffset(mExtraRightOffset);

		Legend legend = chart.getLegend();
		legend.setEnabled(false);
		
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(true);
		// More than 7 x values get label spacing 1, otherwise 0, and the text size is the same in
		// both cases.
		if (mChartData.getXVals().size() > 7) {
			xAxis.setSpaceBetweenLabels(1);
			xAxis.setTextSize(mFontSize);
		} else {
			xAxis.setSpaceBetweenLabels(0);
			xAxis.setTextSize(mFontSize);
		}
		
		xAxis.setTextColor(mColor);
		xAxis.setAxisLineColor(mColor);

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setDrawLimitLinesBehindData(true);
		// Existing limit lines are cleared because addLimitLine appends, so a reused chart would
		// otherwise gain another max and min pair on every bind.
		List<LimitLine> limitLines = leftAxis.getLimitLines();
		if (limitLines != null) {
			limitLines.clear();
		}
		
		leftAxis.setTextColor(mColor);
		leftAxis.setTypeface(mTf);
		leftAxis.setLabelCount(5);
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawGridLines(false);
		leftAxis.setValueFormatter(new ValueFormatter() {
			
			@Override
			public String getFormattedValue(float value) {
				// The pattern groups digits by thousands and shows no decimals, so 1234.4 is
				// formatted as "1,234".
				DecimalFormat df = new DecimalFormat("###,###,###,##0");
				return df.format(value);
			}
		});

		int max;
		int min;
		String unit;
		// Value types 1 and 3 are angles, the others are scores
		if (mValueType == 1 || mValueType == 3) {
			// Angle charts mark 150 and 90 under an axis top of 185, and score charts mark 100 and
			// 60 under a top of 120, which leaves room above the upper line.
			max = 150;
			min = 90;
			unit = "度";
			leftAxis.setAxisMaxValue(185);
		} else {
			max = 100;
			min = 60;
			unit = "分";
			leftAxis.setAxisMaxValue(120);
		}
		
		// Each label is the number followed by the unit text, and both lines sit to the left with
		// the same colour and size.
		LimitLine maxLine = new LimitLine(max, max + unit);
		maxLine.setLabelPosition(LimitLabelPosition.POS_LEFT);
		maxLine.setTextSize(mFontSize);
		maxLine.setLineColor(mColor);
		maxLine.setTextColor(mColor);

		LimitLine minLine = new LimitLine(min, min + unit);
		minLine.setLabelPosition(LimitLabelPosition.POS_LEFT);
		minLine.setTextSize(mFontSize);
		minLine.setLineColor(mColor);
		minLine.setTextColor(mColor);

			leftAxis.addLimitLine(maxLine);
			leftAxis.addLimitLine(minLine);

		YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);

		// The cast needs the ChartData given to the constructor to be LineData; any other subtype
		// throws ClassCastException here.
		chart.setData((LineData) mChartData);

		// Both axes animate over 1500 ms each time the row is bound, including on reuse.
		chart.animateXY(1500, 1500);
		holder.chart.invalidate();

		return convertView;
	}

	/**
	 * Caches the two child views, which are looked up once per inflated row.
	 */
	private static class ViewHolder {
		TextView title;
		LineChart chart;
	}
}

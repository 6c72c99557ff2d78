/*
 * Base for rows of a chart list: subclasses render mChartData into their own view and report a row
 * type number.
 */
package com.sytenia.bonedict.patient.entity;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

/**
 * 图表列表的一行：保存图表数据，由子类生成行视图。
 */
public abstract class ChartItem {

	protected ChartData<?> mChartData;

	public ChartItem(ChartData<?> cd) {
		this.mChartData = cd;
	}

	public abstract int getItemType();

	public abstract View getView(int position, View convertView, Context c);
}

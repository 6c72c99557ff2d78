/*
 * Contract for a custom grid: Observers register and unregister, and the grid asks for the cell
 * count and each cell's view with layout params.
 */
package com.sytenia.bonedict.patient.custom;

import android.view.View;
import android.view.ViewGroup;

import java.util.Observer;

/**
 * 类概要说明
 * <p>
 * (GridAdapter相关)
 */
public interface BaseCustomGridAdapter {
    public void register(Observer obs);

    public void unregister(Observer obs);

    public int getCount();

    public View getView(int position, View convertView, ViewGroup parent, ViewGroup.LayoutParams params);

}

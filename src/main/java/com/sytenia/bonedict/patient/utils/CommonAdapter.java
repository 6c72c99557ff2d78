/*
 * Keeps a list of items and one row layout, and leaves only the binding of data to a row to
 * subclasses. getView asks ViewHolder.get for a holder built from the layout and the given
 * convertView, calls convert with the item at that position, and returns the holder's view. The
 * list is kept by reference, so changes made through the caller's list appear once
 * notifyDataSetChanged runs.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的列表适配器：每行使用同一个布局 itemLayoutId，子类在 convert 中填充一行的数据
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
        mContext = context;
        mDatas = datas;
        mItemLayoutId = itemLayoutId;
    }

    /**
     * 换成新的数据并刷新列表
     */
    public void notify(List<T> datas) {
        // Replaces the reference, not the contents; the new list must not be null, since getCount
        // calls size on it.
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convert runs for every row shown, reused rows included, so it should set every view it
        // touches.
        ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder viewHolder, T dataItem);
}

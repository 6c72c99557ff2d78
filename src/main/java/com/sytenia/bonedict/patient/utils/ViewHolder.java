/*
 * Caches the views of one list row. get inflates a row only when the adapter has no recycled view;
 * otherwise it recovers the holder stored in the recycled view's tag. getView looks up each child
 * id once with findViewById and then serves it from a SparseArray. The setters cast the cached
 * child to TextView or ImageView and fill it. Avatars load through ImageUtils, and other images go
 * through the shared ImageLoader instance.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * CommonAdapter 的行视图缓存：一行的布局只加载一次，找过的子 View 按 id 缓存
 */
public class ViewHolder {

    private final SparseArray<View> mViews;
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mViews = new SparseArray<View>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Storing the holder in the inflated view's tag is what lets get find it again when the
        // adapter passes this view back as convertView.
        mConvertView.setTag(this);
    }

    /**
     * convertView 为空时新建一行，否则复用它的 ViewHolder
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // Assumes every recycled view was inflated here with the same layout. A view whose tag is
        // not a ViewHolder fails this cast, and a view with no tag yields null.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, String text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
    }

    /**
     * 加载网络图片；isAvatars 为 true 时按头像显示（圆形，默认头像占位）
     */
    public void setImageByUrl(int viewId, String url, boolean isAvatars) {
        ImageView view = (ImageView) getView(viewId);
        if (isAvatars) {
            ImageUtils.setAvatarsExternalUrl(url, view);
        } else {
            ImageLoader.getInstance().displayImage(url, view);
        }
    }
}

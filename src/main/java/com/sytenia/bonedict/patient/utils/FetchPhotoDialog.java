/*
 * Inflates a three-row layout in onCreate, registers itself as the click handler of every row, and
 * pins its window to the bottom of the screen at full width. Each click is routed by view id to
 * one method of a single FetchPhotoClickListener. The listener must be set before any row is
 * tapped, because onClick calls it without a null check.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sytenia.bonedict.patient.R;

/**
 * 从屏幕底部弹出的选图对话框：从相册选择、拍照、取消。点任一项先关闭对话框，再通知监听者。
 */
public class FetchPhotoDialog extends Dialog implements View.OnClickListener {

    private FetchPhotoClickListener mFetchPhotoClickListener;

    public FetchPhotoDialog(Activity activity) {
        super(activity);
    }

    public void setFetchPhotoClickListener(FetchPhotoClickListener listener) {
        mFetchPhotoClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fetch_photo);
        findViewById(R.id.fetch_from_ablum_layout).setOnClickListener(this);
        findViewById(R.id.take_photo_layout).setOnClickListener(this);
        findViewById(R.id.cancel_layout).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width with bottom gravity makes the dialog span the bottom edge of the screen,
        // while its height wraps the layout.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Dismiss runs for every click before the switch, so the dialog is gone by the time the
        // listener acts.
        dismiss();
        switch (v.getId()) {
            case R.id.fetch_from_ablum_layout:
                mFetchPhotoClickListener.fetchFromAlbumClick();
                break;
            case R.id.take_photo_layout:
                mFetchPhotoClickListener.fetchFromCameraClick();
                break;
            case R.id.cancel_layout:
                mFetchPhotoClickListener.cancelClick();
                break;
        }
    }

    /**
     * One call per tap; cancelClick fires only for the cancel row, not for the back key or an
     * outside touch, which never reach onClick.
     */
    public interface FetchPhotoClickListener {
        public void fetchFromCameraClick();

        public void fetchFromAlbumClick();

        public void cancelClick();
    }
}

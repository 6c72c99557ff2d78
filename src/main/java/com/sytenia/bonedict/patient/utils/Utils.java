/*
 * Creates an indeterminate spinner dialog with the loading string, shows it at once and returns
 * it. The caller keeps the dialog to dismiss it later.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.sytenia.bonedict.patient.R;

/**
 * 界面工具
 */
public class Utils {

    /**
     * 显示并返回一个转圈的等待框
     */
    public static ProgressDialog showSpinnerDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(activity.getString(R.string.chat_utils_hardLoading));
        dialog.show();
        return dialog;
    }
}

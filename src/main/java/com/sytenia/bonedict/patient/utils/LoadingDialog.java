/*
 * Keeps one Dialog and the Context it was built for in static fields, plus a main-looper Handler
 * for timed dismissal. show reuses the dialog for the same Context and otherwise closes the old
 * one and builds a new one, so one screen never draws into another screen's window. dismiss only
 * acts when given the Context that owns the current dialog. Every show and dismiss first cancels
 * any pending auto-dismiss, and static_isShowing follows whether a dialog is held. The statics
 * have no locking, and Dialog calls belong on the main thread.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytenia.bonedict.patient.R;

/**
 * 全局唯一的加载提示框：同一时间只显示一个，再次显示时只更新文字。
 */
public class LoadingDialog {

    /**
     * Public and writable, but only show and dismiss keep it in step with sDialog.
     */
    public static boolean static_isShowing = false;

    private static Dialog sDialog;
    private static Context sContext;
    /**
     * Bound to the main looper so the delayed dismiss runs on the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable lets removeCallbacks cancel a pending auto-dismiss; when it fires it
     * closes whichever Context is current then.
     */
    private static final Runnable DISMISS = new Runnable() {
        @Override
        public void run() {
            dismiss(sContext);
        }
    };

    /**
     * 带转圈的提示；cancelable 为 true 时返回键可以关闭它。
     */
    public static void showInView(Context context, String message, boolean cancelable) {
        show(context, message, true, cancelable);
    }

    /**
     * 只有文字的提示，seconds 秒后自动消失。
     */
    public static void showInViewWithoutIndicator(Context context, String message, float seconds) {
        show(context, message, false, true);
        // Example: seconds 1.5 posts the dismiss 1500 ms later; any show before then cancels it,
        // since show removes DISMISS first.
        sHandler.postDelayed(DISMISS, (long) (seconds * 1000));
    }

    public static void dismiss(Context context) {
        // The pending auto-dismiss is cancelled even when context does not match, so a mismatched
        // call still stops the timer.
        sHandler.removeCallbacks(DISMISS);
        // Compared by reference: only the exact Context that built the dialog closes it, and
        // dismiss(null) closes nothing while a dialog is held.
        if (sDialog != null && sContext == context) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            sDialog = null;
            sContext = null;
        }
        static_isShowing = sDialog != null;
    }

    private static void show(Context context, String message, boolean indicator, boolean cancelable) {
        sHandler.removeCallbacks(DISMISS);
        if (sDialog == null || sContext != context) {
            // Closes the old dialog with its own Context so the check in dismiss passes; on first
            // use both are null and this only clears the flag.
            dismiss(sContext);
            // Must come before setContentView or Android throws.
            sDialog = new Dialog(context);
            sDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            sDialog.setContentView(R.layout.dialog_loading);
            sDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 返回键关闭了提示框
                    if (dialog == sDialog) {
                        // The identity check stops a listener left on an earlier dialog from
                        // clearing the current one.
                        dismiss(sContext);
                    }
                }
            });
            sContext = context;
        }
        ImageView icon = (ImageView) sDialog.findViewById(R.id.loading_icon);
        TextView text = (TextView) sDialog.findViewById(R.id.waitloadingtextview);
        text.setText(message);
        if (indicator) {
            icon.setVisibility(View.VISIBLE);
            // Restarted on every call with an indicator, so the rotation begins again from the
            // start.
            icon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotating));
        } else {
            icon.clearAnimation();
            icon.setVisibility(View.GONE);
        }
        sDialog.setCancelable(cancelable);
        sDialog.setCanceledOnTouchOutside(false);
        if (!sDialog.isShowing()) {
            sDialog.show();
        }
        // Set even when the dialog was already showing and only its text changed.
        static_isShowing = true;
    }
}

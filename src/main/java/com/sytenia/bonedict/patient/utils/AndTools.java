/*
 * Static helpers with no state of their own: dp conversion and screen width from display metrics,
 * the package's version name, numeric version comparison, Wi-Fi and API-level checks, toast and
 * progress-dialog shortcuts, and EXIF rotation reading. Version lookup and EXIF reading log their
 * exceptions and return a neutral value, "" or 0, instead of throwing.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;

/**
 * Android 常用工具方法
 */
public class AndTools {

    /**
     * dp 转 px（四舍五入）
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3dp at density
        // 1.5 is 4.5, plus 0.5 is 5.0, giving 5.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenWidth(Context context) {
        // Width in the current orientation, so the value changes after the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 应用的版本名，取不到时返回空字符串
     */
    public static String getVerName(Context context) {
        try {
            // Flag 0 asks for basic package info only; versionName can still be null when the
            // manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 版本号按数字逐段比较（"0.3.10" 高于 "0.3.6"），缺少的段和非数字的段算 0
     */
    public static boolean isVersionAtLeast(String version, String least) {
        // split takes a regex, so the dot must be escaped; an empty string splits into one empty
        // segment, which for version counts as 0.
        String[] v = version.split("\\.");
        String[] l = least.split("\\.");
        // Example "0.3.10" against "0.3.6": segments 0 and 3 are equal, then 10 > 6 returns true;
        // "1.2" against "1.2.0" pads the missing third segment with 0, ends the loop with all
        // segments equal and returns true.
        for (int i = 0; i < Math.max(v.length, l.length); i++) {
            // A segment such as "6-beta" fails the digit check and counts as 0.
            int a = i < v.length && v[i].matches("\\d+") ? Integer.parseInt(v[i]) : 0;
            // Unlike version, least gets no digit check, so each of its segments must be a plain
            // number or parseInt throws NumberFormatException.
            int b = i < l.length ? Integer.parseInt(l[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        // Equal versions count as at least.
        return true;
    }

    /**
     * 当前使用的网络是否为 WiFi
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which yields false rather than an exception.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 系统版本是否不低于 apiLevel
     */
    public static boolean isCompatibleApiLevel(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示并返回一个进度框
     */
    public static ProgressDialog showProgress(Context context, CharSequence title, String message, boolean indeterminate, boolean cancelable) {
        // Shown at once; keep the returned dialog to close it later with dismissDialog.
        return ProgressDialog.show(context, title, message, indeterminate, cancelable);
    }

    /**
     * 关闭正在显示的对话框
     */
    public static void dismissDialog(Dialog dialog) {
        // Null or already hidden dialogs are skipped, so calling this twice does no harm.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 从图片的 EXIF 信息读取拍摄时的旋转角度：0、90、180 或 270
     */
    public static int getImageRotatedDegrees(String path) {
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag falls back to normal orientation and so gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transverse orientations match no case and also give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }
}

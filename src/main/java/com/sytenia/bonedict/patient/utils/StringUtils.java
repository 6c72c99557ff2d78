/*
 * Static helpers for strings. One checks a mobile number against a precompiled pattern. Two show
 * short toasts and resource strings through the application context. One builds image addresses
 * from a server base, which the bonedict.server system property replaces when it is set.
 */
package com.sytenia.bonedict.patient.utils;

import android.widget.Toast;

import com.sytenia.bonedict.patient.app.App;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

    /** 中国大陆手机号：11 位，以 13~19 开头 */
    private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

    /** 服务器上按 gid 取图片的接口 */
    private static final String PATH_IMAGE = "/SDpic/common/picSelect?gid=";

    public static boolean isMobileNO(String mobile) {
        // matches() requires the whole input to fit the pattern, so an eleven-digit number passes.
        // The same number with a twelfth digit or a leading country code fails. Pattern.matcher
        // throws on a null argument.
        return MOBILE_NO.matcher(mobile).matches();
    }

    public static void showToast(String message) {
        Toast.makeText(App.appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 图片 gid 对应的图片地址。服务器地址取系统属性 bonedict.server，没有时为 UrlHelper.URL_HOST
     */
    public static String getImageUrl(String gid) {
        String host = System.getProperty("bonedict.server", UrlHelper.URL_HOST);
        // Only one trailing slash is dropped. Without this step, a base ending in "/" would join
        // with the path's own leading slash and give "//SDpic".
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + PATH_IMAGE + gid;
    }

    public static String getResourceString(int resId) {
        return App.appContext.getString(resId);
    }
}

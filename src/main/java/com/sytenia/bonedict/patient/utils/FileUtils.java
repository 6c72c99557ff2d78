/*
 * Resolves an images folder under the app's external cache, writes bitmaps into it as PNG, and
 * cuts file names out of URLs. saveBitmap depends on getImageCacheDir and on App.appContext being
 * set, reports a failed write as null, and closes its stream on every path.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.sytenia.bonedict.patient.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 图片缓存目录（外部存储的应用缓存下的 images，相机可以把照片写到这里）
     */
    public static File getImageCacheDir(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; File(null,
        // "images") then names a relative path.
        File dir = new File(context.getExternalCacheDir(), "images");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; a folder that could not be made surfaces as a
            // failed open in saveBitmap, which returns null.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 把图片以 PNG 保存到图片缓存目录，文件名为 name.png，返回文件的绝对路径；保存失败返回 null
     */
    public static String saveBitmap(Bitmap bitmap, String name) {
        File file = new File(getImageCacheDir(App.appContext), name + ".png");
        FileOutputStream out = null;
        try {
            // Opening truncates any earlier file with the same name, so saving twice under one
            // name keeps the last bitmap.
            out = new FileOutputStream(file);
            // The quality value is ignored by PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从 url 中取文件名：最后一个 "/" 之后的部分
     */
    public static String getFileName(String url) {
        // Example: "a/b.png" gives "b.png"; with no "/" lastIndexOf is −1 so the whole string
        // comes back, and a trailing "/" gives an empty name.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}

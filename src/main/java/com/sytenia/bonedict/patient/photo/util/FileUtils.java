/*
 * Writes a bitmap as a PNG file into the app's internal cache directory, which needs
 * App.appContext to be set, and returns the file's absolute path.
 */
package com.sytenia.bonedict.patient.photo.util;

import android.graphics.Bitmap;

import com.sytenia.bonedict.patient.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件工具
 */
public class FileUtils {

    /**
     * 把图片以 PNG 保存到应用的缓存目录，文件名为 name + ".png"，返回文件的绝对路径。
     */
    public static String saveBitmap(Bitmap bitmap, String name) {
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it on open.
        File file = new File(App.appContext.getCacheDir(), name + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached whether or not the write succeeded, since the catch only prints the stack trace.
        return file.getAbsolutePath();
    }
}

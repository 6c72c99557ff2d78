/*
 * Wraps the Universal Image Loader singleton for showing pictures by gid, full URL or drawable
 * URI, and decodes local images in two passes. getBitmapSize reads only the header to learn the
 * dimensions; getBitmap takes those dimensions and a target size, picks a power-of-two sample
 * size, then does the real decode. Both open the image through the ContentResolver and close the
 * stream in finally. ImageLoader must be initialized before any display method is used.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.bonedict.patient.app.App;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片加载（Universal Image Loader）与图片解码。
 * 服务器上的图片以 gid 表示，由 StringUtils.getImageUrl 换成图片地址；头像用 App.roundImageOptions（圆形，默认头像占位）。
 */
public class ImageUtils {

    /** 普通图片 */
    private static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * 显示服务器上的头像，avatars 为图片的 gid
     */
    public static void setAvatarsUrl(String avatars, ImageView imageView) {
        // The gid becomes a URL through StringUtils.getImageUrl; the round options come from App
        // and are shared with the other avatar methods.
        ImageLoader.getInstance().displayImage(StringUtils.getImageUrl(avatars), imageView, App.roundImageOptions);
    }

    /**
     * 显示头像，url 为完整的图片地址
     */
    public static void setAvatarsExternalUrl(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, App.roundImageOptions);
    }

    /**
     * 显示本地资源的头像，uri 形如 "drawable://" + 资源 id
     */
    public static void setAvatarsResource(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, App.roundImageOptions);
    }

    /**
     * 显示服务器上的图片，pic 为图片的 gid
     */
    public static void setImage(String pic, ImageView imageView) {
        // With memory and disk caching on, the same gid shown again is served from the cache
        // without another download.
        ImageLoader.getInstance().displayImage(StringUtils.getImageUrl(pic), imageView, IMAGE_OPTIONS);
    }

    /**
     * 读取图片的宽高 {宽, 高}，读不到时返回 null
     */
    public static int[] getBitmapSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream returns null and only fills outWidth and
        // outHeight, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A stream that is not a decodable image leaves outWidth and outHeight at −1, which
            // the check below turns into null.
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also runs on the early return, so the stream is closed on every path.
            close(in);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 按目标尺寸缩小解码图片：srcWidth × srcHeight 为原图尺寸，采样率取 2 的幂，
     * 使解码后的宽高仍不小于 reqWidth × reqHeight。读不到时返回 null
     */
    public static Bitmap getBitmap(Context context, Uri uri, int reqWidth, int reqHeight, int srcWidth, int srcHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: source 4000×3000, target 1000×750: 2000≥1000 and 1500≥750 give 2, then
        // 1000≥1000 and 750≥750 give 4, then 500<1000 stops, so the decode is about 1000×750;
        // reqWidth and reqHeight must be positive, since with both at 0 the condition never fails.
        while (srcWidth / (options.inSampleSize * 2) >= reqWidth && srcHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, so null here can mean either a
            // missing file or an unreadable image.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Shared by both decoders; a null stream from a failed open is skipped, and a close error is
     * only logged.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

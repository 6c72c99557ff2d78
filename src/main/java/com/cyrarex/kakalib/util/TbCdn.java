/*
 * Rewrites an image address so it ends in the 170x170 size suffix. Any other type value leaves the
 * address unchanged.
 */
package com.cyrarex.kakalib.util;

/**
 * 图片CDN地址：在图片地址后加上尺寸后缀，取对应尺寸的缩略图。
 */
public class TbCdn {

	/** 170x170的缩略图 */
	public static final int TYPE_170X170 = 13;

	/**
	 * 把地址中已有的尺寸后缀（如"_60x60.jpg"）换成type对应的尺寸，没有则加上。type未知时地址不变。
	 */
	public static String appendingCdnType(String url, int type) {
		if (url == null || type != TYPE_170X170) {
			return url;
		}
		// For example, "a_60x60.jpg" becomes "a_170x170.jpg", and "a.png", which has no size
		// suffix, becomes "a.png_170x170.jpg".
		return url.replaceFirst("_\\d+x\\d+\\.jpg$", "") + "_170x170.jpg";
	}
}

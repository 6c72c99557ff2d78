/*
 * Looks up resources by name and type in the running app's own package. Each typed getter passes
 * its type to getResourceIdByName, which uses the caller's default id when the name is not found.
 * getColorByName differs from the others: it resolves the id to an actual color value.
 */
package com.cyrarex.kakalib.util;

import android.content.Context;

/**
 * 按名字在应用的包中查找扫码库的资源（Resources.getIdentifier），找不到时用调用方给出的默认值。
 */
public class KakaLibResourceUtil {

	public static int getLayoutIdByName(Context context, String name, int defaultId) {
		return getResourceIdByName(context, name, "layout", defaultId);
	}

	public static int getIdByName(Context context, String name, int defaultId) {
		return getResourceIdByName(context, name, "id", defaultId);
	}

	public static int getStringIdByName(Context context, String name, int defaultId) {
		return getResourceIdByName(context, name, "string", defaultId);
	}

	public static int getAnimByName(Context context, String name, int defaultId) {
		return getResourceIdByName(context, name, "anim", defaultId);
	}

	public static int getDrawableIdByName(Context context, String name, int defaultId) {
		return getResourceIdByName(context, name, "drawable", defaultId);
	}

	/**
	 * 返回的是颜色值（可直接setTextColor），不是资源id。
	 */
	@SuppressWarnings("deprecation")
	public static int getColorByName(Context context, String name, int defaultId) {
		// The fallback goes through getColor as well, so defaultId must itself be a real color
		// resource id.
		return context.getResources().getColor(getResourceIdByName(context, name, "color", defaultId));
	}

	private static int getResourceIdByName(Context context, String name, String type, int defaultId) {
		// getIdentifier returns 0 for a name it cannot find, and 0 is never a valid resource id,
		// so 0 means "not found".
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id != 0 ? id : defaultId;
	}
}

/*
 * Helpers used by the scan screens to open apps and web addresses, copy text to the clipboard and
 * turn addresses in text into tappable links. Every activity start goes through the private
 * startActivity. It adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and turns a missing
 * target into a logged false return instead of a crash. openAnUrlByBrowser reads the global
 * KaKaLibConfig.customOpenBrowserIntents list, and the link spans built by setTextViewFilterUrl
 * call back into it.
 */
package com.cyrarex.kakalib.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

public class KaKaLibUtils {

	private static final String TAG = "KaKaLibUtils";

	/** 自定义浏览器界面读取网址的extra */
	public static final String URL_KEY = "url_key";

	/**
	 * 应用是否已安装
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks only whether the package exists. getPackageInfo throws
			// NameNotFoundException when it is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开已安装的应用
	 */
	public static void openApp(Context context, String packageName) {
		// Null when the package is missing or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			startActivity(context, intent);
		} else {
			KakaLibLog.Loge(TAG, "no launch activity: " + packageName);
		}
	}

	/**
	 * 打开网址：依次试KaKaLibConfig.customOpenBrowserIntents中的界面（网址放在extra "url_key"中），
	 * 都打不开或没有设置时用系统浏览器。
	 */
	public static void openAnUrlByBrowser(Context context, String url) {
		if (KaKaLibConfig.customOpenBrowserIntents != null) {
			for (Intent customIntent : KaKaLibConfig.customOpenBrowserIntents) {
				// Works on a copy, so putExtra and the NEW_TASK flag never change the configured
				// intents.
				Intent intent = new Intent(customIntent);
				intent.putExtra(URL_KEY, url);
				if (startActivity(context, intent)) {
					return;
				}
			}
		}
		// Reached when no custom intent could be started. If no browser exists either, the failure
		// is only logged.
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 复制文字到剪贴板，成功返回true
	 */
	public static boolean copyTextToClipboard(Context context, String text) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager == null || text == null) {
			return false;
		}
		// The clip is stored with a null label.
		clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
		return true;
	}

	/**
	 * 显示文字，其中的网址可以点击，点击后用openAnUrlByBrowser打开。
	 */
	public static void setTextViewFilterUrl(final Context context, TextView textView, String text) {
		SpannableString spannable = new SpannableString(text);
		// WEB_URL also matches bare domains without a scheme.
		Matcher matcher = Patterns.WEB_URL.matcher(spannable);
		while (matcher.find()) {
			String found = matcher.group();
			final String url = found.contains("://") ? found : "http://" + found;
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					openAnUrlByBrowser(context, url);
				}
			}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable);
		// Without LinkMovementMethod the TextView does not deliver taps to ClickableSpan.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static boolean startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			KakaLibLog.Loge(TAG, "no activity for " + intent);
			return false;
		}
	}
}

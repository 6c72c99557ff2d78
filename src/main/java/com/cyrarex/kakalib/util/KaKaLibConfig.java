package com.cyrarex.kakalib.util;

import android.content.Intent;

import java.util.ArrayList;

/**
 * 扫码库的全局设置，使用方在打开扫码界面之前设置。
 */
public class KaKaLibConfig {

	/** 是否记录用户行为（UserTrackHelper） */
	public static boolean needUserTrack = true;

	/** 是否播放扫码库自带的初始化动画 */
	public static boolean needInitAnim = true;

	/** 不播放自带动画时，初始化界面使用的布局；0表示没有 */
	public static int initLayoutId = 0;

	/** 加载中是否使用系统的ProgressBar，而不是扫码库的帧动画 */
	public static boolean useSystemProgressDialog = false;

	/**
	 * 自定义的打开网址的界面：网址放在extra "url_key"中传过去。为空时用系统浏览器打开。
	 */
	public static ArrayList<Intent> customOpenBrowserIntents;
}

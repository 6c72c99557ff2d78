/*
 * Read-only holder of one article's gid, title, page address and favourite flag; nothing in the
 * class sets these values.
 */
package com.sytenia.bonedict.patient.entity;

/**
 * 骨科指南文章详情。
 */
public class OrthopedicsGuideArticleModel {

	private String gid;

	private String title;

	/** 文章页面的地址，在 WebView 中打开 */
	private String detail;

	/** 1 已收藏，2 未收藏 */
	private int isFav;

	public String getGid() {
		return gid;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public int getIsFav() {
		return isFav;
	}
}

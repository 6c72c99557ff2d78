/*
 * Mutable holder for the title, text, link and image of one share; SharePopupWindow copies all
 * four into the share service when a platform is tapped.
 */
package com.sytenia.bonedict.patient.share;

import com.umeng.socialize.media.UMImage;

/**
 * 分享的内容：标题、文字、链接和图片。
 */
public class ShareModel {

	private String title;
	private String text;
	private String url;
	/**
	 * Image already in the share SDK's media type, passed on unchanged to the share service.
	 */
	private UMImage umImage;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public UMImage getUmImage() {
		return umImage;
	}

	public void setUmImage(UMImage umImage) {
		this.umImage = umImage;
	}
}

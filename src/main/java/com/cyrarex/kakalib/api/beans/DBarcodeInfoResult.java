/*
 * Holds a server's verdict on a scanned web address: replacement content plus black-list and
 * white-list flags, read only through getters.
 */
package com.cyrarex.kakalib.api.beans;

/**
 * 二维码网址的安全检查结果
 */
public class DBarcodeInfoResult {

	/** 服务器给出的网址内容，为空时沿用扫到的网址 */
	private String content;
	/** 网址在黑名单中（不安全） */
	private boolean urlBlack;
	/** 网址在白名单中（安全） */
	private boolean urlWhite;

	public String getContent() {
		return content;
	}

	public boolean isUrlBlack() {
		return urlBlack;
	}

	public boolean isUrlWhite() {
		return urlWhite;
	}
}

/*
 * Holds the two response fields, code and message, which can be read through getters only.
 */
package com.sytenia.bonedict.patient.entity;

/**
 * 收藏/取消收藏的返回：code 为 "1" 表示成功，否则显示 message。
 */
public class CollectConferenceResultModel {

	private String code;

	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

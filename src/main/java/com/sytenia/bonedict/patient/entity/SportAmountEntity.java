package com.sytenia.bonedict.patient.entity;

import com.google.gson.annotations.Expose;

/**
 * 设备同步的一条活动量记录，以 JSON 数组上传到 /SDP/activity/saveData。
 * 上传时只序列化带 @Expose 的字段。
 */
public class SportAmountEntity {

	/** 记录时间，毫秒时间戳的字符串 */
	@Expose
	public String timestamp;

	/** 活动量 */
	@Expose
	public int amount;

	/** 步数 */
	@Expose
	public int steps;

	public SportAmountEntity(String timestamp, int amount, int steps) {
		this.timestamp = timestamp;
		this.amount = amount;
		this.steps = steps;
	}
}

package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

/**
 * 登录返回的令牌（result_data），序列化保存在 tokenInfo.dat 中。
 * token 随每个请求以 HTTP 头 "token" 发给服务器（见 RestManager）。
 */
public class AccessToken implements Serializable {

	public String userId;

	public String token;

	public String getUserId() {
		return userId;
	}
}

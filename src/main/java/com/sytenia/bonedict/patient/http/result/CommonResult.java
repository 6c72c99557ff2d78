/*
 * Reply with only a code and a message; unlike ServiceResult it has no error field and no payload.
 */
package com.sytenia.bonedict.patient.http.result;

/**
 * 网络请求数据返回
 */
public class CommonResult {

	public int code;
	public String message;
}

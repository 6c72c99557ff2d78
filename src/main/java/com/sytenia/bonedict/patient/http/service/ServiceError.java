package com.sytenia.bonedict.patient.http.service;

import com.sytenia.bonedict.patient.http.result.ServiceResult;

import retrofit.RetrofitError;

/**
 * 请求失败的原因：服务器返回的 code 和 message，或网络错误。
 * 它也是回复中 error 字段的类型，由 Gson 构建，所以不继承 Exception。
 */
public class ServiceError {

	public int code;

	public String message;

	public ServiceError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * An HTTP error keeps its status as code and takes the server's message from the reply body
	 * when the body is a reply envelope; otherwise, and for network errors, Retrofit's message is
	 * used.
	 */
	public ServiceError(RetrofitError error) {
		this.code = -1;
		if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse() != null) {
			this.code = error.getResponse().getStatus();
			try {
				ServiceResult result = (ServiceResult) error.getBodyAs(ServiceResult.class);
				if (result != null) {
					this.message = result.message;
				}
			} catch (RuntimeException e) {
				// 回复不是 JSON
			}
		}
		if (this.message == null) {
			this.message = error.getMessage() != null ? error.getMessage() : "网络请求失败";
		}
	}

	public String getMessage() {
		return message;
	}
}

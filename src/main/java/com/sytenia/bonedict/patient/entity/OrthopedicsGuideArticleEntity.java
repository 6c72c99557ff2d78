/*
 * Response wrapper whose single field, result_data, holds the article detail and is read through
 * one getter.
 */
package com.sytenia.bonedict.patient.entity;

/**
 * /SDP/textbook/tbDetail 的返回，result_data 为文章详情。
 */
public class OrthopedicsGuideArticleEntity {

	private OrthopedicsGuideArticleModel result_data;

	public OrthopedicsGuideArticleModel getResult_data() {
		return result_data;
	}
}

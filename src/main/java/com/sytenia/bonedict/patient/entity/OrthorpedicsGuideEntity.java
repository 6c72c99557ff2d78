/*
 * Response wrapper holding the article list under result_data; the list stays null if nothing
 * assigns it.
 */
package com.sytenia.bonedict.patient.entity;

import java.util.List;

/**
 * /SDP/textbook/tbSummary 的返回，result_data 为文章列表。
 */
public class OrthorpedicsGuideEntity {

	private List<OrthorpedicsGuideModel> result_data;

	public List<OrthorpedicsGuideModel> getResult_data() {
		return result_data;
	}
}

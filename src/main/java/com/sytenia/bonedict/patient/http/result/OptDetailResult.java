/*
 * Reply carrying the OptDetailEntity returned for requestOptDetail.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.OptDetailEntity;

public class OptDetailResult extends ServiceResult{

	public OptDetailEntity result_data;
}

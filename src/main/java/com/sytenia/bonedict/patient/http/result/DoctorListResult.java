/*
 * Reply whose payload is a single DoctorListEntity object, not a list.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.DoctorListEntity;

public class DoctorListResult extends ServiceResult{
	public DoctorListEntity result_data;
}

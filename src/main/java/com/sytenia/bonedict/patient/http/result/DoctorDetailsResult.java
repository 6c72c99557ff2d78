/*
 * Reply carrying one DoctorDetails object next to the inherited status fields.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.DoctorDetails;

public class DoctorDetailsResult extends ServiceResult{

	public DoctorDetails result_data;
}

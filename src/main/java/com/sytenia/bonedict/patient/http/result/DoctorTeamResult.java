/*
 * Reply whose payload pairs a team id with that team's doctors.
 */
package com.sytenia.bonedict.patient.http.result;

public class DoctorTeamResult extends ServiceResult{

	public DoctorTeamResultData result_data;
}

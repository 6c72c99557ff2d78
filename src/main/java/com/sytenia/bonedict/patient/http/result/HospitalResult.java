/*
 * Reply holding a list of Hospital; like AreaResult, it stands alone and has no error field.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.Hospital;

import java.util.ArrayList;

public class HospitalResult {
	public int code;
	public String message;
	public ArrayList<Hospital> result_data;
}

/*
 * Reply holding a list of Area; it does not extend ServiceResult, so it has no error field.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.Area;

import java.util.ArrayList;

public class AreaResult {
	public int code;
	public String message;
	public ArrayList<Area> result_data;
}

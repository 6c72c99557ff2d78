/*
 * Reply for getSportsAmountData: a list of SportAmountResultEntity plus the inherited status
 * fields.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.SportAmountResultEntity;

import java.util.ArrayList;

public class SportsAmountResult extends ServiceResult{

	public ArrayList<SportAmountResultEntity> result_data;
}

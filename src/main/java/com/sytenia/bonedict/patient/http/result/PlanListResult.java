/*
 * Reply for requestPlanList, holding every PlanEntity the server returned as a list.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.PlanEntity;

import java.util.ArrayList;

public class PlanListResult extends ServiceResult{

	public ArrayList<PlanEntity> result_data;
}

/*
 * Reply carrying one PlanEntity, used for both the default plan and the task list.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.PlanEntity;

public class DefaultPlanResult extends ServiceResult{

	public PlanEntity result_data;
}

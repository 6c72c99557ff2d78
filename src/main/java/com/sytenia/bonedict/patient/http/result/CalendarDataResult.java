/*
 * Reply for requestCalendarData: a list of CalendarDataEntity plus the inherited code and message.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.CalendarDataEntity;

import java.util.ArrayList;

public class CalendarDataResult  extends ServiceResult{

	public ArrayList<CalendarDataEntity> result_data;
}

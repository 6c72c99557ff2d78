/*
 * Holds a name, a type and a list of RecordEntity entries.
 */
package com.sytenia.bonedict.patient.entity;

import java.util.ArrayList;

public class CalendarDataEntity {
	public String name;
	public ArrayList<RecordEntity> completeData;
	public int type;
}

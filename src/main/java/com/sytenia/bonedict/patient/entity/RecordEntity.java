/*
 * One dated record holding float num and score values and an int type.
 */
package com.sytenia.bonedict.patient.entity;

public class RecordEntity {
	public String date;
	public float num;
	public float score;
	public int type;
}

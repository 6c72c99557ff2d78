/*
 * Serializable target with gid, a type string, gCount and eCount, and begin and end day strings.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

public class TargetEntity implements Serializable {
	public String gid;
	public String type;
	
	public int gCount;
	public int eCount;
	public String beginDay;
	public String endDay;
}

/*
 * Serializable list entry that is either an ITEM or a SECTION according to type, carrying case
 * details plus its section and list positions.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

public class CaseFolderModel implements Serializable{
	
	public static final int ITEM = 0;
	public static final int SECTION = 1;
	
	public String gid;
	
	public int type;
	public String name;
	public String time;
	public String disease;
	public int sex;
	public String age;
	
	public int sectionPosition;
	public int listPosition;
	
	
	
	@Override
	public String toString() {
		return super.toString();
	}
}

/*
 * Holds two lists of DoctorDetails, doctorList and applyList.
 */
package com.sytenia.bonedict.patient.entity;

import java.util.ArrayList;

public class DoctorListEntity {
	
	public ArrayList<DoctorDetails> doctorList;
	
	public ArrayList<DoctorDetails> applyList;
	
	
}

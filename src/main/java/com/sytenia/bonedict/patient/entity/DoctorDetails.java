/*
 * Serializable doctor record with profile, hospital, status and chat fields; the two-argument
 * constructor sets only itemType and itemName, leaving the strings null and isChat false.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

public class DoctorDetails implements Serializable {

	public String avatars;

	public String name;

	public String title;

	public String sex;

	public String jobTitle;

	public String hospital;

	public String local;

	public boolean isChat;

	public String itemName;
	public int itemType;

	public String gid;
	public String chat;

	public String status;


	public String gdId;

	public String chatApply;
	
	public String dHos;

	public DoctorDetails() {
	}

	public DoctorDetails(int itemType, String itemName) {
		this.itemType = itemType;
		this.itemName = itemName;
	}
}

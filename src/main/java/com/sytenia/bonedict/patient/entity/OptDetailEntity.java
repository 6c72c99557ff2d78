/*
 * Serializable record of gid, pic, name, slogan, vid and pGid plus a list of TargetEntity items in
 * lstTaget.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class OptDetailEntity implements Serializable {
	public String gid;
	public String pic;
	public String name;
	public String slogan;
	public ArrayList<TargetEntity> lstTaget;
	
	public String vid;
	
	public String pGid;
}

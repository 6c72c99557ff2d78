/*
 * Serializable plan with name, slogan, picture, choice flag, leg and doctor fields, plus an
 * ActionEntity list that is serialized along with it.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class PlanEntity implements Serializable{
	public String gid;
	
	public String name;
	
	public String slogan;
	
	public String pic;
	
	public int isChoosen;
	public String leg;
	public String dName;
	public String dGid;
	public String dHos;
	public ArrayList<ActionEntity> lstOper;
	
	
}

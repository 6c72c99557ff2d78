/*
 * Serializable record exposing pstGid and pstDetail through getters only, with no setter or
 * constructor that assigns them.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

public class Poster implements Serializable {

	private String pstGid;

	private String pstDetail;

	public String getPstGid() {
		return pstGid;
	}

	public String getPstDetail() {
		return pstDetail;
	}

}

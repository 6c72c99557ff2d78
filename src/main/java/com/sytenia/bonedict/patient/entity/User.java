/*
 * Serializable user profile kept entirely as strings; the fields default to empty strings, but the
 * only constructor overwrites every one, so a null passed in stays null.
 */
package com.sytenia.bonedict.patient.entity;

import java.io.Serializable;

public class User implements Serializable {
	public String Id = "";
	public String avatars = "";
	public String name = "";
	public String age = "";
	public String sex = "";
	public String height = "";
	public String weight = "";

	public User(String id, String avatars, String name, String age,
			String sex, String height, String weight) {
		Id = id;
		this.avatars = avatars;
		this.name = name;
		this.age = age;
		this.sex = sex;
		this.height = height;
		this.weight = weight;
	}


}

/*
 * Plain holder of a gid, name, avatar and code string.
 */
package com.sytenia.bonedict.patient.entity;


public class TeamDoctor {
    public String gid;
    public String name;
    public String avatar;
    public String code;
}

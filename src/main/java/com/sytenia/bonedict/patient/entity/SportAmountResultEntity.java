/*
 * For one date, holds two integer lists, step and activity.
 */
package com.sytenia.bonedict.patient.entity;

import java.util.List;

public class SportAmountResultEntity {
    public String date;
    public List<Integer> step;
    public List<Integer> activity;
}

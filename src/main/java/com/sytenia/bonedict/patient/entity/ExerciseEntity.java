/*
 * Holds an exercise name, finished and total counts and a unit; the constructor takes the finished
 * count before the target and stores the target into totalNum.
 */
package com.sytenia.bonedict.patient.entity;

public class ExerciseEntity {
	
	public String exerciseName;
	
	public int totalNum;
	
	public int finishedNum;
	
	public String unit;
	
	public ExerciseEntity() {
	}
	
	public ExerciseEntity(String exerciseName, int numOfFinished, int target, String unit) {
		this.exerciseName = exerciseName;
		this.totalNum = target;
		this.finishedNum = numOfFinished;
		this.unit = unit;
	}
	
}

/*
 * Row for one exercise result of a user, holding team, leg, action, date, quantity, score and
 * type.
 */
package com.sytenia.bonedict.patient.db;

public class ExerciseValueTable {

	public String id;
	public String userId;
	public String teamId;
	public String leg;
	public String actionId;
	public String date;
	public int quantity;
	public int score;
	public int type;
	
	public ExerciseValueTable() {
			
	}
	
	public ExerciseValueTable(String userId, String teamId, String leg, String actionId, String date, int quantity, int score, int type) {
		// Joining the five keys with underscores, for example "u1_t2_1_a3_d", gives one id per
		// user, team, leg, action and date, so saving the same combination twice produces the same
		// id.
		this.id = userId + "_" + teamId + "_" + leg + "_" + actionId + "_" + date;
		this.userId = userId;
		this.teamId = teamId;
		this.leg = leg;
		this.actionId = actionId;
		this.date = date;
		this.quantity = quantity;
		this.score = score;
		this.type = type;
	}
	
}

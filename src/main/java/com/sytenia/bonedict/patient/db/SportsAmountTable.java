/*
 * Row pairing a key, used as its id, with a JSON array kept as text.
 */
package com.sytenia.bonedict.patient.db;

public class SportsAmountTable {

	public String id;
	
	public String jsonArrayData;
	
	public SportsAmountTable() {
			
	}
	
	public SportsAmountTable(String key, String json) {
		this.id = key;
		this.jsonArrayData = json;
	}
}

/*
 * Holder for one message's avatar, name, position, time and content, all assigned together by the
 * constructor.
 */
package com.sytenia.bonedict.patient.entity;

public class ConversationMessage {
	
	public String avatars;

	public String name;

	public String position;

	public String time;

	public String content;

	public ConversationMessage(String avatars, String name, String position,
			String time, String content) {
		this.avatars = avatars;
		this.name = name;
		this.position = position;
		this.time = time;
		this.content = content;
	}
}

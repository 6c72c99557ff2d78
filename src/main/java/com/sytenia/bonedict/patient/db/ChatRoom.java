package com.sytenia.bonedict.patient.db;

import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.manager.UserManager;

/**
 * 会话列表的一行：与一位医生的会话。
 * The stored id is the current user's Id, "_", then the chat conversation id, so each user lists
 * only their own rooms (id LIKE userId%).
 */
public class ChatRoom {

	public String id;
	/** 对方（医生）的 id */
	public String otherId;
	public String name;
	/** 头像的完整地址 */
	public String avatars;
	public String position;
	/** 最后一条消息的时间（毫秒） */
	public long time;
	/** 最后一条消息的摘要 */
	public String text;
	/** 大于 0 表示有未读消息 */
	public int unread;

	public ChatRoom() {

	}

	public ChatRoom(String id, String otherId, String name, String avatars, String position, long time,
			String text, int unread) {
		this.id = id;
		this.otherId = otherId;
		this.name = name;
		this.avatars = avatars;
		this.position = position;
		this.time = time;
		this.text = text;
		this.unread = unread;
	}

	/**
	 * The row id of the current user's room for a conversation: with user "u1" and conversation
	 * "c9" it is "u1_c9". Needs the signed-in user saved locally.
	 */
	public static String generateId(String conversationId) {
		User user = UserManager.getInstance().loadLocalUserInfo();
		return user.Id + "_" + conversationId;
	}

	/**
	 * Inverts generateId: "u1_c9" gives "c9". Conversation ids hold no "_".
	 */
	public String getConversationId() {
		return id.substring(id.lastIndexOf('_') + 1);
	}

	public int getUnread() {
		return unread;
	}
}

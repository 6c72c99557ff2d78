package com.sytenia.bonedict.patient.chat;

/**
 * 会话记录在数据库中更新后发出的事件
 */
public class UpdateEvent {
}

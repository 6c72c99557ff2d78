// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMTypedMessage: a chat message. The stand-in
// server (ChatServer) gives it its id, conversation, sender and time when it is sent. Not the real
// SDK.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessage {

    private String messageId;
    private String conversationId;
    private String from;
    private long timestamp;

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /** the client id of the sender */
    public String getFrom() {
        return from;
    }

    /** when the server took the message, in milliseconds */
    public long getTimestamp() {
        return timestamp;
    }

    void setSent(String messageId, String conversationId, String from, long timestamp) {
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.from = from;
        this.timestamp = timestamp;
    }
}

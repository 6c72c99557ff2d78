// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMConversation: one client's view of a
// conversation on the stand-in server (ChatServer, in-process). Sending stores the message there and
// hands it to the other members; the history and the latest message are read from there. Callbacks
// arrive on the main thread. Not the real SDK.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversation {

    private final AVIMClient client;
    private final ChatServer.Conversation conversation;

    AVIMConversation(AVIMClient client, ChatServer.Conversation conversation) {
        this.client = client;
        this.conversation = conversation;
    }

    public String getConversationId() {
        return conversation.id;
    }

    /** the client id that started the conversation */
    public String getCreator() {
        return conversation.creator;
    }

    public void sendMessage(AVIMTypedMessage message, final AVIMConversationCallback callback) {
        final AVIMException error = ChatServer.send(client, conversation, message);
        ChatServer.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(error);
            }
        });
    }

    /** All the conversation's messages, oldest first. */
    public void queryMessages(final AVIMMessagesQueryCallback callback) {
        final List<AVIMTypedMessage> messages;
        final AVIMException error;
        synchronized (ChatServer.LOCK) {
            error = client.checkReady();
            messages = error == null ? new ArrayList<AVIMTypedMessage>(conversation.messages) : null;
        }
        ChatServer.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(messages, error);
            }
        });
    }

    /** The newest message on the server; null if there is none yet or the client can't reach the server. */
    public AVIMTypedMessage getLastMessage() {
        synchronized (ChatServer.LOCK) {
            return client.checkReady() != null || conversation.messages.isEmpty() ? null
                    : conversation.messages.get(conversation.messages.size() - 1);
        }
    }
}

// Stand-in for leanchatlib's com.avoscloud.leanchatlib.controller.ChatManager: the app's one chat
// client on the stand-in chat server (com.avos.avoscloud.im.v2, in-process). It opens and closes the
// client of the signed-in user, finds or starts the conversation with another user, and for each
// message that arrives (on the main thread) first asks the app's ChatManagerAdapter to notify (unless
// that conversation's room is in front), then posts a MessageEvent on
// de.greenrobot.event.EventBus.getDefault(). Connection loss and return go to the ConnectionListener.
// Not the real library.
package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.activity.ChatActivity;
import com.avoscloud.leanchatlib.model.MessageEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class ChatManager {

    public interface ConnectionListener {
        void onConnectionChanged(boolean connect);
    }

    private static ChatManager chatManager;

    private Context context;
    private ChatManagerAdapter chatManagerAdapter;
    private ConnectionListener connectionListener;
    private String selfId;
    /** conversations registered by id */
    private final Map<String, AVIMConversation> conversations = new HashMap<String, AVIMConversation>();

    private final AVIMTypedMessageHandler messageHandler = new AVIMTypedMessageHandler() {
        @Override
        public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
            if (chatManagerAdapter != null
                    && !conversation.getConversationId().equals(ChatActivity.getCurrentChattingConvid())) {
                chatManagerAdapter.shouldShowNotification(context, client.getClientId(), conversation, message);
            }
            EventBus.getDefault().post(new MessageEvent(message));
        }
    };

    private final AVIMClientEventHandler clientEventHandler = new AVIMClientEventHandler() {
        @Override
        public void onConnectionPaused(AVIMClient client) {
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(false);
            }
        }

        @Override
        public void onConnectionResume(AVIMClient client) {
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(true);
            }
        }
    };

    private ChatManager() {
    }

    public static synchronized ChatManager getInstance() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }

    /** The context handed to the adapter's notifications and used for the picture cache folder. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }

    public void setChatManagerAdapter(ChatManagerAdapter chatManagerAdapter) {
        this.chatManagerAdapter = chatManagerAdapter;
    }

    public ChatManagerAdapter getChatManagerAdapter() {
        return chatManagerAdapter;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /** The signed-in user's id, which is the chat client's id. */
    public void setupManagerWithUserId(String userId) {
        this.selfId = userId;
    }

    public String getSelfId() {
        return selfId;
    }

    public void openClient(AVIMClientCallback callback) {
        AVIMClient client = AVIMClient.getInstance(selfId);
        client.setClientEventHandler(clientEventHandler);
        client.setMessageHandler(messageHandler);
        client.open(callback);
    }

    public void closeWithCallback(AVIMClientCallback callback) {
        AVIMClient.getInstance(selfId).close(callback);
    }

    /** Finds the two-member conversation of the signed-in user with userId, or starts it. */
    public void fetchConversationWithUserId(String userId, AVIMConversationCreatedCallback callback) {
        AVIMClient.getInstance(selfId).createConversation(Collections.singletonList(userId), true, callback);
    }

    public void registerConversation(AVIMConversation conversation) {
        synchronized (conversations) {
            conversations.put(conversation.getConversationId(), conversation);
        }
    }

    /** A registered conversation, else the signed-in client's view of it on the server (null if unknown). */
    public AVIMConversation lookUpConversationById(String conversationId) {
        synchronized (conversations) {
            AVIMConversation conversation = conversations.get(conversationId);
            if (conversation != null) {
                return conversation;
            }
        }
        return AVIMClient.getInstance(selfId).getConversation(conversationId);
    }

    /** Asks the server for the conversation's newest message and waits for it; null if none or unreachable. */
    public AVIMTypedMessage queryLatestMessage(AVIMConversation conversation) throws InterruptedException {
        return conversation.getLastMessage();
    }
}

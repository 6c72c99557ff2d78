// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMClient: one chat user's client on the
// stand-in server (ChatServer, in-process). getInstance gives the same client for an id; open/close
// log it in and out; messages for it wait until it is open, connected and has a handler, then arrive
// on the main thread. setConnected is the stand-in's switch for the client's link to the server
// (a test cuts and restores it). Not the real SDK.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMClient {

    private final String clientId;
    private boolean open;
    private boolean connected = true;
    private AVIMTypedMessageHandler messageHandler;
    private AVIMClientEventHandler eventHandler;
    /** messages that reached the server for this client and are not delivered yet */
    private final List<AVIMTypedMessage> pending = new ArrayList<AVIMTypedMessage>();

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        synchronized (ChatServer.LOCK) {
            AVIMClient client = ChatServer.clients.get(clientId);
            if (client == null) {
                client = new AVIMClient(clientId);
                ChatServer.clients.put(clientId, client);
            }
            return client;
        }
    }

    public String getClientId() {
        return clientId;
    }

    public void open(final AVIMClientCallback callback) {
        final AVIMException error;
        synchronized (ChatServer.LOCK) {
            if (connected) {
                open = true;
                error = null;
            } else {
                error = new AVIMException("connection lost");
            }
        }
        ChatServer.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, error);
            }
        });
        synchronized (ChatServer.LOCK) {
            deliverPending();
        }
    }

    public void close(final AVIMClientCallback callback) {
        synchronized (ChatServer.LOCK) {
            open = false;
        }
        ChatServer.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, null);
            }
        });
    }

    public void setMessageHandler(AVIMTypedMessageHandler handler) {
        synchronized (ChatServer.LOCK) {
            messageHandler = handler;
            deliverPending();
        }
    }

    public void setClientEventHandler(AVIMClientEventHandler handler) {
        synchronized (ChatServer.LOCK) {
            eventHandler = handler;
        }
    }

    /**
     * Finds or starts the conversation of this client with clientIds. With isUnique, the existing
     * conversation with exactly these members is given if there is one.
     */
    public void createConversation(List<String> clientIds, boolean isUnique,
            final AVIMConversationCreatedCallback callback) {
        AVIMConversation conversation = null;
        AVIMException error;
        synchronized (ChatServer.LOCK) {
            error = checkReady();
            if (error == null) {
                List<String> members = new ArrayList<String>();
                members.add(clientId);
                for (String id : clientIds) {
                    if (!members.contains(id)) {
                        members.add(id);
                    }
                }
                conversation = new AVIMConversation(this,
                        ChatServer.createConversation(clientId, members, isUnique));
            }
        }
        final AVIMConversation result = conversation;
        final AVIMException resultError = error;
        ChatServer.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    /** This client's view of a conversation on the server, or null if the server has no such id. */
    public AVIMConversation getConversation(String conversationId) {
        synchronized (ChatServer.LOCK) {
            ChatServer.Conversation conversation = ChatServer.conversations.get(conversationId);
            return conversation == null ? null : new AVIMConversation(this, conversation);
        }
    }

    /** The stand-in's switch: cuts (false) or restores (true) this client's link to the server. */
    public void setConnected(boolean connected) {
        synchronized (ChatServer.LOCK) {
            if (this.connected == connected) {
                return;
            }
            this.connected = connected;
            if (open && eventHandler != null) {
                final AVIMClientEventHandler handler = eventHandler;
                final boolean resumed = connected;
                ChatServer.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            handler.onConnectionResume(AVIMClient.this);
                        } else {
                            handler.onConnectionPaused(AVIMClient.this);
                        }
                    }
                });
            }
            deliverPending();
        }
    }

    /** Called under ChatServer.LOCK: null if this client may talk to the server, else why not. */
    AVIMException checkReady() {
        if (!open) {
            return new AVIMException("client not open");
        }
        if (!connected) {
            return new AVIMException("connection lost");
        }
        return null;
    }

    /** Called under ChatServer.LOCK by the server. */
    void receive(AVIMTypedMessage message) {
        pending.add(message);
        deliverPending();
    }

    private void deliverPending() {
        if (!open || !connected || messageHandler == null) {
            return;
        }
        final AVIMTypedMessageHandler handler = messageHandler;
        for (final AVIMTypedMessage message : pending) {
            final AVIMConversation conversation = new AVIMConversation(this,
                    ChatServer.conversations.get(message.getConversationId()));
            ChatServer.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    handler.onMessage(message, conversation, AVIMClient.this);
                }
            });
        }
        pending.clear();
    }
}

// The chat stand-in's server: stands in for LeanCloud's real-time messaging service, in-process (a
// static hub, no network). It keeps every client by id and every conversation with its members and
// messages; a message sent in a conversation is stored and handed to each other member's client,
// which delivers it on the main thread once it is open and connected. Not part of the real SDK.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ChatServer {

    static final Object LOCK = new Object();
    /** every client by id, open or not */
    static final Map<String, AVIMClient> clients = new HashMap<String, AVIMClient>();
    /** every conversation by id */
    static final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();

    static final class Conversation {
        final String id;
        final String creator;
        final List<String> members;
        final List<AVIMTypedMessage> messages = new ArrayList<AVIMTypedMessage>();

        Conversation(String id, String creator, List<String> members) {
            this.id = id;
            this.creator = creator;
            this.members = members;
        }
    }

    private ChatServer() {
    }

    /** Called under LOCK. With unique, a conversation with exactly these members is returned if there is one. */
    static Conversation createConversation(String creator, List<String> members, boolean unique) {
        if (unique) {
            HashSet<String> wanted = new HashSet<String>(members);
            for (Conversation conversation : conversations.values()) {
                if (new HashSet<String>(conversation.members).equals(wanted)) {
                    return conversation;
                }
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        Conversation conversation = new Conversation(id, creator, members);
        conversations.put(id, conversation);
        return conversation;
    }

    /** Stores the message and hands it to the other members' clients; null, or why it was refused. */
    static AVIMException send(AVIMClient sender, Conversation conversation, AVIMTypedMessage message) {
        synchronized (LOCK) {
            AVIMException error = sender.checkReady();
            if (error != null) {
                return error;
            }
            message.setSent(UUID.randomUUID().toString().replace("-", ""), conversation.id,
                    sender.getClientId(), System.currentTimeMillis());
            conversation.messages.add(message);
            for (String member : conversation.members) {
                if (!member.equals(sender.getClientId())) {
                    AVIMClient.getInstance(member).receive(message);
                }
            }
            return null;
        }
    }

    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

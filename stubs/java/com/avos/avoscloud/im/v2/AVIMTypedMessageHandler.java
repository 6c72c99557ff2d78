// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.AVIMTypedMessageHandler: receives the messages
// that reach a client, on the main thread. Here it is set per client (AVIMClient.setMessageHandler),
// so two clients in one process (the app's and a test's doctor) each get their own. Not the real SDK.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessageHandler {

    public abstract void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client);
}

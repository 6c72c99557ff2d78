// Stand-in for leanchatlib's com.avoscloud.leanchatlib.model.MessageEvent: posted on
// de.greenrobot.event.EventBus.getDefault() by ChatManager, on the main thread, for every message
// that reaches the app's chat client. Not the real library.
package com.avoscloud.leanchatlib.model;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class MessageEvent {

    private final AVIMTypedMessage message;

    public MessageEvent(AVIMTypedMessage message) {
        this.message = message;
    }

    public AVIMTypedMessage getMessage() {
        return message;
    }
}

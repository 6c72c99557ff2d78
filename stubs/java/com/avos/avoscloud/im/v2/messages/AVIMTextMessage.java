// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.messages.AVIMTextMessage: a text message. Not
// the real SDK.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class AVIMTextMessage extends AVIMTypedMessage {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

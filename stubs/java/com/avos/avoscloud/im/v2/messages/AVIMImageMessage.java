// Stand-in for LeanCloud's com.avos.avoscloud.im.v2.messages.AVIMImageMessage: a picture message,
// carrying the URL of a picture already on a file server (the stand-in uploads nothing). Not the
// real SDK.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class AVIMImageMessage extends AVIMTypedMessage {

    private final String fileUrl;

    public AVIMImageMessage(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}

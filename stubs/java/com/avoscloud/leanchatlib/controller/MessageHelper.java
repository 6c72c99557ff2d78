// Stand-in for leanchatlib's com.avoscloud.leanchatlib.controller.MessageHelper: a message's one-line
// outline (for lists and notifications) and where a picture message's file is kept on the device.
// Not the real library.
package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.io.File;

public class MessageHelper {

    public static String outlineOfMsg(AVIMTypedMessage msg) {
        if (msg instanceof AVIMTextMessage) {
            return ((AVIMTextMessage) msg).getText();
        } else if (msg instanceof AVIMImageMessage) {
            return "[图片]";
        } else if (msg instanceof AVIMLocationMessage) {
            return "[位置]";
        }
        return "[未知消息]";
    }

    /** The local file of the picture: the app's cache folder chat/, named by the message id. */
    public static String getFilePath(AVIMImageMessage msg) {
        File dir = new File(ChatManager.getInstance().getContext().getCacheDir(), "chat");
        return new File(dir, msg.getMessageId()).getPath();
    }
}

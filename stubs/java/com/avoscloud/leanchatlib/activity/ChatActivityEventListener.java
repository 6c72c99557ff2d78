// Stand-in for leanchatlib's com.avoscloud.leanchatlib.activity.ChatActivityEventListener: what a chat
// screen does when a picture or location message is tapped. ChatActivity takes a subclass that
// implements it as its listener. Not the real library.
package com.avoscloud.leanchatlib.activity;

import android.view.View;

import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;

public interface ChatActivityEventListener {

    void onAddLocationButtonClicked(View v);

    void onLocationMessageViewClicked(AVIMLocationMessage locationMessage);

    void onImageMessageViewClicked(AVIMImageMessage imageMessage, String localImagePath);
}

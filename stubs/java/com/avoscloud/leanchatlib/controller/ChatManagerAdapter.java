// Stand-in for leanchatlib's com.avoscloud.leanchatlib.controller.ChatManagerAdapter: what the app
// supplies to the chat library (set with ChatManager.setChatManagerAdapter): user names for the chat
// screen, and what to do with a message that arrives outside its open chat room. Not the real library.
package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.model.UserInfo;

import java.util.List;

public interface ChatManagerAdapter {

    UserInfo getUserInfoById(String userId);

    void cacheUserInfoByIdsInBackground(List<String> userIds) throws Exception;

    /** Called on the main thread for a message that arrives while its chat room is not in front. */
    void shouldShowNotification(Context context, String selfId, AVIMConversation conversation, AVIMTypedMessage message);
}

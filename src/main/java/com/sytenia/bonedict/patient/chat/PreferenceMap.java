/*
 * Reads the chat user's message-alert switches from a preferences file named after that user's id,
 * so each account keeps its own settings; a key never written falls back to its resource default.
 */
package com.sytenia.bonedict.patient.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.avoscloud.leanchatlib.controller.ChatManager;
import com.sytenia.bonedict.patient.R;

/**
 * 当前聊天用户的消息提醒设置，未设置时取 R.bool 中的默认值。
 */
public class PreferenceMap {

    private Context context;
    private SharedPreferences pref;

    private PreferenceMap(Context context, String prefName) {
        this.context = context;
        this.pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static PreferenceMap getCurUserPrefDao(Context context) {
        // A new instance is built on each call using the self id at that moment, so after an
        // account change the next call reads the new user's file.
        return new PreferenceMap(context, "pref_chat_" + ChatManager.getInstance().getSelfId());
    }

    public boolean isNotifyWhenNews() {
        return pref.getBoolean("notifyWhenNews", context.getResources().getBoolean(R.bool.defaultNotifyWhenNews));
    }

    public boolean isVoiceNotify() {
        return pref.getBoolean("voiceNotify", context.getResources().getBoolean(R.bool.defaultVoiceNotify));
    }

    public boolean isVibrateNotify() {
        return pref.getBoolean("vibrateNotify", context.getResources().getBoolean(R.bool.defaultVibrateNotify));
    }
}

/*
 * Sets up process-wide singletons when the process starts and publishes them in static fields that
 * activities read: application context, database, local broadcast manager, avatar display options,
 * and the chat manager with its adapter. startWithLogin sends the user through login when they are
 * not signed in. sendPush delivers a text message to a doctor through a one-member chat
 * conversation.
 */
package com.sytenia.bonedict.patient.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.util.Handler_Inject;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.LoginActivity;
import com.sytenia.bonedict.patient.chat.ChatManagerAdapterImpl;
import com.sytenia.bonedict.patient.http.manager.AuthManager;

import java.util.Collections;

/**
 * 应用入口：保存全局的 Context，启动视图注入、数据库、本地广播、图片加载和聊天。
 */
public class App extends Application {

    public static Context appContext;

    /** 本地数据库（动作、锻炼记录、活动量、设备、会话） */
    public static DbUtils appDbUtils;

    /** 蓝牙服务与各界面之间的应用内广播 */
    public static LocalBroadcastManager mLocalBroadcastManger;

    /** 圆形显示的头像 */
    public static DisplayImageOptions roundImageOptions;

    /** 启动页置为 true，退出时置为 false；从通知进入聊天时据此决定返回到哪里 */
    public static boolean isAppRunning = false;

    /** 已连接设备的固件版本，未知时为 "" */
    public static String deviceVersion = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored so static holders don't keep an activity alive.
        appContext = getApplicationContext();
        Handler_Inject.init(this);

        // The database file is created on first use and shared through appDbUtils by every screen.
        appDbUtils = DbUtils.create(appContext, "bonedict_patient.db");
        mLocalBroadcastManger = LocalBroadcastManager.getInstance(appContext);

        // The default loader configuration must be set before any image is displayed.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        // Avatars show the default image while loading, for an empty URI and on failure, are
        // cached in memory and drawn as circles.
        roundImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_avatar_default)
                .showImageForEmptyUri(R.drawable.img_avatar_default)
                .showImageOnFail(R.drawable.img_avatar_default)
                .cacheInMemory(true)
                .displayer(new CircleBitmapDisplayer())
                .build();

        // 聊天：收到的消息由 ChatManagerAdapterImpl 更新会话并发通知（需在 appDbUtils 之后）
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.init(appContext);
        chatManager.setChatManagerAdapter(new ChatManagerAdapterImpl(appContext));
    }

    /**
     * Opens clazz when signed in; otherwise opens the login screen, which opens clazz after a
     * successful login (extra "extra_name_class").
     */
    public static void startWithLogin(Context context, Class<?> clazz) {
        // The target is chosen by sign-in state at the time of the call.
        Intent intent = new Intent();
        if (AuthManager.getInstance().isAuthenticated()) {
            intent.setClass(context, clazz);
        } else {
            intent.setClass(context, LoginActivity.class);
            // The Class object travels as a serializable extra for the login screen to open after
            // login.
            intent.putExtra("extra_name_class", clazz);
        }
        context.startActivity(intent);
    }

    /**
     * 给医生发送提醒：用户 userId 在与医生 gdId 的会话中发出一条文字消息，医生的客户端收到后提醒。
     * The user's chat client must be open (AuthManager.loginConversation); the outcome is only
     * logged.
     */
    public static void sendPush(final String gdId, String userId, final String message) {
        // The client belongs to the sending user; messages go out under that identity.
        AVIMClient client = AVIMClient.getInstance(userId);
        client.createConversation(Collections.singletonList(gdId), true, new AVIMConversationCreatedCallback() {
            @Override
            public void done(AVIMConversation conversation, AVIMException e) {
                // On failure the error is logged and no message is sent; the caller is not told.
                if (e != null) {
                    LogUtils.e("sendPush to " + gdId + " failed:", e.getMessage());
                    return;
                }
                AVIMTextMessage textMessage = new AVIMTextMessage();
                textMessage.setText(message);
                // The send result is only logged on error.
                conversation.sendMessage(textMessage, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            LogUtils.e("sendPush to " + gdId + " failed:", e.getMessage());
                        }
                    }
                });
            }
        });
    }
}

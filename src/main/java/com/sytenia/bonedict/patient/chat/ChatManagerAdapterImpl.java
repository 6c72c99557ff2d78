/*
 * Supplies the chat library with a display name, avatar and position for each user id, and turns
 * each incoming message into an update of its cached ChatRoom row plus a system notification.
 * Names come from the logged-in user, then from ChatRoom rows in the app database, then from a
 * server doctor search whose callback fills mDoctor and saves a new ChatRoom row, so a later
 * lookup can find it locally. When the user's preference allows, a background task writes the
 * message into its row and marks it unread, and the notification is built only after that task
 * ends. All notifications share one id and a static throttle.
 */
package com.sytenia.bonedict.patient.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.db.table.Table;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ChatManagerAdapter;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.db.ChatRoom;
import com.sytenia.bonedict.patient.entity.DoctorDetails;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.DoctorDetailsResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.StringUtils;

import java.util.List;
import java.util.Random;

public class ChatManagerAdapterImpl implements ChatManagerAdapter {

    private static final String TAG = "ChatManagerAdapterImpl";
    /**
     * Minimum gap in milliseconds between shown notifications: with the last one at t=5000 and a
     * new message at t=5600, 600 < 1000, so nothing is shown.
     */
    private static final long NOTIFY_PERIOD = 1000;
    /**
     * One fixed id, so each notification replaces the previous one and cancelNotification can
     * remove it.
     */
    private static final int REPLY_NOTIFY_ID = 1;
    /**
     * Static, so the throttle is shared by every instance of this adapter.
     */
    private static long lastNotifyTime = 0;
    
    private DbUtils mDbUtils;
    private Context context;
	private String mRoomId;
	/**
	 * Last doctor-search result, written by getOtherUserInfo's callbacks and read by
	 * getUserInfoById.
	 */
	private DoctorDetails mDoctor;
	private long mTime;
	private String mText;
    public ChatManagerAdapterImpl(Context context) {
    	this.context = context;
    	mDbUtils = App.appDbUtils;
    }

    /**
     * chatActivity 设置消息列表信息的昵称                 昵称和头像在这里去获取 id/nikeName/avatarUrl
     */
    @Override
    public UserInfo getUserInfoById(String userId) {
    	Log.e(TAG, "getUserInfoById");
    	// Fallbacks used when nothing better is found: the raw id as name, a default avatar and an
    	// empty position.
    	String userName = userId;
    	String avatarsUrl = "http://avatar.example/default_avatar";
    	String position = "";
    	UserInfo user = new UserInfo();
    	// With no local user, the fallbacks are returned and neither the database nor the server
    	// is asked.
    	User curUser = UserManager.getInstance().loadLocalUserInfo();
    	if (curUser != null) {
    		// For the user's own id, name and avatar come from the local profile and the position
    		// stays empty.
    		if (curUser.Id.equals(userId)) {
    			userName = curUser.name;
    			avatarsUrl = StringUtils.getImageUrl(curUser.avatars);
    		}else {
    			ChatRoom room = mDbUtils.findFirst(Selector.from(ChatRoom.class).where("otherId", "=", userId));
    			if (room != null) {
    				userName = room.name;
    				// Stored avatars already went through StringUtils.getImageUrl when the row was
    				// saved, so they are used as they are.
    				avatarsUrl = room.avatars;
    				position = room.position;
    			}else {
    				// 去服务器查找对应的内容
    				getOtherUserInfo(userId);
    				// searchDoctor reports back through a callback, so mDoctor holds whatever the
    				// latest finished search left, used only when that search was for this user.
    				// After a failure it is an empty DoctorDetails, which keeps the fallbacks.
    				if (mDoctor != null && userId.equals(mDoctor.gdId) && mDoctor.name != null) {
    					userName = mDoctor.name;
    					avatarsUrl = StringUtils.getImageUrl(mDoctor.avatars);
    					position = mDoctor.jobTitle;
    				}
    			}
    		}
    	}
    	user.setUsername(userName);
    	user.setAvatarUrl(avatarsUrl);
    	user.setPositon(position);
        return user;
    }

	private void getOtherUserInfo(final String otherId) {
		DoctorManager.getInstance().searchDoctor(otherId, new HttpCallBack() {
			
			@Override
			public void success(ServiceResult result) {
				Log.e(TAG, "searchDoctor success");
				// The result is cast to DoctorDetailsResult.
				final DoctorDetails doctor = ((DoctorDetailsResult)result).result_data;
				// The searched id, as searchDoctorActivity does, so getUserInfoById knows whose it is.
				doctor.gdId = otherId;
				mDoctor = doctor;
				final String avatars = StringUtils.getImageUrl(mDoctor.avatars);
				// The cached row is keyed by the room of the user's conversation with this doctor,
				// with time 0 and unread 0.
				ChatManager.getInstance().fetchConversationWithUserId(otherId, new AVIMConversationCreatedCallback() {

					@Override
					public void done(AVIMConversation conversation, AVIMException e) {
						if (e == null) {
							// If fetching the conversation fails, no row is saved, though mDoctor
							// has already been set.
							ChatRoom room = new ChatRoom(ChatRoom.generateId(conversation.getConversationId()), otherId,
									doctor.name, avatars, doctor.jobTitle, 0, null, 0);
							mDbUtils.save(room);
						}
					}
				});
			}
			
			@Override
			public void failure(ServiceError error) {
				mDoctor = new DoctorDetails();
			}
		});
	}

    /**
     * 批量缓存用户信息，此处未实现，只输出日志
     */
    @Override
    public void cacheUserInfoByIdsInBackground(List<String> userIds) throws Exception {
    	// Nothing is cached; later lookups still go through getUserInfoById one id at a time.
    	Log.e(TAG, "cacheUserInfoByIdsInBackground..............");
    }

    /**
	 *	收到信息之后的回调操作 
	 */
	@Override
    public void shouldShowNotification(final Context context, String selfId, final AVIMConversation conversation,
			final AVIMTypedMessage message) {
		Log.e(TAG, "shouldShowNotification");
        // With the preference off, neither the row update nor the notification happens.
        if (showNotificationWhenNewMessageCome(selfId)) {
        	Log.e(TAG, "showNotificationWhenNewMessageCome(selfId)");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                      // mTime, mRoomId and mText are instance fields written on the background
                      // thread.
                      mTime = message.getTimestamp();
                      String convid = conversation.getConversationId();
                      mRoomId = ChatRoom.generateId(convid);
                      mText = MessageHelper.outlineOfMsg(message).toString();
                      conversation.getCreator();
                      // With no row for this conversation nothing is updated, but the notification
                      // is still shown.
                      ChatRoom chatRoom = mDbUtils.findById(ChatRoom.class, mRoomId);
                      //更新消息
                      if (chatRoom != null) {
                    	  String tableName = Table.get(ChatRoom.class).getTableName();
                    	  // 单引号转义，避免消息内容破坏 SQL 语句
						  String sql = "UPDATE " + tableName + " SET time = '" + mTime + "', text = '" + mText.replace("'", "''")
										+"',unread = 1 WHERE id = '"+mRoomId+"'";
						// unread = 1 marks the room as having a new message;
						// ChatRoomActivity.onPause sets it back to 0.
						mDbUtils.execNonQuery(sql);
					}
					
                    } catch (Exception e) {
                        // A failure in the database step is only logged; onPostExecute still runs
                        // and the notification is still shown.
                        LogUtils.logException(e);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread, after the row update has finished.
                    showMessageNotification(context, conversation, message);
                }
            }.execute();
        }
    }

    private void showMessageNotification(final Context context, final AVIMConversation conv, final AVIMTypedMessage msg) {
    	Log.e(TAG, "showMessageNotification....................");
        if (System.currentTimeMillis() - lastNotifyTime < NOTIFY_PERIOD) {
            return;
        }
        // Recorded only when a notification goes ahead, so the window is measured from the last
        // one shown.
        lastNotifyTime = System.currentTimeMillis();
        int icon = context.getApplicationInfo().icon;
        CharSequence notifyContent = MessageHelper.outlineOfMsg(msg);
        CharSequence username = "username";

        // For a sender who is neither the user nor in a cached row, this starts a server search;
        // this notification may still show the fallback name.
        UserInfo from = getUserInfoById(msg.getFrom());
        if (from != null) {
            username = from.getUsername();
        }
        Intent intent = new Intent(context, ChatRoomActivity.class);
        // The "convid" and "name" extras are the same ones chatByUserId and chatByDoctor use to
        // open ChatRoomActivity.
        intent.putExtra("convid", conv.getConversationId());
        // 会话界面的标题
        intent.putExtra("name", username.toString());
        // A random request code keeps each PendingIntent distinct, so one notification does not
        // reuse another's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(pendingIntent).setSmallIcon(icon).setWhen(System.currentTimeMillis())
                .setTicker(username + "\n" + notifyContent).setContentTitle(username).setContentText(notifyContent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.getNotification();
        // Preferences are read with the context given to the constructor, not the method's
        // parameter.
        PreferenceMap preferenceMap = PreferenceMap.getCurUserPrefDao(this.context);
        // Flags are OR-ed together, so with both preferences on the notification gets sound and
        // vibration.
        if (preferenceMap.isVoiceNotify()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (preferenceMap.isVibrateNotify()) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        manager.notify(REPLY_NOTIFY_ID, notification);
    }

    private boolean showNotificationWhenNewMessageCome(String selfId) {
    	PreferenceMap preferenceMap = PreferenceMap.getCurUserPrefDao(context);
    	// The answer depends only on the stored preference.
    	return preferenceMap.isNotifyWhenNews();
    }

    public void cancelNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REPLY_NOTIFY_ID);
    }
}

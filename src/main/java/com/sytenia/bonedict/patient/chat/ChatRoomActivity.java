/*
 * Chat screen for one conversation, built on the chat library's ChatActivity, with static entry
 * points that fetch or create the conversation with a user and then open this screen with the
 * "convid" and "name" extras. chatByDoctor also makes sure a ChatRoom row exists for the
 * conversation, saving it off the main thread before the screen opens. While the screen is open,
 * incoming messages update that row's time and text. On pause the row is rewritten from the latest
 * message, its unread flag is cleared and an UpdateEvent is posted. Connection changes show or
 * hide a warning view.
 */
package com.sytenia.bonedict.patient.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.table.Table;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;
import com.avoscloud.leanchatlib.activity.ChatActivity;
import com.avoscloud.leanchatlib.activity.ChatActivityEventListener;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.launchActivity;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.db.ChatRoom;
import com.sytenia.bonedict.patient.entity.DoctorDetails;
import com.sytenia.bonedict.patient.utils.StringUtils;
import com.sytenia.bonedict.patient.utils.Utils;

/**
 * 聊天主界面
 */
public class ChatRoomActivity extends ChatActivity implements ChatActivityEventListener, ChatManager.ConnectionListener{
	private static final String TAG = "ChatRoomActivity";
	private DbUtils mDbUtils;

	/**
	 * Shows a spinner until the fetch ends and dismisses it on both outcomes; on success it opens
	 * the screen with the conversationId and name the caller passed.
	 */
	public static void chatByUserId(final Activity from, String userId,
			final String conversationId, final String name) {

		final ProgressDialog dialog = Utils.showSpinnerDialog(from);
		final ChatManager chatManager = ChatManager.getInstance();
		chatManager.fetchConversationWithUserId(userId,
				new AVIMConversationCreatedCallback() {

					@Override
					public void done(AVIMConversation conversation,
							AVIMException e) {
						dialog.dismiss();
						// On error only a toast is shown and no screen is opened.
						if (e != null) {
							Toast.makeText(from,
									from.getString(R.string.error_chat), Toast.LENGTH_LONG)
									.show();
						} else {
							chatManager.registerConversation(conversation);
							Intent intent = new Intent(from,
									ChatRoomActivity.class);
							intent.putExtra("convid", conversationId);
							intent.putExtra("name", name);
							from.startActivity(intent);
						}
					}
				});
	}

	/**
	 * Has no spinner; the doctor's gdId is the user id the conversation is fetched with.
	 */
	public static void chatByDoctor(final Activity from, final DoctorDetails doctorDetails) {
		final ChatManager chatManager = ChatManager.getInstance();
		chatManager.fetchConversationWithUserId(doctorDetails.gdId,
				new AVIMConversationCreatedCallback() {

					@Override
					public void done(final AVIMConversation conversation,
							AVIMException e) {
						if (e != null) {
							Toast.makeText(from,
									from.getString(R.string.error_chat), Toast.LENGTH_LONG)
									.show();
						} else {
							chatManager.registerConversation(conversation); // 注册会话
							String conversationId = conversation.getConversationId();
							// Same id derivation as ChatManagerAdapterImpl, so both address the
							// same ChatRoom row.
							String id = ChatRoom.generateId(conversationId);
							conversation.getCreator();
							final String avatars = StringUtils.getImageUrl(doctorDetails.avatars);
							final DbUtils dbUtils = App.appDbUtils;
							ChatRoom storedRoom = dbUtils.findById(ChatRoom.class, id);
							// An existing row is left unchanged; otherwise a new row is created
							// with the current time, no text and unread 0.
							if (storedRoom == null) {
								long time = System.currentTimeMillis();
								final ChatRoom room = new ChatRoom(id, doctorDetails.gdId, doctorDetails.name, avatars, doctorDetails.jobTitle, time, null, 0);
								// The save runs in the background and the screen opens only in
								// onPostExecute, so the row exists by the time the chat opens.
								new AsyncTask<Void, Void, Void>(){

									@Override
									protected Void doInBackground(Void... params) {
										dbUtils.save(room);
										return null;
									}
									
									@Override
									protected void onPostExecute(Void result) {
										chatManager.registerConversation(conversation);
										Intent intent = new Intent(from,
												ChatRoomActivity.class);
										intent.putExtra("convid", conversation.getConversationId());
										intent.putExtra("name", doctorDetails.name);
										from.startActivity(intent);
									}
									
								}.execute();
							}else {
								chatManager.registerConversation(conversation);
								Intent intent = new Intent(from,
										ChatRoomActivity.class);
								intent.putExtra("convid", conversationId);
								intent.putExtra("name", doctorDetails.name);
								from.startActivity(intent);
							}
						}
					}
				});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbUtils = App.appDbUtils;
		// Registers this activity for connection changes, which reach onConnectionChanged.
		ChatManager.getInstance().setConnectionListener(this);
		initTitle();
	}

//	初始化标题栏
	private void initTitle() {
		mLv_title.setBackgroundResource(R.mipmap.bg_title);
		mIv_back.setImageResource(R.mipmap.bg_back);
		mIv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTv_titleText.setText(mName);
	}

//	接收到信息之后会回调这里更新数据库
	@Override
	public void onEvent(final MessageEvent messageEvent) {
		// The library's handling of the event runs first; the row update comes after it.
		super.onEvent(messageEvent);
		final AVIMTypedMessage message = messageEvent.getMessage();
		Log.e(TAG, "onEvent(MessageEvent messageEvent)");
		//			更新最新的一条数据
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// This database write runs on a new thread, not on the main thread.
					String tableName = Table.get(ChatRoom.class).getTableName();
					// An event without a message, or with another conversation's, leaves the row
					// untouched.
					if (message != null && conversation.getConversationId().equals(message.getConversationId())) {
						// Only time and text change here; unread is left as it is.
						long time = message.getTimestamp();
						// 单引号转义，避免消息内容破坏 SQL 语句
						String text = MessageHelper.outlineOfMsg(message).toString().replace("'", "''");
						String sql = "UPDATE " + tableName + " SET time = '" + time + "', text = '" + text
								+"' WHERE id = '"+ChatRoom.generateId(conversation.getConversationId())+"'";
						mDbUtils.execNonQuery(sql);
					}
				}
			}).start();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onPause() {
		// queryLatestMessage can throw InterruptedException, so it runs on its own thread and the
		// exception is caught there.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					AVIMTypedMessage latestMessage = ChatManager.getInstance().queryLatestMessage(conversation);
					// With no latest message the row is left as it is and no UpdateEvent is
					// posted.
					if (latestMessage != null) {
						String tableName = Table.get(ChatRoom.class).getTableName();
						// unread = 0 marks the room as read, and time and text are rewritten from
						// the latest message, with quotes escaped as in onEvent.
						String sql = "UPDATE " + tableName + " SET unread = 0, time = '" + latestMessage.getTimestamp() + "', text = '" + MessageHelper.outlineOfMsg(latestMessage).toString().replace("'", "''")
								+"' WHERE id = '"+ChatRoom.generateId(conversation.getConversationId())+"'";
						mDbUtils.execNonQuery(sql);
						// Posted after the write, so listeners that reread the table see the new
						// values.
						eventBus.post(new UpdateEvent());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// Runs right after the thread starts and does not wait for the update to finish.
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAddLocationButtonClicked(View v) {
		
	}

	@Override
	public void onLocationMessageViewClicked(
			AVIMLocationMessage locationMessage) {
	}

	@Override
	public void onImageMessageViewClicked(AVIMImageMessage imageMessage,String localImagePath) {
		// Opens the image viewer with both the local file path and the remote URL of the image.
		ImageBrowserActivity.go(this, MessageHelper.getFilePath(imageMessage), imageMessage.getFileUrl());
	}

	@Override
	public void onConnectionChanged(boolean connect) {
        // A live connection hides the warning view; a lost one shows it.
        if (connect) {
            mV_connectException.setVisibility(View.GONE);
        } else {
            mV_connectException.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onBackPressed() {
		// When App.isAppRunning is false, the launch screen is started instead and this activity
		// is not finished.
		if (App.isAppRunning) {
			finish();
		}else {
			startActivity(new Intent(this, launchActivity.class));
		}
	}
}

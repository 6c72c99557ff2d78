/*
 * Shows the signed-in patient's chat rooms from the local database and opens a chat when a row is
 * tapped. init registers three sources of updates: EventBus events, a chat connection listener and
 * a login-state broadcast. Each path ends in updateRoomList, which requeries the rooms and hands
 * them to RoomAdapter. A message event first rewrites the matching room's time and text off the
 * main thread and then refreshes. onDestroy undoes all three registrations.
 */
package com.sytenia.bonedict.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.db.sqlite.DbUtils;
import com.android.pc.ioc.db.sqlite.Selector;
import com.android.pc.ioc.db.table.Table;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.util.Handler_Inject;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.AddDoctorActivity;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.chat.ChatRoomActivity;
import com.sytenia.bonedict.patient.chat.UpdateEvent;
import com.sytenia.bonedict.patient.db.ChatRoom;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.CommonAdapter;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.ViewHolder;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class ConversationsFragment extends Fragment {

	@InjectView(R.id.conversation_titleText)
	private TextView mTv_title;
	@InjectView(R.id.conversation_add)
	private ImageView mIv_addDoctor;
	@InjectView(R.id.conversation_listView)
	private ListView mListView;
	@InjectView(R.id.conversation_emptyView)
	private TextView mTv_emptyView;
	@InjectView(R.id.connectException)
	private TextView mtv_connectException;

	private PrettyTime mPrettyTime;

	/**
	 * Replaced by each query in updateRoomList; the adapter gets the new list through notify, not
	 * by sharing this field.
	 */
	private List<ChatRoom> mRoomList;
	private RoomAdapter mRoomAdapter;

	private DbUtils mDbUtils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

		// Fills the InjectView fields from rootView; init reads those fields, so they must be set
		// before it runs.
		Handler_Inject.injectFragment(this, rootView);

		return rootView;
	}

	@InjectInit
	private void init() {
		mTv_title.setText(getString(R.string.conversations));
		mPrettyTime = new PrettyTime();

		mIv_addDoctor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.startWithLogin(getActivity(), AddDoctorActivity.class);
			}
		});

		EventBus.getDefault().register(this);

		mDbUtils = App.appDbUtils;

		// The banner is hidden while the chat connection is up and shown whenever it drops.
		ChatManager.getInstance().setConnectionListener(new ChatManager.ConnectionListener() {
			@Override
			public void onConnectionChanged(boolean connect) {
				if (connect) {
					mtv_connectException.setVisibility(View.GONE);
				} else {
					mtv_connectException.setVisibility(View.VISIBLE);

				}
			}
		});

		initListView();

		// Registered on the activity, so it stays active until onDestroy unregisters it; a login
		// or logout broadcast triggers a requery.
		getActivity().registerReceiver(
				mLoginStateChangeReceiver,
				new IntentFilter("statusChanged_login"));

	}

	private void initListView() {
		mRoomList = new ArrayList<ChatRoom>();
		mRoomAdapter = new RoomAdapter(getActivity(), mRoomList, R.layout.item_list_conversation_main);
		mListView.setAdapter(mRoomAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is read from the adapter, which keeps its last list when findAll yields
				// null.
				ChatRoom room = mRoomAdapter.getItem(position);
				ChatRoomActivity.chatByUserId(getActivity(), room.otherId, room.getConversationId(), room.name);
			}
		});

		updateRoomList();
	}

	private void updateRoomList() {
		// When logged out, the list is cleared and the empty view shown only if rows were showing;
		// an already empty list leaves the view's visibility unchanged.
		if (!AuthManager.getInstance().isAuthenticated()) {
			if (mRoomList != null && mRoomList.size() > 0) {
				mRoomList.clear();
				mTv_emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			String userId = AuthManager.getInstance().getAccessToken().getUserId();
				// The pattern is the user id followed by "%", so only rooms whose id begins with
				// that user id are loaded; for user id "u7" the pattern is "u7%".
				mRoomList = mDbUtils.findAll(Selector.from(ChatRoom.class).where("id", "like", userId + "%"));
				if (mRoomList != null && mRoomList.size() != 0) {
				mTv_emptyView.setVisibility(View.GONE);
			} else {
				mTv_emptyView.setVisibility(View.VISIBLE);
			}
		}
		// A null result from findAll skips notify, so the adapter keeps showing its previous rows.
		if (mRoomList != null) {
			mRoomAdapter.notify(mRoomList);
		}
	}

	private BroadcastReceiver mLoginStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again here even though the filter names only this action.
			if ("statusChanged_login".equals(intent.getAction())) {
				updateRoomList();
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Logs each show or hide at error level and otherwise keeps the default behaviour.
		Log.e("ConversationFragment", "onHiddenChanged:  " + hidden);
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations made in init. The receiver was registered on the activity, so
		// it is unregistered there.
		getActivity().unregisterReceiver(mLoginStateChangeReceiver);
		EventBus.getDefault().unregister(this);
		// Passing null replaces this fragment's listener in the shared ChatManager.
		ChatManager.getInstance().setConnectionListener(null);
		super.onDestroy();
	}

	class RoomAdapter extends CommonAdapter<ChatRoom> {

		public RoomAdapter(Context context, List<ChatRoom> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}

		@Override
		public void convert(ViewHolder viewHolder, ChatRoom dataItem) {

			// The unread badge only shows whether there is any unread message, not how many.
			TextView tv_unread = (TextView) viewHolder.getView(R.id.item_message_unread);
			ImageView avatarsView = (ImageView) viewHolder.getView(R.id.item_doctor_avatars);

			viewHolder.setText(R.id.item_doctor_name, dataItem.name);
			ImageUtils.setAvatarsExternalUrl(dataItem.avatars, avatarsView);
			viewHolder.setText(R.id.item_time, millisecsToDateString(dataItem.time));
			viewHolder.setText(R.id.item_reply_content, dataItem.text);
			viewHolder.setText(R.id.item_doctor_position, dataItem.position);

			if (dataItem.getUnread() > 0) {
				tv_unread.setVisibility(View.VISIBLE);
			} else {
				tv_unread.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * EventBus delivers onEvent on the posting thread, so the database work is moved into an
	 * AsyncTask.
	 */
	public void onEvent(MessageEvent messageEvent) {
		Log.e("ConversationFragment", "onMessageEvent.....................");

		final AVIMTypedMessage message = messageEvent.getMessage();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (AuthManager.getInstance().isAuthenticated()) {
					String conversationId = message.getConversationId();
					String id = ChatRoom.generateId(conversationId);
					// Only a room row that already exists is updated; a message for a conversation
					// with no stored row changes nothing in the database.
					Object room = mDbUtils.findById(ChatRoom.class, id);
					if (room != null) {
						String text = MessageHelper.outlineOfMsg(message);
						// Updates just the time and text columns, storing the timestamp in
						// milliseconds as a string.
						String sql = "UPDATE " + Table.get(ChatRoom.class).getTableName()
								+ " SET time = ?, text = ? WHERE id = ?";
						mDbUtils.getDatabase().execSQL(sql,
								new Object[] { String.valueOf(message.getTimestamp()), String.valueOf(text), id });
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread and refreshes even when no row was updated.
				updateRoomList();
			}
		}.execute();
	}

	/**
	 * The MainThread suffix has EventBus deliver this on the UI thread, so the views can be
	 * touched directly.
	 */
	public void onEventMainThread(UpdateEvent event) {
		updateRoomList();
	}

	private String millisecsToDateString(long timestamp) {
		long period = System.currentTimeMillis() - timestamp;
		String dateString = null;
		// Anything less than 86,400,000 ms old gets relative wording, so a message from two hours
		// ago reads as relative text; one from 30 hours ago uses the month-day hour:minute
		// pattern. A future timestamp gives a negative period and also takes the relative branch.
		if (period < 24 * 60 * 60 * 1000) { // one day
			dateString = mPrettyTime.format(new Date(timestamp));
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			dateString = sdf.format(new Date(timestamp));
		}
		return dateString;
	}
}

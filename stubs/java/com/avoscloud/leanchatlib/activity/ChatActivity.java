// Stand-in for leanchatlib's com.avoscloud.leanchatlib.activity.ChatActivity: a plain chat screen
// (title bar with back button, connection-lost banner, message list, text input and send button),
// its views built in code with the ids of leanchatlib's R. It opens the conversation named by the
// intent extra "convid" (title in "name"), shows its history from the chat server, adds the messages
// that arrive for it (MessageEvent on EventBus.getDefault()) and the text messages it sends. A
// subclass that implements ChatActivityEventListener is told when a picture or location message is
// tapped. Not the real library.
package com.avoscloud.leanchatlib.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMLocationMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avoscloud.leanchatlib.R;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ChatManagerAdapter;
import com.avoscloud.leanchatlib.controller.MessageHelper;
import com.avoscloud.leanchatlib.model.MessageEvent;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class ChatActivity extends Activity {

    /** the conversation of the room in front, null when none is */
    private static String currentChattingConvid;

    protected LinearLayout mLv_title;
    protected ImageView mIv_back;
    protected TextView mTv_titleText;
    protected View mV_connectException;
    protected String mName;
    protected AVIMConversation conversation;
    protected EventBus eventBus;

    private ListView mLv_messages;
    private EditText mEt_text;
    private MessageAdapter mAdapter;
    private ChatActivityEventListener chatActivityEventListener;

    public static String getCurrentChattingConvid() {
        return currentChattingConvid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        if (this instanceof ChatActivityEventListener) {
            chatActivityEventListener = (ChatActivityEventListener) this;
        }
        mName = getIntent().getStringExtra("name");
        conversation = ChatManager.getInstance().lookUpConversationById(getIntent().getStringExtra("convid"));
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentChattingConvid = conversation.getConversationId();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentChattingConvid = null;
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /** A message that reached the app's chat client; this room shows the ones of its conversation. */
    public void onEvent(MessageEvent messageEvent) {
        AVIMTypedMessage message = messageEvent.getMessage();
        if (conversation.getConversationId().equals(message.getConversationId())) {
            mAdapter.add(message);
        }
    }

    private void loadMessages() {
        conversation.queryMessages(new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMTypedMessage> messages, AVIMException e) {
                if (e != null) {
                    LogUtils.logException(e);
                    Toast.makeText(ChatActivity.this, "消息记录加载失败", Toast.LENGTH_SHORT).show();
                } else {
                    // the history holds any message that arrived before it
                    mAdapter.setMessages(messages);
                }
            }
        });
    }

    private void sendText() {
        String text = mEt_text.getText().toString();
        if (text.trim().length() == 0) {
            return;
        }
        final AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                if (e != null) {
                    LogUtils.logException(e);
                    Toast.makeText(ChatActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
                } else {
                    mEt_text.setText("");
                    mAdapter.add(message);
                }
            }
        });
    }

    private View createContentView() {

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mLv_title = new LinearLayout(this);
        mLv_title.setOrientation(LinearLayout.HORIZONTAL);
        mLv_title.setGravity(Gravity.CENTER_VERTICAL);
        mLv_title.setBackgroundColor(Color.rgb(0x2b, 0x8c, 0xd8));
        mIv_back = new ImageView(this);
        mIv_back.setId(R.id.back);
        mIv_back.setScaleType(ImageView.ScaleType.CENTER);
        mIv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLv_title.addView(mIv_back, new LinearLayout.LayoutParams(px(this, 48), px(this, 48)));
        mTv_titleText = new TextView(this);
        mTv_titleText.setId(R.id.titleText);
        mTv_titleText.setGravity(Gravity.CENTER);
        mTv_titleText.setTextColor(Color.WHITE);
        mTv_titleText.setTextSize(18);
        mTv_titleText.setSingleLine(true);
        mLv_title.addView(mTv_titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // keeps the title in the middle
        mLv_title.addView(new View(this), new LinearLayout.LayoutParams(px(this, 48), px(this, 48)));
        root.addView(mLv_title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(this, 48)));

        TextView connectException = new TextView(this);
        connectException.setId(R.id.connectException);
        connectException.setText("聊天服务器连接已断开");
        connectException.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        connectException.setBackgroundColor(Color.rgb(0xff, 0xdf, 0xdf));
        connectException.setGravity(Gravity.CENTER);
        connectException.setPadding(px(this, 8), px(this, 8), px(this, 8), px(this, 8));
        connectException.setVisibility(View.GONE);
        mV_connectException = connectException;
        root.addView(mV_connectException, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mLv_messages = new ListView(this);
        mLv_messages.setId(R.id.messageListView);
        mLv_messages.setBackgroundColor(Color.rgb(0xeb, 0xeb, 0xeb));
        mLv_messages.setDivider(null);
        mLv_messages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mAdapter = new MessageAdapter(this);
        mLv_messages.setAdapter(mAdapter);
        mLv_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AVIMTypedMessage message = mAdapter.getItem(position);
                if (chatActivityEventListener == null) {
                    return;
                }
                if (message instanceof AVIMImageMessage) {
                    AVIMImageMessage imageMessage = (AVIMImageMessage) message;
                    chatActivityEventListener.onImageMessageViewClicked(imageMessage,
                            MessageHelper.getFilePath(imageMessage));
                } else if (message instanceof AVIMLocationMessage) {
                    chatActivityEventListener.onLocationMessageViewClicked((AVIMLocationMessage) message);
                }
            }
        });
        root.addView(mLv_messages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottomLayout = new LinearLayout(this);
        bottomLayout.setId(R.id.bottomLayout);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        bottomLayout.setPadding(px(this, 4), px(this, 4), px(this, 4), px(this, 4));
        mEt_text = new EditText(this);
        mEt_text.setId(R.id.textEdit);
        mEt_text.setHint("输入消息");
        bottomLayout.addView(mEt_text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendBtn = new Button(this);
        sendBtn.setId(R.id.sendBtn);
        sendBtn.setText("发送");
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bottomLayout.addView(sendBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bottomLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private static int px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The messages, oldest first: a line with the sender's name and time over the message's outline. */
    private static class MessageAdapter extends BaseAdapter {

        private final Context context;
        private final List<AVIMTypedMessage> messages = new ArrayList<AVIMTypedMessage>();
        /** names by user id, asked of the app's ChatManagerAdapter once per user */
        private final Map<String, String> names = new HashMap<String, String>();
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

        MessageAdapter(Context context) {
            this.context = context;
        }

        void setMessages(List<AVIMTypedMessage> history) {
            messages.clear();
            messages.addAll(history);
            notifyDataSetChanged();
        }

        void add(AVIMTypedMessage message) {
            messages.add(message);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public AVIMTypedMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(px(context, 8), px(context, 6), px(context, 8), px(context, 6));
                TextView head = new TextView(context);
                head.setTextSize(12);
                head.setTextColor(Color.rgb(0x77, 0x77, 0x77));
                row.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView body = new TextView(context);
                body.setTextSize(16);
                body.setTextColor(Color.BLACK);
                body.setPadding(px(context, 8), px(context, 6), px(context, 8), px(context, 6));
                row.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            AVIMTypedMessage message = messages.get(position);
            boolean mine = message.getFrom().equals(ChatManager.getInstance().getSelfId());
            row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            TextView head = (TextView) row.getChildAt(0);
            TextView body = (TextView) row.getChildAt(1);
            head.setText(nameOf(message.getFrom()) + "  " + timeFormat.format(new Date(message.getTimestamp())));
            body.setText(MessageHelper.outlineOfMsg(message));
            body.setBackgroundColor(mine ? Color.rgb(0xa0, 0xe7, 0x5a) : Color.WHITE);
            return row;
        }

        private String nameOf(String userId) {
            String name = names.get(userId);
            if (name == null) {
                ChatManagerAdapter adapter = ChatManager.getInstance().getChatManagerAdapter();
                UserInfo userInfo = adapter == null ? null : adapter.getUserInfoById(userId);
                name = userInfo == null || userInfo.getUsername() == null ? userId : userInfo.getUsername();
                names.put(userId, name);
            }
            return name;
        }
    }
}

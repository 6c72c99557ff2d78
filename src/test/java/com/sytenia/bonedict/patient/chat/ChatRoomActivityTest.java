/*
 * Runs the chat flow from start to finish. The patient signs in and applies to doctor 80001. The
 * chat room is opened from the doctor list. Messages are exchanged with a second client that
 * answers as the doctor, and the test checks the conversations tab row, its unread mark, the reply
 * notification and the image browser. The second test checks how the chat library's user-info
 * adapter names a doctor before and after that doctor's conversations row is stored. It also
 * checks that the row's id comes from the conversation id. Every helper is static and keeps no
 * state; each one polls with the inherited await until its condition holds.
 */
package com.sytenia.bonedict.patient.chat;

import static com.sytenia.bonedict.patient.activity.DoctorsTest.awaitSize;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.android.pc.ioc.db.sqlite.Selector;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.ChatManagerAdapter;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.AccountTestCase;
import com.sytenia.bonedict.patient.activity.DoctorListActivity;
import com.sytenia.bonedict.patient.activity.DoctorsTest;
import com.sytenia.bonedict.patient.activity.MainActivity;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.db.ChatRoom;

/** Chatting with an accepted doctor, the conversations row that follows it, and the notification of a reply. */
public class ChatRoomActivityTest extends AccountTestCase {

    /**
     * These ids come from the chat library's own R, because the room's title and message list are
     * that library's views and not the app's.
     */
    private static final int LIB_TITLE = com.avoscloud.leanchatlib.R.id.titleText;
    private static final int LIB_MESSAGES = com.avoscloud.leanchatlib.R.id.messageListView;

    @Test
    public void messagesGoBothWaysTheRowFollowsAndAReplyElsewhereNotifies() throws Exception {
        signIn();
        DoctorsTest.apply("80001");
        Thread.sleep(ACCEPT_DELAY_MILLIS); // the doctor accepts
        List<AVIMConversation> doctorSide = new ArrayList<AVIMConversation>();
        // The returned list fills with the messages the doctor receives, and doctorSide with the
        // doctor's conversations. The test reads both only after polling, because they fill
        // asynchronously.
        List<AVIMTypedMessage> toDoctor = DoctorsTest.doctorClient("80001", doctorSide);
        MainActivity main = startFromSplash(MainActivity.class);
        click(main, R.id.bottom_settings);
        click(main, R.id.setting_ll_myDoctors);
        final ListView doctors = (ListView) next(DoctorListActivity.class).findViewById(R.id.myDoctor_listView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // More than two items are needed because positions 0 and 1 are the header and the
                // title row. Position 2, the one clicked next, exists only once a doctor is
                // listed.
                return doctors.getAdapter() != null && doctors.getAdapter().getCount() > 2;
            }
        });
        doctors.performItemClick(null, 2, 2); // header, title, 王建国
        // started() gives the intent that the click launched; enter checks that it targets
        // ChatRoomActivity before building the activity from it.
        ActivityController<ChatRoomActivity> room = enter(started());
        assertEquals("王建国", text(room.get(), LIB_TITLE));
        type(room.get(), com.avoscloud.leanchatlib.R.id.textEdit, "膝盖还有点肿");
        click(room.get(), com.avoscloud.leanchatlib.R.id.sendBtn);
        awaitSize(toDoctor, 1);
        assertEquals("膝盖还有点肿", ((AVIMTextMessage) toDoctor.get(0)).getText());
        say(doctorSide.get(0), "冰敷十五分钟");
        // Two messages: the patient's sent text and the doctor's first reply.
        awaitCount((ListView) room.get().findViewById(LIB_MESSAGES), 2);

        room.get().onBackPressed();
        // The room is torn down before the next reply, so that reply arrives with no room showing.
        // That is the case the unread mark and the notification are checked for below.
        room.pause().stop().destroy();
        click(main, R.id.bottom_conversations);
        ListView rooms = (ListView) main.findViewById(R.id.conversation_listView);
        View row = awaitRow(rooms, "冰敷十五分钟");
        assertEquals("王建国", DoctorsTest.text(row, R.id.item_doctor_name));
        // The first reply was seen in the open room, so its row carries no unread mark.
        assertEquals(View.GONE, row.findViewById(R.id.item_message_unread).getVisibility());

        say(doctorSide.get(0), "明天上午来复查");
        row = awaitRow(rooms, "明天上午来复查");
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_message_unread).getVisibility());
        // Robolectric's shadow of NotificationManager holds what the app posted, and the reply is
        // read back from it under id 1.
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("王建国", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("明天上午来复查", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's PendingIntent must open ChatRoomActivity again for the same doctor.
        room = enter(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("王建国", text(room.get(), LIB_TITLE));
        send(doctorSide.get(0), new AVIMImageMessage("http://127.0.0.1/knee.png"));
        ListView messages = (ListView) room.get().findViewById(LIB_MESSAGES);
        // Four messages: the two earlier texts, the second reply and the image.
        awaitCount(messages, 4);
        // Position 3 is the last of the four, the image, and tapping it starts the image browser.
        messages.performItemClick(null, 3, 3);
        Intent browse = started();
        assertEquals(ImageBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // Setting up the browser with the started intent shows it can open from that intent
        // without throwing.
        Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup();
    }

    @Test
    public void aDoctorWithoutARoomIsNamedOnlyByTheirOwnSearchAndCachedUnderTheirOwnRoom() throws Exception {
        signIn(); // which opens the chat client
        ChatManagerAdapter names = ChatManager.getInstance().getChatManagerAdapter();
        // With no conversations row stored yet, the adapter answers with the id itself as the
        // username.
        assertEquals("80001", names.getUserInfoById("80001").getUsername()); // looked up meanwhile
        awaitRoom("80001");
        // Even after 80001's row appears, 80002 is still named by its id, so a name found for one
        // doctor is not reused for another.
        assertEquals("80002", names.getUserInfoById("80002").getUsername()); // not the last one found
        ChatRoom row = awaitRoom("80002");
        // Only once 80002's own row exists does the adapter give that doctor's real name.
        assertEquals("李秀英", names.getUserInfoById("80002").getUsername());

        final List<AVIMConversation> withDoctor = new ArrayList<AVIMConversation>();
        // The callback result goes into a list so the test can poll for it with awaitSize.
        ChatManager.getInstance().fetchConversationWithUserId("80002", new AVIMConversationCreatedCallback() {
            @Override
            public void done(AVIMConversation conversation, AVIMException e) {
                withDoctor.add(conversation);
            }
        });
        awaitSize(withDoctor, 1);
        // The stored row's id must be ChatRoom.generateId of this conversation's id, tying the
        // cached name to the doctor's own room.
        assertEquals(ChatRoom.generateId(withDoctor.get(0).getConversationId()), row.id);
    }

    /** Waits for the conversations row kept for the doctor, and gives it. */
    private static ChatRoom awaitRoom(final String gdId) throws Exception {
        // The query runs on the app database and matches rows by otherId, the doctor's id.
        final Selector doctor = Selector.from(ChatRoom.class).where("otherId", "=", gdId);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return App.appDbUtils.findFirst(doctor) != null;
            }
        });
        // Once the wait sees a row, the query is run again to return it.
        return App.appDbUtils.findFirst(doctor);
    }

    private static void say(AVIMConversation conversation, String text) {
        AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        // send discards the send result, so a failed send shows only as a later wait timing out.
        send(conversation, message);
    }

    private static void send(AVIMConversation conversation, AVIMTypedMessage message) {
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
            }
        });
    }

    private static ActivityController<ChatRoomActivity> enter(Intent intent) {
        assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
    }

    private static void awaitCount(final ListView list, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so a list that goes past the count never ends the
                // wait.
                return list.getAdapter().getCount() == count;
            }
        });
    }

    /** Waits until the conversations tab shows one row with the text as its last message, and gives the row. */
    private static View awaitRow(final ListView rooms, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The condition needs exactly one row, so a second conversation makes the wait
                // time out. getView with a null convertView builds a fresh row to read.
                return rooms.getAdapter().getCount() == 1
                        && text.equals(DoctorsTest.text(rooms.getAdapter().getView(0, null, rooms), R.id.item_reply_content));
            }
        });
        return rooms.getAdapter().getView(0, null, rooms);
    }
}

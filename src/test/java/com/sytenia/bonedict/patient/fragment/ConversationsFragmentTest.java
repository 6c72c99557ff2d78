/*
 * Signs in once only to learn a working mobile, then signs out and enters as a visitor. It checks
 * the conversations tab's title and empty view. It checks that the add button goes through the
 * login screen, with AddDoctorActivity opened after login. It checks that the connection banner
 * follows the chat client's connected flag.
 */
package com.sytenia.bonedict.patient.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.AccountTestCase;
import com.sytenia.bonedict.patient.activity.AddDoctorActivity;
import com.sytenia.bonedict.patient.activity.LoginActivity;
import com.sytenia.bonedict.patient.activity.MainActivity;
import com.sytenia.bonedict.patient.http.manager.AuthManager;

/** The conversations tab signed out and on a lost chat connection; its rows are seen in ChatRoomActivityTest. */
public class ConversationsFragmentTest extends AccountTestCase {

    @Test
    public void signedOutItAsksToLogInAndALostConnectionShowsTheBanner() throws Exception {
        String mobile = signIn();
        AuthManager.getInstance().logout();
        click(startFromSplash(LoginActivity.class), R.id.login_visitorLogin);
        MainActivity main = next(MainActivity.class);
        click(main, R.id.bottom_conversations);
        assertEquals(main.getString(R.string.conversations), text(main, R.id.conversation_titleText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.conversation_emptyView).getVisibility());

        click(main, R.id.conversation_add);
        LoginActivity login = next(LoginActivity.class);
        // The login intent carries, under "extra_name_class", the class to open once login
        // succeeds.
        assertEquals(AddDoctorActivity.class, login.getIntent().getSerializableExtra("extra_name_class"));
        logIn(login, mobile, PASSWORD);
        next(AddDoctorActivity.class);

        View banner = main.findViewById(R.id.connectException);
        assertEquals(View.GONE, banner.getVisibility());
        // The chat client is keyed by the signed-in user's id from the access token. Each change
        // of its connected flag is followed by 100 ms of idling so the banner can update.
        AVIMClient client = AVIMClient.getInstance(AuthManager.getInstance().getAccessToken().getUserId());
        client.setConnected(false);
        idleFor(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        client.setConnected(true);
        idleFor(100);
        assertEquals(View.GONE, banner.getVisibility());
    }
}

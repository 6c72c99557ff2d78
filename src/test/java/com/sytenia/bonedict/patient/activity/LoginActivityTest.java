/*
 * Each test creates a signed-in account with signIn, logs out so login starts clean, then opens
 * the login screen as the splash would and types into it with logIn. Toasts from the screen's own
 * input checks are read at once. Toasts that come from a server reply are awaited, since those
 * replies arrive later.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.utils.SPUtils;

/** Log in from the splash: the toasts of wrong input, the server's refusal, success, what stays on the phone, Back (the visitor: MainActivityTest). */
public class LoginActivityTest extends AccountTestCase {

    @Test
    public void wrongInputToastsAndSuccessFetchesTheUserAndOpensTheMainScreen() throws Exception {
        String mobile = signIn();
        AuthManager.getInstance().logout();
        LoginActivity login = startFromSplash(LoginActivity.class);

        // A password of a single space counts as missing info.
        logIn(login, mobile, " ");
        assertEquals(login.getString(R.string.prompt_missing_info_login), toast());
        // Swapping the leading digit for 2 gives a number the screen rejects as malformed, even
        // though the password is right.
        logIn(login, "2" + mobile.substring(1), PASSWORD);
        assertEquals(login.getString(R.string.register_error_phoneNumber), toast());
        logIn(login, mobile, "not-" + PASSWORD);
        // After the refused login no token is kept, so the user is still signed out.
        awaitToast("密码错误");
        assertFalse(AuthManager.getInstance().isAuthenticated());

        logIn(login, mobile, PASSWORD);
        next(MainActivity.class);
        User user = UserManager.getInstance().loadLocalUserInfo();
        // The saved user's id equals the token's user id, and its name is the mobile number. This
        // shows the user was fetched and stored by the time the main screen opened.
        assertEquals(AuthManager.getInstance().getAccessToken().getUserId(), user.Id);
        assertEquals(mobile, user.name);
        assertTrue(login.isFinishing());
    }

    @Test
    public void thePasswordIsNotKeptOnThePhoneOnlyTheNumber() throws Exception {
        String mobile = signIn();
        AuthManager.getInstance().logout();
        LoginActivity login = startFromSplash(LoginActivity.class);
        logIn(login, mobile, "not-" + PASSWORD);
        awaitToast("密码错误");
        // The password key stays empty after a refused login and again after an accepted one.
        assertEquals("", SPUtils.getString("sp_key_userPassword"));
        logIn(login, mobile, PASSWORD);
        next(MainActivity.class);
        assertEquals("", SPUtils.getString("sp_key_userPassword"));

        AuthManager.getInstance().logout();
        LoginActivity again = startFromSplash(LoginActivity.class);
        // A fresh login screen fills in the last number but leaves the password field empty.
        assertEquals(mobile, text(again, R.id.login_userName));
        assertEquals("", text(again, R.id.login_userPassword));
    }

    @Test
    public void backTwiceWithinThreeSecondsLeavesWhenOpenedFromTheSplash() throws Exception {
        LoginActivity login = startFromSplash(LoginActivity.class);
        login.onBackPressed();
        // The first Back only toasts. After 3000 ms that window has passed, so the second Back
        // toasts again instead of leaving. Only the third Back, coming right after, finishes the
        // screen and marks the app as not running.
        assertEquals(login.getString(R.string.quitApplication), toast());
        idleFor(3000);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertFalse(App.isAppRunning);
    }
}

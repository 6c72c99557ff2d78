/*
 * Tests the main screen reached through the splash, both as a visitor and as a signed-in user. The
 * upload test seeds the app database with rows saved offline and starts the screen twice: once
 * with no network and once on Wi-Fi. It then polls the database with await until the server's
 * replies have removed the rows the server accepted. The stale-token test writes a token straight
 * into AuthManager, so both the user fetch and a later profile save fail with the same toast.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.android.pc.ioc.db.sqlite.Selector;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.db.ExerciseValueTable;
import com.sytenia.bonedict.patient.db.SportsAmountTable;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.fragment.ExerciseFragmentTest;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;

/** The main screen: its tabs, Back, the upload of what was saved offline, a session the server forgot. */
public class MainActivityTest extends AccountTestCase {

    @Test
    public void visitorGetsTheMainScreenWhoseButtonsSwitchTheFiveTabsAndBackTwiceLeaves() throws Exception {
        LoginActivity login = startFromSplash(LoginActivity.class);
        click(login, R.id.login_visitorLogin);
        MainActivity main = next(MainActivity.class);
        assertFalse(AuthManager.getInstance().isAuthenticated());
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        // The screen opens on the third tab, index 2. The five bottom buttons map in order to
        // pages 0 to 4.
        assertEquals(2, pager.getCurrentItem());
        int[] buttons = {R.id.bottom_encyclopedia, R.id.bottom_calendar, R.id.bottom_exercise,
                R.id.bottom_conversations, R.id.bottom_settings};
        for (int page = 0; page < buttons.length; page++) {
            click(main, buttons[page]);
            assertEquals(page, pager.getCurrentItem());
        }

        // Back twice in a row: the first press only toasts, the second finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.quitApplication), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onWifiTheRowsSavedOfflineAreUploadedAndRemovedOnceTheServerTookThem() throws Exception {
        signIn();
        final String userId = AuthManager.getInstance().getAccessToken().getUserId();
        // One step-count row for this user, holding a single JSON sample stamped with the current
        // time. The later findById by user id shows the row is keyed by the user.
        App.appDbUtils.save(new SportsAmountTable(userId,
                "[{\"timestamp\":\"" + System.currentTimeMillis() + "\",\"amount\":12,\"steps\":30}]"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Two exercise rows dated today. Only the known action is expected to be accepted and
        // removed; the unknown action must stay behind.
        App.appDbUtils.save(new ExerciseValueTable(userId, "", "1", "A1011", today, 120, 90, 8));
        App.appDbUtils.save(new ExerciseValueTable(userId, "", "1", "no-such-action", today, 1, 1, 8));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, starting the screen must leave both exercise rows in place.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = startFromSplash(MainActivity.class);
        ExerciseFragmentTest.awaitActions(offline, 6); // the tab's replies are in before the screen goes
        assertEquals(2, exerciseRows().size());
        // Finished here so that the next start is a new screen that sees the Wi-Fi state.
        offline.finish();

        // A connected Wi-Fi network lets the next start upload the saved rows.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        startFromSplash(MainActivity.class);
        // The upload runs asynchronously, so the table is polled until exactly one row is left.
        // That row must be the unknown action.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return exerciseRows().size() == 1;
            }
        });
        assertEquals("no-such-action", exerciseRows().get(0).actionId);
        // The step-count row is also deleted once the server has taken it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return App.appDbUtils.findById(SportsAmountTable.class, userId) == null;
            }
        });
    }

    /** A stored token the server no longer knows: the user fetch fails, and the app goes on without a user. */
    @Test
    public void aFailedUserFetchToastsAndTheMainScreenStillStarts() throws Exception {
        AccessToken stale = new AccessToken();
        stale.userId = "1";
        stale.token = "forgotten";
        AuthManager.getInstance().updateAccessToken(stale);
        // The fetch with the stale token toasts and stores no user. This is checked before the
        // main screen starts.
        AuthManager.getInstance().fetchUserInfo();
        awaitToast("登录无效");
        assertNull(UserManager.getInstance().loadLocalUserInfo());

        MainActivity main = startFromSplash(MainActivity.class);
        click(main, R.id.bottom_settings);
        // With no stored user, the settings tab shows an empty name.
        assertEquals("", text(main, R.id.setting_tv_userName));
        click(main, R.id.setting_rl_userInfo);
        UserInfoActivity profile = next(UserInfoActivity.class);
        // Cleared so that the awaited toast can only come from the save, not from the earlier
        // fetch.
        ShadowToast.reset();
        click(profile, R.id.userInfo_save);
        awaitToast("登录无效");
    }

    /**
     * Returns every exercise row in the app database, whatever user it belongs to.
     */
    private static List<ExerciseValueTable> exerciseRows() {
        return App.appDbUtils.findAll(Selector.from(ExerciseValueTable.class));
    }
}

/*
 * Checks the settings tab with and without a signed-in account. The first test signs in, opens the
 * main screen from the splash, switches to the settings tab and compares the header with the
 * locally stored user. It then clicks each entry and checks which activity it starts. The second
 * test logs out while the profile screen is open and checks that the default texts return. It then
 * checks that a login-gated entry first leads to login and afterwards to its own screen.
 */
package com.sytenia.bonedict.patient.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.AccountTestCase;
import com.sytenia.bonedict.patient.activity.CommonSettingActivity;
import com.sytenia.bonedict.patient.activity.DoctorListActivity;
import com.sytenia.bonedict.patient.activity.LoginActivity;
import com.sytenia.bonedict.patient.activity.MainActivity;
import com.sytenia.bonedict.patient.activity.MyDeviceActivity;
import com.sytenia.bonedict.patient.activity.MyFavoritesActivity;
import com.sytenia.bonedict.patient.activity.MyPlansActivity;
import com.sytenia.bonedict.patient.activity.UserInfoActivity;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;

/** The "me" tab: the signed-in user and its entries; after logging out the defaults, and login-gated entries. */
public class SettingsFragmentTest extends AccountTestCase {

    @Test
    public void signedInShowsTheUserAndItsEntriesOpenTheirScreens() throws Exception {
        // The header texts are read back from UserManager's local copy, so the account must be
        // signed in before the main screen is started.
        signIn();
        MainActivity main = startFromSplash(MainActivity.class);
        click(main, R.id.bottom_settings);
        User user = UserManager.getInstance().loadLocalUserInfo();
        assertEquals(user.name, text(main, R.id.setting_tv_userName));
        assertEquals(user.Id, text(main, R.id.setting_tv_account));

        // entries and screens are paired by index, so their order and length must match. If
        // screens is shorter the loop throws; if it is longer the extra screens are never checked.
        int[] entries = {R.id.setting_rl_userInfo, R.id.setting_ll_myDoctors, R.id.setting_ll_myPlans,
                R.id.setting_ll_myDevices, R.id.setting_ll_myFavorites, R.id.setting_ll_common};
        Class<?>[] screens = {UserInfoActivity.class, DoctorListActivity.class, MyPlansActivity.class,
                MyDeviceActivity.class, MyFavoritesActivity.class, CommonSettingActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            // Only the class name of the component that started() returns is compared, so each
            // click is judged by the activity it launched.
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void afterLogoutTheDefaultsShowAndAGatedEntryOpensItsScreenAfterLogin() throws Exception {
        // The mobile that signIn returns is kept, so that the same account can log in again after
        // the logout.
        String mobile = signIn();
        MainActivity main = startFromSplash(MainActivity.class);
        click(main, R.id.bottom_settings);
        click(main, R.id.setting_rl_userInfo);
        assertEquals(UserInfoActivity.class.getName(), started().getComponent().getClassName());
        AuthManager.getInstance().logout(); // what the profile's "log out" does before it closes
        // reshow runs between the logout and the text checks, so the header is read after the
        // logged-out state is in place.
        reshow(main);
        assertEquals(main.getString(R.string.userName_setting_default), text(main, R.id.setting_tv_userName));
        assertEquals(main.getString(R.string.userNumber_setting_default), text(main, R.id.setting_tv_account));

        click(main, R.id.setting_ll_myFavorites);
        // While logged out, the favourites entry must lead to LoginActivity first. After logIn
        // with the same mobile and PASSWORD, the next started screen must be MyFavoritesActivity,
        // not the main screen.
        LoginActivity login = next(LoginActivity.class);
        logIn(login, mobile, PASSWORD);
        assertEquals(MyFavoritesActivity.class.getName(), started().getComponent().getClassName());
    }
}

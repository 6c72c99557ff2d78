/*
 * Drives the screens reached from the main screen's me tab against the running server: editing and
 * saving the profile, logging out, changing the password, the common settings with version and
 * sharing, and sending feedback with pictures. Each test signs in, and openFromMeTab starts the
 * main screen, keeps it in mMain and opens the chosen entry. Pictures are created through
 * MediaStore and the content resolver. Camera and album results are fed back through Robolectric's
 * activity shadow. Server-side effects are read back through the managers or the server helper,
 * and assertServed checks over HTTP that uploaded picture ids can be fetched.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.hlistview.HListView;
import com.sytenia.bonedict.patient.custom.wheel.WheelView;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.UserResult;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/** The screens behind the "me" tab: profile and log out, common settings, change password, feedback. */
public class SettingsScreensTest extends AccountTestCase {

    /**
     * Set only by openFromMeTab; the profile test reads the main screen's labels through it after
     * the profile screen has closed.
     */
    private MainActivity mMain;

    @Test
    public void profileEditsAreUploadedSavedAndShownThenLogoutClearsTheSession() throws Exception {
        signIn();
        UserInfoActivity info = openFromMeTab(R.id.setting_rl_userInfo, UserInfoActivity.class);
        click(info, R.id.userInfo_name);
        // Tapping the name field opens a text dialog, so the latest dialog is that editor.
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.dialog_et_content)).setText("张三");
        editor.findViewById(R.id.dialog_confirm).performClick();
        // The wheels take item indices, not values: the assertions below show that index 29 gives
        // age 30, 120 gives height 170 and 55 gives weight 65.
        pickOnWheel(info, R.id.userInfo_age, 29);
        pickOnWheel(info, R.id.userInfo_height, 120);
        pickOnWheel(info, R.id.userInfo_weight, 55);
        // Female is stored as sex 2, as the server check below shows.
        click(info, R.id.userInfo_female);
        assertEquals("30岁", text(info, R.id.userInfo_age));
        // the camera's picture is shown, then the album's replaces it and is the one uploaded
        fetchPhoto(info, R.id.take_photo_layout);
        // camera reads the next activity started for result, so it must follow the take-photo
        // choice directly.
        camera(info);
        fetchPhoto(info, R.id.fetch_from_ablum_layout);
        // The album choice starts a content picker, which the test answers itself with a new
        // MediaStore picture's address.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = newPicture("album");
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        click(info, R.id.userInfo_save);
        // Saving uploads the picture and the fields before the screen closes, so the test polls
        // until it is finishing instead of checking at once.
        awaitFinishing(info);

        User saved = UserManager.getInstance().loadLocalUserInfo();
        Reply<ServiceResult> reply = new Reply<ServiceResult>();
        // Fetched by id from the server, so the check covers the upload and not only the local
        // copy.
        UserManager.getInstance().fetchUserInfo(saved.Id, reply.asHttpCallBack());
        User onServer = ((UserResult) reply.await()).result_data.get(0);
        assertEquals("张三|30|170|65|2", onServer.name + "|" + onServer.age + "|" + onServer.height + "|"
                + onServer.weight + "|" + onServer.sex);
        // The avatar id kept locally must match the server's, and the server must serve it.
        assertEquals(saved.avatars, onServer.avatars);
        assertServed(onServer.avatars);
        // The main screen is shown again, so its header reflects the saved user before its labels
        // are checked.
        reshow(mMain);
        assertEquals("张三", text(mMain, R.id.setting_tv_userName));
        assertEquals(saved.Id, text(mMain, R.id.setting_tv_account));

        click(mMain, R.id.setting_rl_userInfo);
        info = next(UserInfoActivity.class);
        assertEquals("170cm", text(info, R.id.userInfo_height));
        assertEquals(R.id.userInfo_female, ((RadioGroup) info.findViewById(R.id.userInfo_gender)).getCheckedRadioButtonId());
        // Logging out needs the confirm dialog; afterwards both the session and the locally kept
        // user are gone.
        click(info, R.id.userInfo_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(info.isFinishing());
        assertFalse(AuthManager.getInstance().isAuthenticated());
        assertNull(UserManager.getInstance().loadLocalUserInfo());
    }

    @Test
    public void aCancelledCameraLeavesTheAvatarAsItWasOnSave() throws Exception {
        signIn();
        String avatar = UserManager.getInstance().loadLocalUserInfo().avatars;
        UserInfoActivity info = openFromMeTab(R.id.setting_rl_userInfo, UserInfoActivity.class);
        fetchPhoto(info, R.id.take_photo_layout);
        // A cancelled capture comes back with no data; the avatar saved afterwards must equal the
        // one loaded at sign-in.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(info, R.id.userInfo_save);
        awaitFinishing(info);
        assertEquals(avatar, UserManager.getInstance().loadLocalUserInfo().avatars);
    }

    @Test
    public void changePasswordRefusesEmptyMismatchedAndWrongOldThenTakesTheNewOne() throws Exception {
        String mobile = signIn();
        CommonSettingActivity common = openFromMeTab(R.id.setting_ll_common, CommonSettingActivity.class);
        click(common, R.id.setting_ll_reset_password);
        ChangePasswordActivity screen = next(ChangePasswordActivity.class);
        // A single space counts as an empty old password, so the empty-field prompt appears before
        // any mismatch check.
        changePassword(screen, " ", "newpass1", "newpass1");
        assertEquals(screen.getString(R.string.prompt_password_has_empty), toast());
        changePassword(screen, PASSWORD, "newpass1", "newpass2");
        assertEquals(screen.getString(R.string.prompt_password_different), toast());
        // A wrong old password passes the local checks and is refused by the server, so the screen
        // stays open.
        changePassword(screen, "wrong-one", "newpass1", "newpass1");
        awaitToast("原密码错误");
        assertFalse(screen.isFinishing());
        changePassword(screen, PASSWORD, "newpass1", "newpass1");
        awaitToast("密码修改成功");
        assertTrue(screen.isFinishing());

        // Signing in again with the new password shows that the server stored it.
        Reply<ServiceResult> login = new Reply<ServiceResult>();
        AuthManager.getInstance().authWithUsernamePassword(mobile, "newpass1", login.asHttpCallBack());
        login.await();
    }

    /** The version, the function intro, and a share to a platform that MainActivity registered. */
    @Test
    public void commonSettingsShowTheVersionOpenTheIntroAndShare() throws Exception {
        signIn();
        CommonSettingActivity common = openFromMeTab(R.id.setting_ll_common, CommonSettingActivity.class);
        assertEquals("V1.3.0", text(common, R.id.setting_versionName));
        click(common, R.id.setting_ll_intro);
        next(FunctionIntroActivity.class);

        UMSocialService shares = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Counting first makes the check independent of shares posted earlier in the run; the new
        // share sits at index before.
        int before = shares.getPostedShares().size();
        click(common, R.id.setting_ll_recommend);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ((GridView) window.getContentView().findViewById(R.id.share_gridview)).performItemClick(null, 0, 0);
        assertFalse(window.isShowing());
        assertEquals(before + 1, shares.getPostedShares().size());
        UMSocialService.PostedShare share = shares.getPostedShares().get(before);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals(common.getString(R.string.share_title), share.title);
        assertEquals("http://upload.app-share.example/SD", share.targetUrl);
    }

    @Test
    public void theVersionIsShownWholeWhateverItsLength() {
        // Edits the package info that Robolectric reports, so each newly built screen reads the
        // new version name.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // A longer name such as 1.3.10 and a shorter 1.4 must both appear whole after the V
        // prefix.
        for (String name : new String[] {"1.3.10", "1.4"}) {
            info.versionName = name;
            CommonSettingActivity common = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
            assertEquals("V" + name, text(common, R.id.setting_versionName));
        }
    }

    @Test
    public void feedbackWithEightPicturesFromAlbumAndCameraIsUploadedAndStored() throws Exception {
        String mobile = signIn();
        CommonSettingActivity common = openFromMeTab(R.id.setting_ll_common, CommonSettingActivity.class);
        click(common, R.id.setting_ll_feedback);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        click(feedback, R.id.save);
        assertEquals(feedback.getString(R.string.setting_feedback_content_null), toast());
        // With storage removed, the camera choice is refused with a toast; the album intent read
        // below relies on no capture having been started here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        addPicture(feedback, R.id.take_photo_layout);
        assertEquals(feedback.getString(R.string.sdcard_unavailable), toast());

        // 7 pictures from the in-app album, which lists what MediaStore holds, and 1 from the camera
        for (int i = 0; i < 7; i++) {
            newPicture("album" + i);
        }
        addPicture(feedback, R.id.fetch_from_ablum_layout);
        Intent albumIntent = shadowOf(feedback).getNextStartedActivityForResult().intent;
        // The album is built by hand from the started intent, and its result code is passed to the
        // feedback screen by hand with no data.
        FeedbackAlbum album = Robolectric.buildActivity(FeedbackAlbum.class, albumIntent).setup().get();
        for (int i = 0; i < 7; i++) {
            ((GridView) album.findViewById(R.id.myGrid)).performItemClick(null, i, i);
        }
        // Confirming sets the result code that is forwarded below.
        click(album, R.id.ok_button);
        shadowOf(feedback).receiveResult(albumIntent, shadowOf(album).getResultCode(), null);
        // Storage is mounted again, so the camera choice is accepted this time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addPicture(feedback, R.id.take_photo_layout);
        camera(feedback);
        // Eight pictures plus the trailing add cell make nine children.
        assertEquals(8 + 1, ((HListView) feedback.findViewById(R.id.listview)).getChildCount());

        type(feedback, R.id.edittext, "锻炼页的字太小");
        ((CheckBox) feedback.findViewById(R.id.check)).setChecked(true);
        click(feedback, R.id.save);
        awaitFinishing(feedback);
        next(FeedbackResultActivity.class);
        List<Map<String, Object>> stored = server().feedback(mobile);
        assertEquals(1, stored.size());
        assertEquals("锻炼页的字太小", stored.get(0).get("detail"));
        // The stored row carries a status of 1 alongside the typed text.
        assertEquals("1", stored.get(0).get("status"));
        // lstPic holds the picture ids joined by commas: one per picture, eight in all, each of
        // which must be served.
        String[] gids = ((String) stored.get(0).get("lstPic")).split(",");
        assertEquals(8, gids.length);
        for (String gid : gids) {
            assertServed(gid);
        }
    }

    /** Started by nothing in the app: it opens with its layout. */
    @Test
    public void relativesInfoOpensWithItsLayout() {
        // Built directly because no screen in the app starts it; its weight field opens empty.
        RelativesInfoActivity relatives = Robolectric.buildActivity(RelativesInfoActivity.class).setup().get();
        assertNotNull(relatives.findViewById(R.id.relatives_save));
        assertEquals("", text(relatives, R.id.relatives_weight));
    }

    // ---- helpers ----

    /** The main screen (from the splash), its "me" tab, then one of its entries. */
    private <T extends Activity> T openFromMeTab(int entry, Class<T> expected) {
        // Kept in mMain so a test can go back to the main screen after the entry closes.
        mMain = startFromSplash(MainActivity.class);
        click(mMain, R.id.bottom_settings);
        click(mMain, entry);
        return next(expected);
    }

    /**
     * item is a wheel index, applied through the dialog's confirm button; the value shown depends
     * on the wheel's range.
     */
    private static void pickOnWheel(Activity activity, int field, int item) {
        click(activity, field);
        Dialog selector = ShadowDialog.getLatestDialog();
        ((WheelView) selector.findViewById(R.id.dialog_wheel)).setCurrentItem(item);
        selector.findViewById(R.id.dialog_confirm).performClick();
    }

    /**
     * Tapping the avatar opens the photo dialog; choice is its take-photo or album row, which
     * starts the matching activity for result.
     */
    private static void fetchPhoto(Activity activity, int choice) {
        click(activity, R.id.userInfo_avatars);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** Taps the feedback strip's "add" cell (the last) and a choice of the photo dialog. */
    private static void addPicture(FeedbackActivity feedback, int choice) {
        HListView list = (HListView) feedback.findViewById(R.id.listview);
        // The add cell is always last, so its position is the child count minus one.
        list.performItemClick(null, list.getChildCount() - 1, 0);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** Plays the camera: a picture at the address the app gave (EXTRA_OUTPUT), then RESULT_OK. */
    private static void camera(Activity activity) throws IOException {
        // Fails unless the next activity started for result is an image capture.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture is written where the app asked the camera to save it, so the app finds it as
        // it would after a real capture.
        writePicture((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * Fills the three fields in order, then submits.
     */
    private static void changePassword(ChangePasswordActivity screen, String old, String now, String again) {
        type(screen, R.id.pass_old, old);
        type(screen, R.id.pass_new, now);
        type(screen, R.id.pass_new_again, again);
        click(screen, R.id.pass_commit);
    }

    /** Writes a small picture where the address leads, as the camera does with EXTRA_OUTPUT. */
    private static Uri writePicture(Uri uri) throws IOException {
        // A 64 by 48 solid blue image, compressed as PNG, for which the quality value is ignored.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closing the stream flushes the bytes, so the app reads the whole picture.
        out.close();
        return uri;
    }

    /** A new picture on the phone: a MediaStore entry and its bytes. */
    private static Uri newPicture(String name) throws IOException {
        ContentValues values = new ContentValues();
        // Only the display name is set; the resolver returns the new entry's address, which
        // writePicture then fills.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".png");
        return writePicture(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    private static void awaitFinishing(final Activity activity) throws Exception {
        // Polls through the base class's await until the activity is finishing.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** The stand-in serves the uploaded picture. */
    private static void assertServed(String gid) throws Exception {
        // Asks the server's picture endpoint for this gid over HTTP; status 200 means it serves
        // the upload.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                server().url() + "/SDpic/common/picSelect?gid=" + gid).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}

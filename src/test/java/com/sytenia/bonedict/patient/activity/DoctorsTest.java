/*
 * Robolectric tests that sign in, then drive the "my doctors", add-doctor, search, scan and
 * doctor-details screens against the test server. Applications go through DoctorManager, and each
 * one stays on the server for the rest of its test. Screens are opened through the app's
 * login-gated start and taken with next. Every check polls with await until a list count, a view's
 * visibility, a dialog's text or a doctor's received chat messages match. signIn must run before
 * apply, open or doctorClient, which use the signed-in account.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;

import stubs.device.CameraStandIn;

/** My doctors, adding a doctor by its id or its QR code, and the two screens nothing starts. */
public class DoctorsTest extends AccountTestCase {

    @Test
    public void myDoctorsShowEachDoctorOnceAndAPendingApplicationIsCancelled() throws Exception {
        signIn();
        apply("80001");
        // After this sleep the application to 80001 counts as accepted, so the list shows it as a
        // doctor and not as pending.
        Thread.sleep(ACCEPT_DELAY_MILLIS); // the doctor accepts
        DoctorListActivity list = open(DoctorListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.myDoctor_listView);
        // The count excludes the list's header views and is the title row plus one doctor row.
        awaitRows(rows, 2);
        // Waiting on a request sent after the list's load means a duplicate load, if one were
        // started, would already have answered, so the count checked next would show it.
        Reply<ServiceResult> later = new Reply<ServiceResult>(); // a second load would be back before it
        DoctorManager.getInstance().searchDoctor("80001", later.asHttpCallBack());
        later.await();
        awaitRows(rows, 2);
        reshow(list); // back from another screen: a load starts
        // Position 1 is the first row after the header, so this taps the title row while the
        // reload is still in flight.
        rows.performItemClick(null, 1, 1); // the title row, tapped before the reply
        reshow(list); // and once more before either reply
        later = new Reply<ServiceResult>(); // both loads are back before it
        DoctorManager.getInstance().requestDoctorList(later.asHttpCallBack());
        later.await();
        // After two overlapping reloads and a tap, the count must still be 2, so the doctor is not
        // listed twice.
        awaitRows(rows, 2);

        // The reshow and checks below must finish within ACCEPT_DELAY_MILLIS, or 80002 is accepted
        // and the pending rows vanish.
        apply("80002"); // pending for ACCEPT_DELAY_MILLIS
        reshow(list);
        // The four rows are the title, 王建国, the "applying" title and the pending 80002 row.
        ListAdapter adapter = awaitRows(rows, 4);
        assertEquals("王建国", text(adapter.getView(1, null, rows), R.id.item_doctor_name));
        // An accepted doctor's row hides its apply/cancel button, while the pending row at index 3
        // shows it.
        assertEquals(View.GONE, adapter.getView(1, null, rows).findViewById(R.id.item_doctor_apply).getVisibility());
        assertEquals(list.getString(R.string.applying), text(adapter.getView(2, null, rows), R.id.item_text_name));
        View cancel = adapter.getView(3, null, rows).findViewById(R.id.item_doctor_apply);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        awaitToast(list.getString(R.string.message_success_cancelApply));
        // Cancelling removes the pending title and row, leaving two rows.
        awaitRows(rows, 2);
    }

    @Test
    public void aFoundDoctorIsAppliedToAndToldAndAnUnknownIdOrARepeatSaysSo() throws Exception {
        signIn();
        // The doctor's client is opened before applying, so the push sent on applying reaches its
        // list.
        List<AVIMTypedMessage> toDoctor = doctorClient("80003", null);
        click(open(AddDoctorActivity.class), R.id.addDoctor_search);
        searchDoctorActivity search = next(searchDoctorActivity.class);
        View found = awaitVisible(search(search, "80003"));
        assertEquals("张伟", text(found, R.id.search_doctor_name));
        search(search, "99999");
        awaitOverlay("未找到该医生");
        // A failed search hides the result kept from the earlier search of 80003.
        assertEquals(View.GONE, found.getVisibility());
        awaitVisible(search(search, "80003"));
        // The empty search is made right after 80003 is found again, so the add button below still
        // applies to 80003.
        search(search, ""); // refused: the doctor shown keeps the id it was found by
        awaitToast(search.getString(R.string.prompt_search_empty_doctorId));
        click(search, R.id.search_doctor_add);
        DoctorDetailsActivity details = next(DoctorDetailsActivity.class);
        assertEquals("张伟", text(details.getWindow().getDecorView(), R.id.doctor_name));
        type(details, R.id.leaveMessage_content, "上周做的手术");
        click(details, R.id.leaveMessage_submit);
        awaitToast(details.getString(R.string.message_success_apply));
        // Exactly one message is awaited; a second push would make the size 2, and this wait would
        // not pass.
        awaitSize(toDoctor, 1);
        assertEquals(details.getString(R.string.message_push_addDoctor), ((AVIMTextMessage) toDoctor.get(0)).getText());

        click(open(AddDoctorActivity.class), R.id.addDoctor_search);
        search = next(searchDoctorActivity.class);
        awaitVisible(search(search, "80003")).performClick();
        details = next(DoctorDetailsActivity.class);
        // A second visit after applying leaves the submit button unclickable.
        assertFalse(details.findViewById(R.id.leaveMessage_submit).isClickable());
    }

    @Test
    @Config(shadows = CameraStandIn.class)
    public void aDoctorsQrCodeOpensTheSearchWithItsIdAndABarcodeClosesTheScanner() throws Exception {
        signIn();
        // The title bar's right icon opens a popup whose second entry starts the scanner.
        click(open(DoctorListActivity.class), R.id.title_iv_right);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_ll_second).performClick();
        // A QR code carrying a doctor id leads to the search screen with that doctor already
        // shown.
        scan(next(ScanDoctorActivity.class), true, "80001");
        searchDoctorActivity search = next(searchDoctorActivity.class);
        assertEquals("王建国", text(awaitVisible(search.findViewById(R.id.search_doctorInfo)), R.id.search_doctor_name));

        click(open(AddDoctorActivity.class), R.id.addDoctor_scan);
        ScanDoctorActivity scanner = next(ScanDoctorActivity.class);
        // A barcode instead of a QR code closes the scanner with RESULT_CANCELED and starts no
        // other screen.
        scan(scanner, false, "6901234567892");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void doctorSettingsAndTheOriginalProfileOpenWithTheirLayouts() {
        // These two screens are built directly, without the login-gated start used by open.
        DoctorSettingActivity settings = Robolectric.buildActivity(DoctorSettingActivity.class).setup().get();
        assertEquals(settings.getString(R.string.setting_doctor), text(settings, R.id.title_tv_text));
        click(settings, R.id.setting_myDoctor);
        assertEquals(DoctorListActivity.class.getName(), started().getComponent().getClassName());
        DoctorDetailsOriginalActivity profile = Robolectric.buildActivity(DoctorDetailsOriginalActivity.class).setup().get();
        assertEquals(profile.getString(R.string.title_doctor_information), text(profile, R.id.title_tv_text));
    }

    /** Opens a login-gated screen as the "me" and conversations tabs do. */
    public <T extends Activity> T open(Class<T> screen) {
        // The screen's class goes through App.startWithLogin, and next then takes the activity
        // that start produced.
        App.startWithLogin(RuntimeEnvironment.getApplication(), screen);
        return next(screen);
    }

    public static void apply(String gdId) throws Exception {
        Reply<ServiceResult> reply = new Reply<ServiceResult>();
        // Blocks until the server answers, so a caller's next step sees the application already
        // stored.
        DoctorManager.getInstance().requestCheckIn(gdId, "1", "", reply.asHttpCallBack());
        reply.await();
    }

    /** The doctor's chat client, open: what it receives, and the conversations it was reached in. */
    public static List<AVIMTypedMessage> doctorClient(String gdId, final List<AVIMConversation> conversations) {
        // Messages are appended from the client's handler and read by callers through awaitSize.
        final List<AVIMTypedMessage> received = new ArrayList<AVIMTypedMessage>();
        AVIMClient client = AVIMClient.getInstance(gdId);
        // The handler is set before open, so a message arriving as soon as the client connects is
        // still recorded.
        client.setMessageHandler(new AVIMTypedMessageHandler() {
            @Override
            public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
                received.add(message);
                // Callers that do not need the conversations pass null.
                if (conversations != null) {
                    conversations.add(conversation);
                }
            }
        });
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
            }
        });
        return received;
    }

    public static void awaitSize(final List<?> list, final int size) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only an exact size matches; a list that grows past it never satisfies the wait.
                return list.size() == size;
            }
        });
    }

    public static String text(View view, int id) {
        // The id must name a TextView under the view; otherwise the cast or the call on a null
        // view throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Searches the id and gives the result that shows. */
    private static View search(Activity search, String id) throws Exception {
        type(search, R.id.search_doctor_et_searchContent, id);
        click(search, R.id.search_doctor_bt_search);
        // The result view is returned whether or not it is visible; callers wait on it with
        // awaitVisible or check its visibility.
        return search.findViewById(R.id.search_doctorInfo);
    }

    private static View awaitVisible(final View view) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
        return view;
    }

    private static ListAdapter awaitRows(final ListView rows, final int count) throws Exception {
        // Idling first lets a reply already queued be applied, so a count left over from before
        // cannot pass the check at once.
        idleFor(100);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list carries header views, so rows are counted on the wrapped adapter, which
                // leaves the headers out.
                return rows.getAdapter() != null
                        && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == count;
            }
        });
        return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
    }

    /** The app's loading overlay shows the message. */
    private static void awaitOverlay(final String message) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both the latest dialog's showing state and its loading-text view must match, so
                // an earlier overlay with other text is not taken.
                return ShadowDialog.getLatestDialog().isShowing() && message.equals(
                        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.waitloadingtextview));
            }
        });
    }

    /** Holds the code in front of the camera and lets its frames run until the scanner closed. */
    private static void scan(Activity scanner, boolean qr, String code) throws Exception {
        if (qr) {
            CameraStandIn.showQrCode(code);
        } else {
            CameraStandIn.showBarcode(code);
        }
        CameraStandIn.showPreviewSurfaces(scanner);
        // Frames run for at most 300 rounds of 50 ms idling plus 10 ms of real time, and stop
        // early once the scanner finishes; callers check the outcome themselves.
        for (int i = 0; i < 300 && !scanner.isFinishing(); i++) {
            idleFor(50);
            Thread.sleep(10);
        }
    }
}

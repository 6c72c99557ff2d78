/*
 * Screen-flow helpers for the account and main-screen tests. Every activity built here is kept in
 * mScreens. next uses that list to destroy screens that finished before it builds the activity the
 * app asked for last, and reshow uses it to bring an earlier screen back. started waits through
 * the inherited await until an activity start is recorded. The text, type and click helpers act on
 * views by id. connectSensor installs a SensorStandIn and runs BluetoothService with that sensor's
 * address.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.utils.SPUtils;

import stubs.device.SensorStandIn;

/** Helpers of the account and main-screen tests: start as the launcher does, follow the screens, type, click. */
public abstract class AccountTestCase extends AppTestCase {

    /**
     * Holds controllers rather than activities, because pausing, stopping, destroying and resuming
     * must go through them. Entries are in the order the screens were built.
     */
    private final List<ActivityController<? extends Activity>> mScreens =
            new ArrayList<ActivityController<? extends Activity>>();

    /** A later start (the guide was seen): the splash, 2.5 s, then the screen it opens. */
    protected <T extends Activity> T startFromSplash(Class<T> expected) {
        // The boot flag is written to the common preferences, and SPUtils is left pointing at that
        // file for the rest of the test.
        SPUtils.setSp("sp_name_common");
        SPUtils.save("sp_key_boot_first_no", true);
        mScreens.add(Robolectric.buildActivity(launchActivity.class).setup());
        // The splash's delay runs on the main looper's clock, so the clock is advanced by 2.5 s
        // instead of sleeping.
        idleFor(2500);
        return next(expected);
    }

    /** Starts the activity the app asked for last, as Android would: screens that finished are destroyed first. */
    protected <T extends Activity> T next(Class<T> expected) {
        for (ActivityController<? extends Activity> screen : mScreens) {
            // Only screens that finished and are still alive are torn down, so a screen is never
            // destroyed twice when next runs again.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // started consumes the recorded intent, so each call to next needs a new start.
        Intent intent = started();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The recorded intent is passed on, so the new activity sees the extras the app put in it.
        ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /** The screen comes to the front again (the one above it closed). */
    protected void reshow(Activity activity) {
        for (ActivityController<? extends Activity> screen : mScreens) {
            if (screen.get() == activity) {
                // Pausing and then resuming replays the callbacks a screen gets when it returns to
                // the front.
                screen.pause().resume();
            }
        }
    }

    /** The intent of the activity the app started last (waits for replies that start one). */
    protected static Intent started() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // peek leaves the intent recorded, so the getNextStartedActivity below still
                    // receives it.
                    return app.peekNextStartedActivity() != null;
                }
            });
        } catch (Exception e) {
            throw new AssertionError("no activity was started", e);
        }
        // This call removes the intent from the recorded starts.
        Intent intent = app.getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast counts. A matching toast followed by another one does not
                // end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setText only changes the text and notifies text watchers. It sends no key or editor action.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the click handler posted, such as dialogs or activity
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sensor within reach, and the app's BluetoothService run as Android would: started with its address, bound. */
    protected static SensorStandIn connectSensor() {
        Application app = RuntimeEnvironment.getApplication();
        SensorStandIn sensor = SensorStandIn.install(app, "Neo-Gait 01", "C4:BE:84:01:02:03");
        // The start intent carries the sensor's address under the "deviceAddress" extra.
        Intent start = new Intent(app, BluetoothService.class).putExtra("deviceAddress", sensor.device().getAddress());
        // Passes flags 0 and start id 1, as the first start from Android would.
        BluetoothService service = Robolectric.buildService(BluetoothService.class, start).create().startCommand(0, 1).get();
        // Registers the running service's binder, so every bindService for BluetoothService in the
        // app receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(start));
        return sensor;
    }

    protected static void logIn(Activity login, String mobile, String password) {
        type(login, R.id.login_userName, mobile);
        type(login, R.id.login_userPassword, password);
        click(login, R.id.login_login);
    }
}

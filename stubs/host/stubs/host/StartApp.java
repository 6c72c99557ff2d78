/*
 * The host's part of starting the app, standing in for the phone: Android's launcher and activity manager
 * (Robolectric is the host here), the window in front, the camera and album apps, and the user's hands. It starts
 * the stand-in server on 127.0.0.1, points the app at it through the bonedict.server setting, puts the stand-in
 * sensor in reach (its angles and heights from -Dsensor.angles=170,150,120 and -Dsensor.heights=10,20), puts
 * -Dphone.pictures=N pictures on the phone, hosts the app's BluetoothService and starts the launcher activity of
 * the manifest. The phone is on Wi-Fi with its storage mounted. Screens live as on Android: a new screen pauses and
 * stops the one it covers; one that finishes is paused, stopped and destroyed, its result goes to the screen that
 * asked for it and the one beneath restarts and resumes. A picture of each screen, dialog and popup shown is saved
 * to target/screenshots/, toasts are printed. The user's input comes from start.input, steps separated by ';'
 * (see README): wait:SECONDS, tap:VIEW_ID_NAME[@N], type:VIEW_ID_NAME=TEXT, code:VIEW_ID_NAME=MOBILE, text:TEXT,
 * swipe, back, relaunch, photo, qr:TEXT, barcode:DIGITS, steps:AMOUNT,STEPS, say:DOCTOR_ID=TEXT, network:off|on.
 * Run by README's start command:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.input="tap:bt_start;wait:3"]
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.custom.hlistview.HListView;

import stubs.device.CameraStandIn;
import stubs.device.SensorStandIn;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("server.port", 0),
                Long.getLong("doctor.accept.millis", 10000L), new File("stubs/server/data"));
        System.setProperty("bonedict.server", server.url());
        System.out.println("stand-in server at " + server.url());
        try {
            app = RuntimeEnvironment.getApplication();
            SensorStandIn sensor = SensorStandIn.install(app, "Neo-Gait 01", "C4:BE:84:01:02:03");
            sensor.setAngles(numbers(System.getProperty("sensor.angles", "170,150,130,110,95")));
            sensor.setHeights(numbers(System.getProperty("sensor.heights", "5,15,25,35,45")));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
            for (int i = 0; i < Integer.getInteger("phone.pictures", 0); i++) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".png");
                picture(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            }
            service = Robolectric.buildService(BluetoothService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                    service.onBind(null));
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            app.startActivity(launcher);
            run(0);
            for (String step : System.getProperty("start.input", "wait:4").trim().split("\\s*;\\s*")) {
                System.out.println("input: " + step);
                int saved = shown;
                String arg = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("wait:")) {
                    for (int tenth = 0; tenth < Double.parseDouble(arg) * 10; tenth++) {
                        Thread.sleep(50); // the network and the device answer in real time
                        run(100);
                    }
                } else if (step.startsWith("tap:")) {
                    String[] id = arg.split("@");
                    tap(view(id[0], id.length > 1 ? Integer.parseInt(id[1]) : 1));
                } else if (step.startsWith("type:")) {
                    String[] field = arg.split("=", 2);
                    ((TextView) view(field[0], 1)).setText(field[1]);
                } else if (step.startsWith("code:")) {
                    String[] field = arg.split("=", 2);
                    ((TextView) view(field[0], 1)).setText(server.smsCode(field[1]));
                } else if (step.startsWith("text:")) {
                    tapText(front(), arg);
                } else if (step.equals("swipe")) {
                    swipe(front());
                } else if (step.equals("back")) {
                    View window = front();
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (step.equals("relaunch")) {
                    for (Screen screen : screens) {
                        screen.getActivity().finish();
                    }
                    run(0);
                    app.startActivity(launcher);
                } else if (step.equals("photo")) {
                    answerOutsideRequest();
                } else if (step.startsWith("qr:") || step.startsWith("barcode:")) {
                    if (step.startsWith("qr:")) {
                        CameraStandIn.showQrCode(arg);
                    } else {
                        CameraStandIn.showBarcode(arg);
                    }
                    CameraStandIn.showPreviewSurfaces(top().getActivity());
                } else if (step.startsWith("steps:")) {
                    String[] record = arg.split(",");
                    sensor.addStepRecord(System.currentTimeMillis(), Integer.parseInt(record[0]),
                            Integer.parseInt(record[1]));
                } else if (step.startsWith("say:")) {
                    String[] said = arg.split("=", 2);
                    say(said[0], said[1]);
                } else if (step.startsWith("network:")) {
                    server.setAnswering(arg.equals("on"));
                }
                run(0);
                if (!screens.isEmpty() && shown == saved) {
                    save(top().getActivity());
                }
            }
        } finally {
            server.stop();
        }
    }

    /** A screen shown, with the screen that asked for its result and the request (else null). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }

        Activity getActivity() {
            return controller.get();
        }
    }

    private Application app;
    private final List<Screen> screens = new ArrayList<Screen>();
    /** The windows seen, so that each new dialog or popup is saved once: true for an activity's, else false. */
    private final Map<View, Boolean> known = new IdentityHashMap<View, Boolean>();
    private int shown;
    private int pictures;
    private int toasts;
    private BluetoothService service;
    /** The last request that an app outside this one (camera, album) is to answer. */
    private Activity outsideCaller;
    private Intent outsideRequest;

    /** Lets the app's clock run; starts and finishes what the app asked for, as the activity manager would. */
    private void run(int millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records an activity's startService twice, as the same Intent
            if (intent != last) {
                service.onStartCommand(intent, 0, 1);
            }
            last = intent;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = screens.isEmpty() ? null : top().getActivity();
            ShadowActivity.IntentForResult asked = caller == null ? null
                    : shadowOf(caller).peekNextStartedActivityForResult();
            if (asked != null && asked.requestCode >= 0 && asked.intent.filterEquals(intent)) {
                shadowOf(caller).getNextStartedActivityForResult();
            } else {
                caller = null;
            }
            if (intent.getComponent() == null) {
                System.out.println("outside the app: " + intent);
                if (caller != null) {
                    outsideCaller = caller;
                    outsideRequest = intent;
                }
                continue;
            }
            start(intent, caller);
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.getActivity();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean inFront = i == screens.size() - 1;
            screens.remove(i);
            if (!screen.stopped) {
                screen.controller.pause();
            }
            if (screen.caller != null) {
                shadowOf(screen.caller).receiveResult(screen.request, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (inFront && !screens.isEmpty() && !top().getActivity().isFinishing()) {
                top().controller.restart().resume();
                top().stopped = false;
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
            System.out.println("closed: " + activity.getClass().getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        known.keySet().retainAll(windows); // a dialog shown again is saved again
        for (View window : windows) {
            if (!known.containsKey(window) && window.isShown() && window.getWidth() > 0) {
                known.put(window, false);
                save(window, String.format("%02d-%s-%s", ++shown, screens.isEmpty() ? "home"
                        : top().getActivity().getClass().getSimpleName(),
                        window.getClass().getSimpleName().startsWith("Popup") ? "popup" : "dialog"));
            }
        }
    }

    /** A new screen in front: the one it covers is paused, then stopped once the new one shows. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller) throws Exception {
        Screen covered = screens.isEmpty() || top().stopped ? null : top();
        if (covered != null) {
            covered.controller.pause();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent);
        screens.add(screen);
        known.put(screen.getActivity().getWindow().getDecorView(), true);
        System.out.println("screen: " + type.getSimpleName());
        if (covered != null) {
            covered.controller.stop();
            covered.stopped = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        save(screen.getActivity());
    }

    private Screen top() {
        return screens.get(screens.size() - 1);
    }

    /** The window in front: the last dialog or popup shown over the screen in front, else that screen's. */
    private View front() {
        View screen = top().getActivity().getWindow().getDecorView();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != screen; i--) {
            View window = windows.get(i);
            if (window.isShown() && known.get(window) != Boolean.TRUE) {
                return window;
            }
        }
        return screen;
    }

    /** The n-th shown view of that id in the window in front. */
    private View view(String idName, int n) throws Exception {
        int id = Class.forName(app.getPackageName() + ".R$id").getField(idName).getInt(null);
        List<View> views = new ArrayList<View>();
        collect(front(), view -> view.getId() == id, views);
        if (views.size() < n) {
            throw new IllegalArgumentException("no view " + idName + (n > 1 ? "@" + n : "") + " in front of "
                    + top().getActivity().getClass().getSimpleName());
        }
        return views.get(n - 1);
    }

    /** The views that are wanted, in this view and below it, leaving out what is not visible. */
    private static void collect(View view, Predicate<View> wanted, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (wanted.test(view)) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), wanted, into);
            }
        }
    }

    private static Predicate<View> shows(String text) {
        return view -> view instanceof TextView && text.equals(((TextView) view).getText().toString().trim());
    }

    /** Taps what shows text: a list or grid row that holds it, scrolled into view first; else the view (in the
     * app's HListView, its item). */
    private static void tapText(View window, String text) {
        List<View> lists = new ArrayList<View>();
        collect(window, view -> view instanceof AdapterView && view.getGlobalVisibleRect(new Rect()), lists);
        for (View view : lists) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                int child = position - list.getFirstVisiblePosition();
                boolean inView = child >= 0 && child < list.getChildCount();
                View row = inView ? list.getChildAt(child) : list.getAdapter().getView(position, null, list);
                List<View> found = new ArrayList<View>();
                collect(row, shows(text), found);
                if (found.isEmpty()) {
                    continue;
                }
                if (!inView) {
                    list.setSelection(position);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getAdapter().getItemId(position));
                return;
            }
        }
        List<View> found = new ArrayList<View>();
        collect(window, shows(text), found);
        for (View view : found) {
            if (view.getGlobalVisibleRect(new Rect())) {
                tap(view);
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\" in front");
    }

    /** Taps a view: a clickable one, else the clickable parent or the list or grid row that holds it. */
    private static void tap(View view) {
        for (View tapped = view; tapped.getParent() instanceof View; tapped = (View) tapped.getParent()) {
            if (tapped.isClickable()) {
                tapped.performClick();
                return;
            }
            if (tapped.getParent() instanceof HListView) {
                // the app's own strip takes a finger: scrolled to the item, then a touch on it
                View list = (View) tapped.getParent();
                list.scrollTo(tapped.getLeft(), 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                float x = tapped.getLeft() + tapped.getWidth() / 2f - list.getScrollX();
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
                return;
            }
            if (tapped.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                int position = list.getPositionForView(tapped);
                list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** The camera writes its picture where the app asked (EXTRA_OUTPUT); the album hands back one of its own. */
    private void answerOutsideRequest() throws Exception {
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outsideRequest.getAction())) {
            picture((Uri) outsideRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "album.png");
            data = new Intent().setData(
                    picture(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)));
        }
        System.out.println("answered: " + outsideRequest.getAction());
        shadowOf(outsideCaller).receiveResult(outsideRequest, Activity.RESULT_OK, data);
        outsideRequest = null;
    }

    /** A small picture, a colour each, written where the address leads. */
    private Uri picture(Uri uri) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[] {pictures++ * 47 % 360, 0.6f, 0.9f}));
        OutputStream out = app.getContentResolver().openOutputStream(uri);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return uri;
    }

    /** The doctor's phone: opens the doctor's chat client and sends text in the conversation with this user. */
    private static void say(String doctorId, final String text) {
        final AVIMClient doctor = AVIMClient.getInstance(doctorId);
        doctor.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
                doctor.createConversation(Collections.singletonList(ChatManager.getInstance().getSelfId()), true,
                        new AVIMConversationCreatedCallback() {
                            @Override
                            public void done(AVIMConversation conversation, AVIMException e) {
                                AVIMTextMessage message = new AVIMTextMessage();
                                message.setText(text);
                                conversation.sendMessage(message, new AVIMConversationCallback() {
                                    @Override
                                    public void done(AVIMException e) {
                                        System.out.println("doctor " + doctor.getClientId() + " said: " + text);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private static List<Float> numbers(String list) {
        List<Float> numbers = new ArrayList<Float>();
        for (String number : list.split(",")) {
            numbers.add(Float.valueOf(number));
        }
        return numbers;
    }

    /** A finger drawn from right to left across the middle of the window. */
    private static void swipe(View decor) {
        long down = SystemClock.uptimeMillis();
        float y = decor.getHeight() / 2f;
        float from = decor.getWidth() * 0.9f;
        float to = decor.getWidth() * 0.1f;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
    }

    private void save(Activity activity) throws Exception {
        save(activity.getWindow().getDecorView(), String.format("%02d-%s", ++shown, activity.getClass().getSimpleName()));
    }

    /** Saves a picture of a window's view to target/screenshots/NAME.png, once it has been laid out. */
    static void save(View window, String name) throws Exception {
        if (window.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("saved " + file);
    }
}

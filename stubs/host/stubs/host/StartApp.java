/*
 * The host's part of starting the app, standing in for Android's launcher and activity manager (Robolectric is the
 * host here). It starts the stand-in server on 127.0.0.1, points the app at it through the bonedict.server setting,
 * puts the stand-in sensor in reach (its angles from sensor.angles, e.g. -Dsensor.angles=170,150,120), hosts the
 * app's BluetoothService, starts the launcher activity of the manifest, lets the app's clock run, starts each activity the app asks for and
 * saves a picture of every screen shown to target/screenshots/. It passes on the user's input from start.input, steps
 * separated by ';': wait:SECONDS, tap:VIEW_ID_NAME, type:VIEW_ID_NAME=TEXT, code:VIEW_ID_NAME=MOBILE (types the SMS
 * code that the phone of that number received, as its user would), swipe (a page to the left), back, relaunch.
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
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sytenia.bonedict.patient.ble.BluetoothService;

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
            Application app = RuntimeEnvironment.getApplication();
            SensorStandIn sensor = SensorStandIn.install(app, "Neo-Gait 01", "C4:BE:84:01:02:03");
            List<Float> angles = new ArrayList<Float>();
            for (String angle : System.getProperty("sensor.angles", "170,150,130,110,95").split(",")) {
                angles.add(Float.valueOf(angle));
            }
            sensor.setAngles(angles);
            service = Robolectric.buildService(BluetoothService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                    service.onBind(null));
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            screens.add(launch(launcher));
            save(current(), ++shown);
            for (String step : System.getProperty("start.input", "wait:4").trim().split("\\s*;\\s*")) {
                System.out.println("input: " + step);
                Activity current = current();
                String arg = step.substring(step.indexOf(':') + 1);
                if (step.startsWith("wait:")) {
                    for (int tenth = 0; tenth < Double.parseDouble(arg) * 10; tenth++) {
                        Thread.sleep(50); // the network and the device answer in real time
                        run(app, 100);
                    }
                } else if (step.startsWith("tap:")) {
                    view(current, arg).performClick();
                } else if (step.startsWith("type:")) {
                    String[] field = arg.split("=", 2);
                    ((TextView) view(current, field[0])).setText(field[1]);
                } else if (step.startsWith("code:")) {
                    String[] field = arg.split("=", 2);
                    ((TextView) view(current, field[0])).setText(server.smsCode(field[1]));
                } else if (step.equals("swipe")) {
                    swipe(current.getWindow().getDecorView());
                } else if (step.equals("back")) {
                    current.onBackPressed();
                } else if (step.equals("relaunch")) {
                    screens.add(launch(launcher));
                    save(current(), ++shown);
                }
                run(app, 0);
            }
            save(current(), ++shown);
        } finally {
            server.stop();
        }
    }

    private final List<Activity> screens = new ArrayList<Activity>();
    private int shown;
    private BluetoothService service;

    /** Lets the app's clock run; starts what the app asked for, as the activity manager would. */
    private void run(Application app, int millis) throws Exception {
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
            screens.add(launch(intent));
            shadowOf(Looper.getMainLooper()).idle();
            save(current(), ++shown);
        }
    }

    /** The screen in front: the last one started that has not finished. */
    private Activity current() {
        for (int i = screens.size() - 1; i > 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.get(0);
    }

    /** The shown view of that id on the screen in front. */
    private static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = shown(activity.getWindow().getDecorView(), id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drawn from right to left across the middle of the screen. */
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

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen: " + type.getSimpleName());
        return activity;
    }

    private static void save(Activity activity, int number) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", number, activity.getClass().getSimpleName()));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("saved " + file);
    }
}

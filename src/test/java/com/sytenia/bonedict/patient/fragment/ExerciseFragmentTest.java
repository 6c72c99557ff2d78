/*
 * Checks the exercise tab of MainActivity. A visitor sees the default plan's eight actions and a
 * signed-in user today's six actions of the main plan. Taps on rows and on the header lead to the
 * connect, measuring, tracing, video or activity amount screen, depending on the sensor flag and
 * the firmware version. change replaces RecoveryManager's static recoveryService with a dynamic
 * proxy. The proxy lets a test rewrite or fail the reply of one named call before the app's
 * callback sees it. Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED is static and one test sets it, so
 * it is reset after each test.
 */
package com.sytenia.bonedict.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.android.pc.ioc.db.sqlite.Selector;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.*;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.manager.RestManager;
import com.sytenia.bonedict.patient.http.result.DefaultPlanResult;
import com.sytenia.bonedict.patient.http.service.RecoveryService;
import com.sytenia.bonedict.patient.utils.LoadingDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The exercise tab: the default plan signed out, the main plan's actions of today signed in, and where taps lead. */
public class ExerciseFragmentTest extends AccountTestCase {

    @After
    public void sensorGone() {
        Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = false;
    }

    @Test
    public void signedOutTheDefaultPlanSignedInTodaysMainPlanAndATapOpensTheConnectOrTheExerciseScreen() throws Exception {
        String mobile = signIn();
        AuthManager.getInstance().logout();
        click(startFromSplash(LoginActivity.class), R.id.login_visitorLogin);
        MainActivity main = next(MainActivity.class);
        // Eight actions below the header. The first is the default plan's first action.
        assertEquals("活动踝关节", row(awaitActions(main, 8), 0, R.id.item_action_name));
        assertTrue(text(main, R.id.header_planIntro).startsWith(main.getString(R.string.into_plan_default)));
        // Signed out, the header's time field invites login. Tapping it opens the login screen,
        // and after login the list reloads with the main plan.
        assertEquals("    点击登录    ", text(main, R.id.header_planTime));
        click(main, R.id.header_planTime);
        logIn(next(LoginActivity.class), mobile, PASSWORD);
        ListView list = awaitActions(main, 6);
        String intro = main.getString(R.string.into_plan_login, "（王建国）");
        assertTrue(text(main, R.id.header_planIntro).startsWith(intro));
        assertEquals(main.getString(R.string.sportsText, "点击同步"), text(main, R.id.header_planTime));
        assertEquals("伸直测量", row(list, 0, R.id.item_action_name));

        // the sensor not connected: the connect screen first
        Intent intent = tapAction(list, 0);
        assertEquals(ConnectHardwareActivity.class.getName(), intent.getComponent().getClassName());
        // The connect screen receives the tapped action as a serializable ActionEntity, A1011 for
        // row 0.
        assertEquals("A1011", ((ActionEntity) intent.getSerializableExtra("extra_action_entity")).gid);
        click(main, R.id.header_planTime);
        // Without the sensor, the header's sync tap also starts a screen that carries
        // SportsAmountActivity as the class to open next.
        assertEquals(SportsAmountActivity.class, started().getSerializableExtra("extra_name_class"));
        Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = true;
        // With the flag on, row 0 opens the angle measuring screen and row 1 the tracing screen.
        assertEquals(MeasureAngelActivity.class.getName(), tapAction(list, 0).getComponent().getClassName());
        assertEquals(TraceAngelActivity.class.getName(), tapAction(list, 1).getComponent().getClassName());
        rowView(list, 0).findViewById(R.id.item_action_play).performClick();
        assertEquals(VideoWatchActivity.class.getName(), started().getComponent().getClassName());
        // a sensor whose firmware is newer than 0.3.6 by its patch number opens the activity amount
        App.deviceVersion = "0.3.10";
        click(main, R.id.header_planTime);
        assertEquals(SportsAmountActivity.class.getName(), started().getComponent().getClassName());

        // a round done in an exercise screen, whose broadcast carries only the action
        final StringBuilder shown = new StringBuilder();
        ((TextView) main.findViewById(R.id.header_planIntro)).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text the intro shows is kept, joined by '|', so a text containing "null"
                // is caught even if a later text replaces it.
                shown.append(s).append('|');
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ActionEntity done = App.appDbUtils.findFirst(Selector.from(ActionEntity.class).where("gid", "=", "A1011"));
        done.finishedCount = 1;
        done.value = 20;
        // The stored row is updated first, because the broadcast carries only the action.
        App.appDbUtils.update(done);
        main.sendBroadcast(new Intent("dataChanged_plan").putExtra("extra_action_entity", done));
        // idleFor(0) runs the pending main-looper work, so the receiver has handled the broadcast
        // before the row is read.
        idleFor(0);
        assertEquals("2", row(list, 0, R.id.item_action_unFinishValue));
        assertEquals("20度", row(list, 0, R.id.item_action_value));
        assertTrue(text(main, R.id.header_planIntro).startsWith(intro));
        assertFalse(shown.toString(), shown.toString().contains("null"));
    }

    @Test
    public void aFailedTeamQueryStillLoadsTheActions() throws Exception {
        signIn();
        // the network drops the reply to the doctor team query that follows the binding of the main plan
        change("queryDoctorTeam", new Changed() {
            public void success(Object reply, Response response) {
                // app is the app's own callback, taken over by the proxy. The success reply is
                // turned into a network failure for it.
                app.failure(RetrofitError.networkError(response.getUrl(), new IOException("Connection reset")));
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("伸直测量", row(awaitActions(main, 6), 0, R.id.item_action_name));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The loading dialog must close even though the team query failed.
                return !LoadingDialog.static_isShowing;
            }
        });
    }

    @Test
    public void aMainPlanWithoutActionsShowsTheRefresh() throws Exception {
        signIn();
        final Changed noActions = new Changed() {
            public void success(Object reply, Response response) {
                ((DefaultPlanResult) reply).result_data.lstOper = null;
                app.success(reply, response);
            }
        };
        change("requestTaskList", noActions);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A non-null app proves the proxied call was made, so the visible refresh comes
                // from this reply and not from an earlier state.
                return noActions.app != null && main.findViewById(R.id.exercise_refresh).getVisibility() == View.VISIBLE
                        && !LoadingDialog.static_isShowing;
            }
        });
    }

    /** What the app's RecoveryService call hands back: the stand-in server's reply, as a test changes it. */
    private static class Changed implements Callback<Object> {
        volatile Callback<Object> app;

        public void success(Object reply, Response response) {
            app.success(reply, response);
        }

        public void failure(RetrofitError e) {
            app.failure(e);
        }
    }

    /** From now on the app's call of this RecoveryService method goes through changed. */
    private static void change(final String call, final Changed changed) throws Exception {
        // real is a plain service from RestManager, and the proxy forwards every method to it,
        // named or not.
        final RecoveryService real = RestManager.getInstance().create(RecoveryService.class);
        RecoveryManager.getInstance(); // made now, so that the service set below stays
        // The field is static, which is why it is set with a null target.
        Field service = RecoveryManager.class.getDeclaredField("recoveryService");
        service.setAccessible(true);
        service.set(null, Proxy.newProxyInstance(RecoveryService.class.getClassLoader(),
                new Class<?>[] {RecoveryService.class}, new InvocationHandler() {
                    @SuppressWarnings("unchecked")
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals(call)) {
                            // Each RecoveryService method takes its callback last. That callback
                            // is kept in changed.app and replaced by changed, so the reply passes
                            // through changed first. A second call of the same method overwrites
                            // app.
                            changed.app = (Callback<Object>) args[args.length - 1];
                            args[args.length - 1] = changed;
                        }
                        return method.invoke(real, args);
                    }
                }));
    }

    /** The list of the exercise tab once it shows count actions (below its header). */
    public static ListView awaitActions(Activity main, final int count) throws Exception {
        // The ListView is the first child of the exercise_list container and is looked up once,
        // before the wait.
        final ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.exercise_list)).getChildAt(0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // count + 1 allows for the header. Row 0 must also have an action name view, so
                // the list counts as shown only once an action row is in place.
                return list.getAdapter().getCount() == count + 1
                        && rowView(list, 0).findViewById(R.id.item_action_name) != null;
            }
        });
        return list;
    }

    public static View rowView(ListView list, int action) {
        // An action's index becomes its adapter position by adding 1 for the header.
        return list.getAdapter().getView(action + 1, null, list);
    }

    private static String row(ListView list, int action, int id) {
        return ((TextView) rowView(list, action).findViewById(id)).getText().toString();
    }

    private static Intent tapAction(ListView list, int action) {
        // The click passes that position as both position and id, and started() then gives the
        // intent it launched.
        list.performItemClick(rowView(list, action), action + 1, action + 1);
        return started();
    }
}

/*
 * Tests the "my plans" screen, opened from the main screen's "me" tab after the exercise tab has
 * stored the user's main plan. rows() unwraps the pull-to-refresh header adapter, and plan() reads
 * the entity behind a row. The first test waits for the screen's silent rebinding to end, then
 * changes the main plan through the confirm dialog and checks the broadcast and the stored
 * preferences. The second test empties the in-process server's plan list by reflection, restores
 * it in finally, and refreshes with a made-up pull gesture.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.entity.AccessToken;
import com.sytenia.bonedict.patient.entity.PlanEntity;
import com.sytenia.bonedict.patient.fragment.ExerciseFragmentTest;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;

public class MyPlansActivityTest extends AppTestCase {

    @Test
    public void choosingAnotherPlanMakesItTheMainPlan() throws Exception {
        signIn();
        String userId = AuthManager.getInstance().getAccessToken().getUserId();
        MyPlansActivity activity = openMyPlans();
        final ListView list = (ListView) activity.findViewById(R.id.myPlans_listView);
        // the exercise tab made the first left-leg plan the main plan when the new user came in
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getCount() == 3 && plan(list, 0).isChoosen == 1;
            }
        });
        // the screen binds the stored main plan again, silently, then reloads: let that settle first
        final Field rebinding = MyPlansActivity.class.getDeclaredField("mIsChangeMainPlan");
        // The field is private, so it is read by reflection. The wait ends only when it is false
        // and no loading dialog is showing.
        rebinding.setAccessible(true);
        final MyPlansActivity screen = activity;
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !rebinding.getBoolean(screen) && !LoadingDialog.static_isShowing;
            }
        });
        // Row views are built from the unwrapped adapter, where index 0 is the first plan, to read
        // its name and its main-plan mark.
        View row = rows(list).getView(0, null, list);
        assertEquals("左膝置换术后康复方案（王建国）", text(row, R.id.item_plan_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_plan_iv_main).getVisibility());
        assertEquals(View.GONE, rows(list).getView(1, null, list).findViewById(R.id.item_plan_iv_main).getVisibility());

        // Item position 1 is the first row under the header. That plan is already the main one, so
        // the tap only toasts.
        list.performItemClick(null, 1, 0);
        assertEquals(activity.getString(R.string.prompt_plan_main_already), ShadowToast.getTextOfLatestToast());

        // Position 2 is the second plan. Confirming the dialog changes the main plan, and the wait
        // lasts until the mark has moved from row 0 to row 1.
        list.performItemClick(null, 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return plan(list, 1).isChoosen == 1 && plan(list, 0).isChoosen == 0;
            }
        });
        assertEquals("更换主方案成功", ShadowToast.getTextOfLatestToast());
        Intent told = null;
        // The last broadcast with the plan-changed action is kept. Its extras name plan P102 on
        // leg 2.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("dataChanged_plan".equals(intent.getAction())) {
                told = intent;
            }
        }
        assertEquals("P102", told.getStringExtra("extra_key_entity_plan_id"));
        assertEquals("2", told.getStringExtra("extra_key_leg"));
        // the exercise tab takes the new plan's leg
        final String legKey = "sp_key_flag_plan_leg" + userId;
        // The leg key is per user. It is written asynchronously, so it is awaited before the
        // main-plan id is checked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(SPUtils.getString(legKey));
            }
        });
        assertEquals("P102", SPUtils.getString("sp_key_id_plan_main" + userId));
    }

    @Test
    public void anEmptyReloadClearsTheRowsAndAnInvalidLoginIsTold() throws Exception {
        signIn();
        final MyPlansActivity activity = openMyPlans();
        final ListView list = (ListView) activity.findViewById(R.id.myPlans_listView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getCount() == 3;
            }
        });

        // the server lists no plans any more
        List<Object> plans = serverPlans();
        // The server's own list is copied so that it can be restored. Clearing it in place makes
        // the next load come back empty.
        List<Object> seed = new ArrayList<Object>(plans);
        plans.clear();
        try {
            pull(list);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.findViewById(R.id.myPlans_emptyView).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(0, rows(list).getCount());
        } finally {
            // Restored in finally so the shared server list is back for the token check and for
            // later tests, even if an assertion fails.
            plans.addAll(seed);
        }

        // a token the server no longer knows
        AccessToken token = AuthManager.getInstance().getAccessToken();
        // Only the token text changes, while the user id stays. The next pull then gets the
        // invalid-login reply.
        token.token = "expired";
        AuthManager.getInstance().updateAccessToken(token);
        pull(list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "当前用户登录无效，请重新登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** MainActivity, its "me" tab, the "my plans" row. */
    private static MyPlansActivity openMyPlans() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExerciseFragmentTest.awaitActions(main, 6); // the exercise tab has stored the main plan that the screen reads
        main.findViewById(R.id.bottom_settings).performClick();
        // Runs the tab switch's queued main-thread work so that the "me" tab's rows exist before
        // one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.setting_ll_myPlans).performClick();
        return startNext(MyPlansActivity.class);
    }

    /** The rows under the list's refresh header. */
    public static ListAdapter rows(ListView list) {
        // The list wraps its adapter to add the header. Indexes here start at 0 with the first
        // row, while performItemClick positions also count the header.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static PlanEntity plan(ListView list, int i) {
        return (PlanEntity) rows(list).getItem(i);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger dragging the list's top down well past the refresh header, then letting go. */
    public static void pull(View list) {
        // All events share one time. The gesture goes down at y=10 and moves in 50 px steps from
        // 60 to 610, which is twelve moves, then lifts at 610.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> serverPlans() throws Exception {
        // Walks three private fields of the test server in turn: store, then seed, then plans. It
        // returns the list object itself, so changes to it reach the server.
        return (List<Object>) field(field(field(server(), "store"), "seed"), "plans");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the fields declared on the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.android.pc.ioc.db.sqlite.Selector;
import com.github.mikephil.charting.charts.LineChart;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.db.ExerciseValueTable;
import com.sytenia.bonedict.patient.entity.ActionEntity;
import com.sytenia.bonedict.patient.fragment.ExerciseFragmentTest;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.manager.RestManager;
import com.sytenia.bonedict.patient.http.result.DefaultPlanResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;

import stubs.device.SensorStandIn;

/**
 * The exercise screens opened from the exercise tab (main plan P101) with the sensor connected: countdown, the
 * sensor's values shown, the round scored and stored by the server, or kept while the server can't be reached.
 */
public class ExerciseScreensTest extends AccountTestCase {

    private SensorStandIn sensor;

    @Test
    public void measureShowsTheAngleReconnectsStoresTheMinimumAndOfflineKeepsTheDaysBestRow() throws Exception {
        MeasureAngelActivity screen = open(0, MeasureAngelActivity.class);
        countdown(false, 170f);
        assertTrue(spoken().containsAll(Arrays.asList("伸直测量第1次练习", "开始")));
        idleFor(2000);
        assertEquals("20", text(screen, R.id.tv_currentAngle));
        sensor.turnOff();
        idleFor(1000);
        assertTrue(spoken().contains("正在重新连接设备，请稍候。"));
        sensor.turnOn();
        idleFor(3000);
        assertTrue(spoken().contains(screen.getString(R.string.reconnect_device_success)));
        awaitAnglesAgain();
        idleFor(10000);
        assertEquals("您本次练习最小角度为\n20度，即将开始下次练习！", dialog());
        LineChart chart = (LineChart) screen.findViewById(R.id.monitoring_lineChart);
        assertEquals(41, chart.getData().getDataSets().get(1).getEntryCount());
        assertEquals(20, awaitRecord("A1011").value);

        // the server can't be reached: each better minimum of the day goes to the one row the main screen uploads
        String url = server().url();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        serverAt("http://127.0.0.1:" + closed.getLocalPort());
        try {
            for (int angle : new int[] {175, 178}) {
                sensor.setAngles(Arrays.asList((float) angle));
                idleFor(10000 + 7000 + 11000);
                final int min = (180 - angle) * 2;
                await(new Callable<Boolean>() {
                    public Boolean call() {
                        List<ExerciseValueTable> rows = App.appDbUtils.findAll(Selector.from(ExerciseValueTable.class));
                        return rows.size() == 1 && rows.get(0).quantity == min && "A1011".equals(rows.get(0).actionId);
                    }
                });
            }
        } finally {
            serverAt(url);
        }
    }

    @Test
    public void traceBelowTargetEndsWithTheStopDialogThenReachingItScores() throws Exception {
        TraceAngelActivity screen = open(1, TraceAngelActivity.class);
        LineChart chart = (LineChart) screen.findViewById(R.id.monitoring_lineChart);
        assertEquals(90f, chart.getAxisLeft().getLimitLines().get(1).getLimit(), 0f);
        countdown(false, 150f);
        idleFor(122000);
        assertEquals("60", text(screen, R.id.tv_currentAngle));
        assertEquals("此次练习已结束，没有达到目标，请加强练习！", dialog());
        answer(R.id.dialog_confirm);
        countdown(false, 135f);
        idleFor(3000);
        assertTrue(spoken().contains("达到目标"));
        assertEquals("您本次练习，最大角度为\n90度，即将开始下次练习！", dialog());
        assertEquals(1, awaitRecord("A1012").finishedCount);

        offlineRoundThenGoOn(130f, 3000, 100);
    }

    @Test
    public void shortTraceScoresHitsOfTheBandAndType19ReachesAtOrBelowItsTarget() throws Exception {
        ShortTraceAngelActivity screen = open(3, ShortTraceAngelActivity.class);
        countdown(false, 10f);
        List<Float> angles = new ArrayList<Float>(Collections.nCopies(20, 45f));
        angles.addAll(Collections.nCopies(21, 33f));
        sensor.setAngles(angles);
        idleFor(11000);
        // 20 perfect (40..60) and 20 good (30..39): 20 + 2 x 20 + 1.5 x 20
        assertEquals("您本次练习，得分为\n90分，即将开始下次练习！", dialog());
        assertEquals(90, awaitRecord("A1014").value);

        offlineRoundThenGoOn(45f, 11000, 100);

        // the finish button during a round shows the score of the 24 hits so far: 20 + 2 x 24
        idleFor(6600 + 5000);
        click(screen, R.id.bt_exercise_finish);
        assertEquals("68", text(screen, R.id.tv_currentAngle));
        screen.onBackPressed();

        ActionEntity resist = new ActionEntity();
        resist.type = ActionEntity.SHENXIKANGZU;
        resist.name = "伸膝抗阻";
        Robolectric.buildActivity(ShortTraceAngelActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShortTraceAngelActivity.class).putExtra("extra_action_entity", resist)).setup();
        countdown(false, 178f);
        idleFor(1000);
        assertTrue(spoken().contains("达到目标，请保持"));
        int reached = spoken().size();
        sensor.setAngles(Arrays.asList(160f));
        idleFor(2000);
        assertFalse(spoken().subList(reached, spoken().size()).contains("达到目标，请保持"));
    }

    @Test
    public void longTracePausesRunsItsMinutesAndKeepsThePauseButton() throws Exception {
        LongTraceAngelActivity screen = open(4, LongTraceAngelActivity.class);
        countdown(false, 120f);
        click(screen, R.id.bt_exercise_finish);
        assertEquals(screen.getString(R.string.continueExercise), text(screen, R.id.bt_exercise_finish));
        String time = text(screen, R.id.tv_02);
        sensor.turnOff();
        idleFor(1000);
        sensor.turnOn();
        idleFor(5000);
        assertTrue(spoken().contains(screen.getString(R.string.reconnect_device_success)));
        assertEquals(time, text(screen, R.id.tv_02));
        awaitAnglesAgain();
        click(screen, R.id.bt_exercise_finish);
        idleFor(122000);
        assertEquals("您本次练习已完成，\n即将开始下次练习！", dialog());
        answer(R.id.dialog_confirm);
        assertEquals(screen.getString(R.string.pauseExercise), text(screen, R.id.bt_exercise_finish));
        ActionEntity stored = awaitRecord("A1015");
        assertEquals(1, stored.finishedCount);
        assertEquals(120, stored.value);

        // left after more than 30 s: the seconds done are stored by the time the plan screen is told (a save
        // on another thread would wait for this thread's transaction)
        idleFor(6600 + 34000);
        String id = ((ActionEntity) screen.getIntent().getSerializableExtra("extra_action_entity")).id;
        SQLiteDatabase db = App.appDbUtils.getDatabase();
        db.beginTransaction();
        try {
            screen.onBackPressed();
            assertTrue(App.appDbUtils.findById(ActionEntity.class, id).finishedSeconds > 30);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Screens that finish other than by back (a finish() from elsewhere, then Android destroys them). */
    @Test
    public void screensClosedOtherThanByBackLetGoOfTheSensorAndTheService() throws Exception {
        signIn();
        MainActivity main = startFromSplash(MainActivity.class);
        sensor = connectSensor();
        idleFor(1000);
        ListView list = ExerciseFragmentTest.awaitActions(main, 6);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int bound = app.getBoundServiceConnections().size();
        List<Activity> closed = new ArrayList<Activity>();
        List<String> shown = new ArrayList<String>();
        int[] rows = {0, 1, 3, 4, 0};
        Class<?>[] screens = {MeasureAngelActivity.class, TraceAngelActivity.class, ShortTraceAngelActivity.class,
                LongTraceAngelActivity.class, MeasureAngelActivity.class};
        for (int i = 0; i < rows.length; i++) {
            list.performItemClick(ExerciseFragmentTest.rowView(list, rows[i]), rows[i] + 1, rows[i] + 1);
            Activity screen = next(screens[i].asSubclass(Activity.class));
            if (i < 4) {
                countdown(false, 150f);
                closed.add(screen);
                shown.add(text(screen, R.id.tv_currentAngle));
                screen.finish();
            }
        }
        assertEquals(bound + 1, app.getBoundServiceConnections().size());
        sensor.setAngles(Arrays.asList(140f));
        idleFor(1000);
        for (int i = 0; i < closed.size(); i++) {
            assertEquals(shown.get(i), text(closed.get(i), R.id.tv_currentAngle));
        }
    }

    @Test
    public void traceHeightScoresTheHighestLift() throws Exception {
        open(2, TraceHeightActivity.class);
        countdown(true, 35f);
        idleFor(11000);
        assertEquals("您本次练习，最大高度为35厘米，得分为\n100分，即将开始下次练习！", dialog());
        assertEquals(35, awaitRecord("A1013").value);
    }

    /** ActionEntity's score bands that the rounds above do not reach. */
    @Test
    public void scoringRules() {
        ActionEntity action = new ActionEntity();
        action.type = ActionEntity.ZUOWEIBAOXI;
        action.eCount = 90;
        int[] maxAndScore = {39, 10, 40, 40, 60, 60, 75, 80, 89, 80, 90, 100};
        for (int i = 0; i < maxAndScore.length; i += 2) {
            assertEquals(maxAndScore[i + 1], action.getFinalScore(maxAndScore[i]));
        }
        action.type = ActionEntity.BANZUN;
        // perfect 45..49, good 35..44 and 50..60: 20 + 2 x 2 + round(1.5 x 3)
        assertEquals(29, action.getFinalScore(new ArrayList<Integer>(Arrays.asList(45, 49, 35, 50, 60, 34, 61))));
        action.type = ActionEntity.SHENXIKANGZU;
        // perfect 1..5, good 6..15
        assertEquals(27, action.getFinalScore(new ArrayList<Integer>(Arrays.asList(0, 1, 5, 6, 15, 16))));
        assertEquals(100, action.getFinalScore(60, 0));
    }

    /** Signs in, connects the sensor as the connect screen does and opens the action of this row of the exercise tab. */
    private <T extends Activity> T open(int row, Class<T> screen) throws Exception {
        signIn();
        MainActivity main = startFromSplash(MainActivity.class);
        sensor = connectSensor();
        idleFor(1000);
        assertTrue(Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED);
        ListView list = ExerciseFragmentTest.awaitActions(main, 6);
        list.performItemClick(ExerciseFragmentTest.rowView(list, row), row + 1, row + 1);
        return next(screen);
    }

    /** Runs the 6.5 s countdown, the sensor then sending this value (an angle, or a height). */
    private void countdown(boolean height, float value) {
        if (height) {
            sensor.setHeights(Arrays.asList(value));
        } else {
            sensor.setAngles(Arrays.asList(value));
        }
        idleFor(6600);
    }

    /**
     * Lets the main looper run until the screen's order, queued on the service's own thread after a reconnect, has
     * reached the sensor again and it sends angles (mode 1). Only then does the screen's clock run on.
     */
    private void awaitAnglesAgain() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sensor.mode() == 1;
            }
        });
    }

    private static List<String> spoken() {
        return ((ShadowTextToSpeech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())).getSpokenTextList();
    }

    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_tv_content)).getText().toString();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    /** The action as the server's task list shows it once a record of it arrived. */
    private static ActionEntity awaitRecord(final String gid) throws Exception {
        final ActionEntity[] found = new ActionEntity[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Reply<ServiceResult> reply = new Reply<ServiceResult>();
                RecoveryManager.getInstance().requestTaskList(reply.asHttpCallBack());
                for (ActionEntity action : ((DefaultPlanResult) reply.await()).result_data.lstOper) {
                    if (action.gid.equals(gid) && action.value >= 0) {
                        found[0] = action;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * From the result dialog, a better round while the server takes the upload and answers nothing; the user goes
     * on to the next round, then the upload fails: the day's one local row holds the round's value and score.
     */
    private void offlineRoundThenGoOn(float angle, long millis, final int best) throws Exception {
        String url = server().url();
        ServerSocket stalled = new ServerSocket(0);
        serverAt("http://127.0.0.1:" + stalled.getLocalPort());
        try {
            answer(R.id.dialog_confirm);
            countdown(false, angle);
            idleFor(millis);
            answer(R.id.dialog_confirm);
            stalled.close();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    List<ExerciseValueTable> rows = App.appDbUtils.findAll(Selector.from(ExerciseValueTable.class));
                    return rows.size() == 1 && rows.get(0).quantity == best;
                }
            });
            List<ExerciseValueTable> rows = App.appDbUtils.findAll(Selector.from(ExerciseValueTable.class));
            assertEquals(best, rows.get(0).score);
        } finally {
            stalled.close();
            serverAt(url);
        }
    }

    /** The app's next requests go to this address (the managers that hold it made anew). */
    private static void serverAt(String url) throws Exception {
        System.setProperty("bonedict.server", url);
        for (Field f : new Field[] {RestManager.class.getDeclaredField("mRestManager"),
                RecoveryManager.class.getDeclaredField("recoveryManager")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}

/*
 * Checks the calendar tab's line charts of exercise records. A user binds plan P101 as the main
 * plan, and records go to the server through RecoveryManager. The week and month pages then show
 * one chart per recorded action, with the last point for today and -1 for a day without a record.
 * The second test reloads the charts when another user signs in. After logout the list empties,
 * the no-data view shows, and tapping it gives the invalid-login toast. Each record is awaited
 * before any screen loads or reloads, so the data the charts show is fixed by then.
 */
package com.sytenia.bonedict.patient.fragment;

import static com.sytenia.bonedict.patient.activity.MyPlansActivityTest.pull;
import static com.sytenia.bonedict.patient.activity.MyPlansActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.MainActivity;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RecoveryManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;

public class CalendarFragmentTest extends AppTestCase {

    /** Record types as the measuring screens send them: 1 an angle, 2 a short trace's score. */
    private static final int ANGLE = 1;
    private static final int SCORE = 2;

    @Test
    public void chartsTheMainPlanRecordsByWeekAndMonth() throws Exception {
        signIn();
        mainPlanP101();
        // LocalDate.toString gives the ISO yyyy-MM-dd form in which dates are sent.
        String today = LocalDate.now().toString();
        // P101's stretch measurement (an angle) today, its standing abduction (a score) two days ago
        record("A1011", today, 170, 80, ANGLE);
        record("A1014", LocalDate.now().minusDays(2).toString(), 45, 90, SCORE);

        // a phone's touch screen: its lists show their (pull to refresh) header at the top
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_calendar).performClick();
        final ListView week = chartList(main, 0);
        awaitCharts(week, 2);
        LineChart stretch = chart(week, 0);
        assertEquals("伸直测量", ((TextView) ((View) stretch.getParent()).findViewById(R.id.chart_title)).getText());
        // Seven points, one per day, ending today. Index 6 is today's 170, and index 5, yesterday,
        // has no record.
        assertEquals(7, stretch.getData().getXValCount());
        assertEquals(170f, value(stretch, 6), 0f);
        assertEquals(-1f, value(stretch, 5), 0f);
        assertEquals("150度", stretch.getAxisLeft().getLimitLines().get(0).getLabel());
        LineChart abduction = chart(week, 1);
        // Index 4 is two days back (6 − 2). The score chart plots the score 90, not the value 45,
        // while the angle chart above plotted the value 170 and not the score 80.
        assertEquals(90f, value(abduction, 4), 0f);
        assertEquals("100分", abduction.getAxisLeft().getLimitLines().get(0).getLabel());

        // a better (smaller) stretch angle today; pulling the list down reloads it
        record("A1011", today, 165, 85, ANGLE);
        pull(week);
        // the charts are dropped until the reply is in, and the list view knows it (only its header and footer)
        assertEquals(2, week.getCount());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // rows gives the list's own items without header and footer. Two charts are
                // expected again, with today's point now at 165.
                return rows(week).getCount() == 2 && value(chart(week, 0), 6) == 165f;
            }
        });

        main.findViewById(R.id.calendar_rg_month).performClick();
        ListView month = chartList(main, 1);
        pull(month);
        awaitCharts(month, 2);
        // The month page has 30 days: today is index 29 and two days back is index 27.
        assertEquals(30, chart(month, 0).getData().getXValCount());
        assertEquals(165f, value(chart(month, 0), 29), 0f);
        assertEquals(90f, value(chart(month, 1), 27), 0f);
    }

    @Test
    public void reloadsForWhoeverSignsInAndShowsWhenThereIsNothing() throws Exception {
        // signIn returns the account's mobile, used below to sign back in. The second signIn
        // leaves a user with no records in session, which is why the no-data view shows first.
        String withRecords = signIn();
        mainPlanP101();
        record("A1012", LocalDate.now().toString(), 120, 70, ANGLE);
        signIn();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_calendar).performClick();
        final ListView week = chartList(main, 0);
        final View noData = ((View) week.getParent()).findViewById(R.id.fragment_tv_noData);
        awaitNoData(noData);

        Reply<ServiceResult> login = new Reply<ServiceResult>();
        // The test logs back in as the first user through AuthManager directly, and fetchUserInfo
        // then lets the calendar reload for that user.
        AuthManager.getInstance().authWithUsernamePassword(withRecords, PASSWORD, login.asHttpCallBack());
        login.await();
        AuthManager.getInstance().fetchUserInfo();
        awaitCharts(week, 1);
        assertEquals(View.GONE, noData.getVisibility());
        // The single record, dated today, sits at index 6.
        assertEquals(120f, value(chart(week, 0), 6), 0f);

        AuthManager.getInstance().logout();
        awaitNoData(noData);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(week).getCount() == 0;
            }
        });
        // Tapping the no-data view with nobody signed in gives the toast checked below.
        noData.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "当前用户登录无效，请重新登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void mainPlanP101() throws Exception {
        Reply<ServiceResult> bound = new Reply<ServiceResult>();
        RecoveryManager.getInstance().requestTemplateBinding("P101", bound.asHttpCallBack());
        // The call blocks until the server replies, so the plan is bound before any record or
        // screen depends on it.
        bound.await();
    }

    /** An exercise record of the left leg, sent as the measuring screens send it. */
    private static void record(String action, String date, int value, int score, int type) throws Exception {
        Reply<ServiceResult> saved = new Reply<ServiceResult>();
        RecoveryManager.getInstance().requestOptRecord(action, date, value, score, type, "1", "", saved.asHttpCallBack());
        // The call blocks on the reply so the record is stored before the calendar loads it.
        saved.await();
    }

    /** The chart list of the calendar's week (0) or month (1) page. */
    private static ListView chartList(MainActivity main, int page) {
        // Idling the main looper lets the view pager create and attach its fragments, which
        // findFragmentByTag needs. The "android:switcher:<pager id>:<page>" tag is the one
        // FragmentPagerAdapter gives them.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.calendar_viewPager + ":" + page)
                .getView().findViewById(R.id.chartList);
    }

    private static void awaitCharts(final ListView list, final int count) throws Exception {
        Callable<Boolean> shown = new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).getCount() == count;
            }
        };
        // the exercise tab, once its plan is in, sends the leg and the calendar reloads: let those replies come too
        for (int i = 0; i < 3; i++) {
            await(shown);
            Thread.sleep(200);
        }
        await(shown);
    }

    private static void awaitNoData(final View noData) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return noData.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static LineChart chart(ListView list, int row) {
        return (LineChart) rows(list).getView(row, null, list).findViewById(R.id.chart);
    }

    private static float value(LineChart chart, int day) {
        LineData data = chart.getData();
        // These are the first data set's entries, one per day. getVal is the plotted y, which is
        // -1 on a day without a record.
        List<Entry> entries = data.getDataSets().get(0).getYVals();
        return entries.get(day).getVal();
    }
}

/*
 * The launch activity is built twice in one test. The first build shows the guide pages, and its
 * start button leads to login. The second build shows the splash, whose timing is stepped with
 * idleFor. The two halves must stay in this order, because the second build expects the splash
 * instead of the guide.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sytenia.bonedict.patient.R;

/** The start: the guide on the first start, later the splash for 2.5 s, then login (signed in: the main screen, see startFromSplash). */
public class LaunchActivityTest extends AccountTestCase {

    @Test
    public void firstStartShowsTheGuideLaterStartsTheSplashThenLogin() throws Exception {
        Robolectric.buildActivity(launchActivity.class).setup();
        GuidePageActivity guide = next(GuidePageActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager_layout);
        // Jumps straight to the last page without animation. idleFor(0) then lets the queued work
        // run so the page's views settle.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idleFor(0);
        // The pager keeps several pages as children at once. Each one has its own start button, so
        // only the visible button is clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View start = pager.getChildAt(i).findViewById(R.id.bt_start);
            if (start.getVisibility() == View.VISIBLE) {
                start.performClick();
            }
        }
        assertTrue(next(LoginActivity.class).getIntent().getBooleanExtra("extra_flag_from_activity_launch", false));

        Activity splash = Robolectric.buildActivity(launchActivity.class).setup().get();
        // Back on the splash is ignored, and the activity keeps running.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        // At 2400 ms nothing has been started yet. The extra 100 ms brings the total to 2500 ms,
        // when the splash finishes and opens login.
        idleFor(2400);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        idleFor(100);
        assertTrue(splash.isFinishing());
        next(LoginActivity.class);
    }
}

/*
 * Tests the favourites list, both through the "me" tab and opened directly. Articles are collected
 * through EncyclpediaManager with an awaited Reply, so the server already holds them when the list
 * loads. The first test keeps ActivityControllers so it can pause the list, destroy the article
 * screen and resume the list, which is the return path on which the list reloads. The second test
 * sets the static refresh flag, waits until the screen's loads have answered, and checks that each
 * article is listed exactly once.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.entity.CollectConferenceResultModel;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;

public class MyFavoritesActivityTest extends AppTestCase {

    /** Like startNext, keeping the controller to drive the lifecycle. */
    private static <T extends Activity> ActivityController<T> next(Class<T> expected) {
        // Takes the next started intent off the queue, so each call consumes one start. The
        // assertion fails if a different screen was started first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the activity from that intent so its extras reach it, and runs it up to resumed.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Waits until the list shows these titles. */
    private static void awaitTitles(final ListView list, final String titles) throws Exception {
        // Each poll builds fresh row views from the adapter and joins their titles with ", ". The
        // match is therefore exact in order and count; for example, rows A and B give "A, B".
        await(new Callable<Boolean>() {
            public Boolean call() {
                String shown = "";
                for (int i = 1; i < list.getAdapter().getCount() - 1; i++) { // inside XListView's header and footer
                    View row = list.getAdapter().getView(i, null, list);
                    shown += (i > 1 ? ", " : "") + ((TextView) row.findViewById(R.id.content)).getText();
                }
                return shown.equals(titles);
            }
        });
    }

    @Test
    public void meTabListsTheCollectedArticlesAndOneUncollectedIsGoneOnReturn() throws Exception {
        // A visitor's main screen. The favourites row first sends the visitor to login, and that
        // start is taken off the queue so that the later next() finds the favourites start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_settings).performClick();
        main.findViewById(R.id.setting_ll_myFavorites).performClick();
        startNext(LoginActivity.class); // signed out it asks for login first

        // After sign-in the same row opens favourites. With nothing collected yet, the empty view
        // becomes visible.
        signIn();
        main.findViewById(R.id.setting_ll_myFavorites).performClick();
        ActivityController<MyFavoritesActivity> favourites = next(MyFavoritesActivity.class);
        final View empty = favourites.get().findViewById(R.id.myFavorites_emptyView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });

        // two articles collected; a tap on the empty view reloads, most recently collected first
        for (String gid : new String[] {"TB6012", "TB8010"}) {
            // Each reply is awaited before the next request, so TB6012 is collected before TB8010.
            // Most recent first, TB8010's title then heads the list.
            Reply<CollectConferenceResultModel> reply = new Reply<CollectConferenceResultModel>();
            EncyclpediaManager.getInstance().collectOrthopedicsGuide(gid, 1, reply);
            reply.await();
        }
        empty.performClick();
        ListView list = (ListView) favourites.get().findViewById(R.id.myFavorites_listView);
        awaitTitles(list, "术后伸直练习的重要性, 骨质疏松的早期信号");

        // a tap opens the article; uncollected there, it is gone from the list on return
        list.performItemClick(null, 1, 0);
        // Paused by hand, as the controller does not pause the list when another activity starts.
        favourites.pause();
        ActivityController<EncyclopediaArticleDetailActivity> detail = next(EncyclopediaArticleDetailActivity.class);
        // The first entry of the article's menu uncollects it, and the test waits for the success
        // prompt.
        EncyclopediaArticleDetailActivityTest.tapMenu(EncyclopediaArticleDetailActivityTest.awaitPage(detail.get()),
                R.id.pop_ll_first);
        EncyclopediaArticleDetailActivityTest.prompt("操作成功");
        // Destroying the article and then resuming the list triggers the reload. After it, only
        // TB6012's title remains.
        detail.pause().stop().destroy();
        favourites.resume();
        awaitTitles(list, "骨质疏松的早期信号");
    }

    @Test
    public void twoLoadsListEachArticleOnceAndAReloadKeepsTheRowsTappableUntilItsReply() throws Exception {
        signIn();
        for (String gid : new String[] {"TB6012", "TB8010"}) {
            Reply<CollectConferenceResultModel> reply = new Reply<CollectConferenceResultModel>();
            EncyclpediaManager.getInstance().collectOrthopedicsGuide(gid, 1, reply);
            reply.await();
        }
        MyFavoritesActivity.isRequestRefresh = true; // as an article uncollected from here leaves it
        MyFavoritesActivity favourites = Robolectric.buildActivity(MyFavoritesActivity.class).setup().get();
        Reply<OrthorpedicsGuideEntity> later = new Reply<OrthorpedicsGuideEntity>(); // both loads are back before it
        EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(null, null, 10, 0, "1", later);
        later.await();
        ListView list = (ListView) favourites.findViewById(R.id.myFavorites_listView);
        awaitTitles(list, "术后伸直练习的重要性, 骨质疏松的早期信号");

        favourites.onRefresh(); // the list pulled down
        // The row is tapped while the pull-down reload is still pending. It still opens TB8010,
        // and the titles are unchanged after the reply.
        list.performItemClick(null, 1, 0);
        assertEquals("TB8010", startNext(EncyclopediaArticleDetailActivity.class).getIntent().getStringExtra("gid_key"));
        awaitTitles(list, "术后伸直练习的重要性, 骨质疏松的早期信号");
    }
}

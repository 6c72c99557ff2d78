/*
 * Checks the encyclopedia's three category lists, fragments in a view pager inside MainActivity or
 * EncyclopediaActivity. Each fills mListInfos from server replies, and the first list also shows a
 * banner of selected articles that turns on a timer. The helpers find a page's fragment by the
 * pager's fragment tag, wait until its list has items, and read tbIds straight from mListInfos.
 * The tests drive the category buttons, load more, pull to refresh and the taps that open an
 * article. The host field must be set, by openTab or by the test, before any page lookup.
 */
package com.sytenia.bonedict.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.EncyclopediaActivity;
import com.sytenia.bonedict.patient.activity.EncyclopediaArticleDetailActivity;
import com.sytenia.bonedict.patient.activity.MainActivity;
import com.sytenia.bonedict.patient.entity.OrthorpedicsGuideEntity;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;

import retrofit.Callback;

public class EncyclopediaFragmentTest extends AppTestCase {

    private FragmentActivity host; // holds the three lists

    /** Opens MainActivity's first tab: the encyclopedia. */
    private void openTab() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.findViewById(R.id.bottom_encyclopedia).performClick();
        // Idling lets the tab's pager create its fragments before they are looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the given page, once its first reply is shown. */
    private EncyclopediaBaseFragment list(int page) throws Exception {
        return list((EncyclopediaBaseFragment) host.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page));
    }

    /** The list, once its first reply is shown. */
    private static EncyclopediaBaseFragment list(final EncyclopediaBaseFragment list) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A list counts as loaded once it has one item, so an empty first reply makes this
                // wait time out.
                return list.mListInfos.size() > 0;
            }
        });
        return list;
    }

    /** Taps "load more" and waits until the footer's button is back. */
    private static void loadMore(EncyclopediaBaseFragment list) throws Exception {
        final View button = list.getView().findViewById(R.id.load_more);
        button.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the footer's button is visible again, which marks the end of
                // the page request it started.
                return button.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The first and the last tbId listed, and how many. */
    private static String tbIds(EncyclopediaBaseFragment list) {
        int n = list.mListInfos.size();
        // For ten items from 6012 down to 6003 this gives "6012..6003 (10)". It needs at least one
        // item.
        return list.mListInfos.get(0).getTbId() + ".." + list.mListInfos.get(n - 1).getTbId() + " (" + n + ")";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void firstTabListsTheArticlesWithATurningBannerAndOpensThem() throws Exception {
        openTab();
        EncyclopediaBaseFragment list = list(0);
        assertTrue(list instanceof BoneEncyclopediaFragment);
        assertEquals("6012..6003 (10)", tbIds(list));
        ListView listView = (ListView) list.getView().findViewById(R.id.listview);
        // Position 0 is the header with the banner, so position 1 is the first article.
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("骨质疏松的早期信号 王建国 12-28 09:10",
                text(row, R.id.content) + " " + text(row, R.id.author) + " " + text(row, R.id.time));
        final ImageView picture = (ImageView) row.findViewById(R.id.imageview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return picture.getScaleType() == ImageView.ScaleType.FIT_XY; // the server's picture arrived
            }
        });

        // the three selected articles make the banner, which turns every 4 s
        assertEquals(3, ((LinearLayout) list.getView().findViewById(R.id.pointer_layout)).getChildCount());
        ViewPager poster = (ViewPager) list.getView().findViewById(R.id.poster_pager);
        // Idling 4.1 s lets the banner make one 4 s turn, to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, poster.getCurrentItem());
        assertEquals("膝关节为什么会咔咔响", text(list.getView(), R.id.indicator_text));

        // the buttons switch to the other two categories
        host.findViewById(R.id.group_heal).performClick();
        assertEquals("7012", list(1).mListInfos.get(0).getTbId());
        host.findViewById(R.id.group_recovery).performClick();
        assertEquals("8012", list(2).mListInfos.get(0).getTbId());

        // a row and a banner page open the article
        listView.performItemClick(row, 2, 0);
        assertEquals("TB6011", startNext(EncyclopediaArticleDetailActivity.class).getIntent().getStringExtra("gid_key"));
        poster.getChildAt(0).performClick();
        startNext(EncyclopediaArticleDetailActivity.class);
    }

    @Test
    public void loadMoreAsksForThePageAfterTheLastItemAndPullingReloads() throws Exception {
        openTab();
        // with exactly one item listed, the next page follows that item (each list class)
        for (int page = 1; page <= 2; page++) {
            host.findViewById(page == 1 ? R.id.group_heal : R.id.group_recovery).performClick();
            EncyclopediaBaseFragment list = list(page);
            // Items 1 to 9 are dropped, leaving only x012. The ListView's adapter is a
            // HeaderViewListAdapter, so the wrapped adapter is the one told of the change.
            list.mListInfos.subList(1, 10).clear();
            ListView listView = (ListView) list.getView().findViewById(R.id.listview);
            ((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
            loadMore(list);
            // Load more asks for the page after x012 and appends x011 down to x002: 1 + 10 = 11
            // items.
            assertEquals(page == 1 ? "7012..7002 (11)" : "8012..8002 (11)", tbIds(list));
            assertEquals(page == 1 ? "7011" : "8011", list.mListInfos.get(1).getTbId());
        }

        final EncyclopediaBaseFragment list = list(0);
        loadMore(list);
        // Ten items plus the next page's 6002 and 6001 make 12. A further load returns nothing and
        // the count stays.
        assertEquals("6012..6001 (12)", tbIds(list));
        assertEquals("点击加载更多", text(list.getView(), R.id.load_more));
        loadMore(list);
        assertEquals("6012..6001 (12)", tbIds(list));
        assertEquals("没有更多了", text(list.getView(), R.id.load_more)); // an empty page says so

        // a pull down the list reloads the first page
        View swipe = list.getView().findViewById(R.id.container);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 60, 400, 400};
        for (int i = 0; i < ys.length; i++) {
            // A drag at x 100 from y 10 through 60 to 400, then up, with events 50 ms apart, makes
            // the swipe container refresh. The list returns to its first page of 10.
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, ys[i], 0));
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.mListInfos.size() == 10;
            }
        });
    }

    /** The first category's list, searched by the word the test sets, as a list class supplies its data. */
    public static class SearchedList extends EncyclopediaBaseFragment {
        volatile String keyword;

        @Override
        protected void fetchData(Callback<OrthorpedicsGuideEntity> callback) {
            // fetchData is where a list class supplies its data. Here the keyword set by the test
            // goes into the same query the first category uses.
            EncyclpediaManager.getInstance().fetchOrthopedicsGuideData(keyword, null, 10, 6, null, callback);
        }
    }

    @Test
    public void aReloadWithNoSelectedArticleLeavesTheBannerTurning() throws Exception {
        openTab();
        final SearchedList list = new SearchedList();
        // The fragment is added to the activity's content view outside the pager, then idled so it
        // is created.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // With no keyword set yet, the list holds the same ten articles as the first category.
        assertEquals("6012..6003 (10)", tbIds(list(list)));

        list.keyword = "半月板"; // one article, not selected
        // The refresh reloads with the keyword. Its single result is not a selected article, yet
        // the banner still shows and turns to page 1 as before.
        list.onRefresh();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.mListInfos.size() == 1;
            }
        });
        ViewPager poster = (ViewPager) list.getView().findViewById(R.id.poster_pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, poster.getCurrentItem());
        assertEquals("膝关节为什么会咔咔响", text(list.getView(), R.id.indicator_text));
    }

    @Test
    public void encyclopediaActivityOpensWithItsButtonsAndLists() throws Exception {
        // EncyclopediaActivity hosts the same pager, so list(0) finds the first page under the
        // same tag with host set to it.
        host = Robolectric.buildActivity(EncyclopediaActivity.class).setup().get();
        assertTrue(host.findViewById(R.id.group_encyclopedia).isShown());
        assertTrue(list(0) instanceof BoneEncyclopediaFragment);
    }
}

/*
 * Tests for the article screen, each opening an article through its launch method and waiting
 * until the screen has its WebView. tapMenu opens the title bar's popup and reads the first
 * entry's label and icon before tapping an entry. So a test sees the collect state as it was
 * shown, and prompt then waits for the dialog text that the collect reply brings. The collect
 * state lives on the server, so a fresh open shows what the last tap stored.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.share.SharePopupWindow;

public class EncyclopediaArticleDetailActivityTest extends AppTestCase {

    /** Opens the article as a list row does. */
    private static EncyclopediaArticleDetailActivity open(String gid) throws Exception {
        // The third argument is passed as a list row passes it, and startNext takes the activity
        // this launch produced.
        EncyclopediaArticleDetailActivity.launch(RuntimeEnvironment.getApplication(), gid, false);
        return awaitPage(startNext(EncyclopediaArticleDetailActivity.class));
    }

    /** Waits until the article's page is in the WebView. */
    static EncyclopediaArticleDetailActivity awaitPage(final EncyclopediaArticleDetailActivity detail)
            throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The check is only that a view with this id exists in the screen.
                return detail.findViewById(R.id.webView) != null;
            }
        });
        return detail;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Opens the title bar's menu and taps an entry: the first collects or uncollects, the second shares.
     * Gives the first entry as the menu showed it, with " *" for the "collected" icon.
     */
    static String tapMenu(EncyclopediaArticleDetailActivity detail, int entry) {
        detail.getActionBar().getCustomView().findViewById(R.id.title_iv_right).performClick();
        View menu = latestPopup().getContentView();
        ImageView icon = (ImageView) menu.findViewById(R.id.pop_iv_first);
        // " *" is added only when the icon was created from R.mipmap.collect, e.g. "取消收藏 *" for an
        // article already collected.
        String shown = ((TextView) menu.findViewById(R.id.pop_tv_first)).getText()
                + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.collect ? " *" : "");
        // The tap comes after the label is read, because a collect reply can change the label.
        menu.findViewById(entry).performClick();
        return shown;
    }

    /** Waits for the prompt that a collect reply shows. */
    static void prompt(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // No dialog may have been shown yet, so null is treated as "not yet".
                return dialog != null
                        && text.equals(((TextView) dialog.findViewById(R.id.waitloadingtextview)).getText().toString());
            }
        });
    }

    @Test
    public void thePageLoadsAndSignedOutCollectingAsksForLogin() throws Exception {
        EncyclopediaArticleDetailActivity detail = open("TB7010");
        WebView page = (WebView) detail.findViewById(R.id.webView);
        // The URL is the server address plus "/SDtb/", the id and ".html", e.g.
        // ".../SDtb/TB7010.html".
        assertEquals(server().url() + "/SDtb/TB7010.html", shadowOf(page).getLastLoadedUrl());
        tapMenu(detail, R.id.pop_ll_first);
        prompt("登录无效");
    }

    @Test
    public void collectAndUncollectSwitchTheButtonAreStoredAndShareOpensTheShareWindow() throws Exception {
        signIn();
        EncyclopediaArticleDetailActivity detail = open("TB6009");
        assertEquals("收藏", tapMenu(detail, R.id.pop_ll_first));
        prompt("操作成功");
        // The share tap shows the label left by the first tap's collect reply.
        assertEquals("取消收藏 *", tapMenu(detail, R.id.pop_ll_second));
        assertTrue(latestPopup() instanceof SharePopupWindow);
        assertTrue(latestPopup().isShowing());

        // a new visit shows what the server stored; so does one after uncollecting
        detail = open("TB6009");
        // Reopening reads the stored state, and this tap uncollects, so the next fresh visit shows
        // "收藏".
        assertEquals("取消收藏 *", tapMenu(detail, R.id.pop_ll_first));
        prompt("操作成功");
        assertEquals("收藏", tapMenu(open("TB6009"), R.id.pop_ll_second));
    }
}

/*
 * Checks that CommonWebviewActivity loads the exact address it is handed, through two entry
 * points. The first is the activity's own launch method. The second is the scanner library's
 * open-by-browser call made from a ScanDoctorActivity. Each case reads the WebView's last loaded
 * URL from the activity the app started.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.CommonWebviewActivity;

public class CommonWebviewActivityTest extends AppTestCase {

    private static String loadedUrl() {
        // startNext consumes the latest started intent and builds that activity, so each call
        // reads the page of the start just made.
        WebView page = (WebView) startNext(CommonWebviewActivity.class).findViewById(R.id.webview);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void opensTheUrlItIsGivenFromLaunchAndFromTheScanner() throws Exception {
        // Only the requested address is compared, never the page content, so any path on the
        // server works.
        String url = server().url() + "/SDtb/TB6012.html";
        CommonWebviewActivity.launch(RuntimeEnvironment.getApplication(), url);
        assertEquals(url, loadedUrl());

        // the scanner library's "open URL", with the browser ScanDoctorActivity sets up for it
        ScanDoctorActivity scan = Robolectric.buildActivity(ScanDoctorActivity.class).setup().get();
        // ScanDoctorActivity must be set up first, because the library opens the address through
        // the browser that this activity configures.
        KaKaLibUtils.openAnUrlByBrowser(scan, server().url() + "/SDtb/TB7012.html");
        assertEquals(server().url() + "/SDtb/TB7012.html", loadedUrl());
    }
}

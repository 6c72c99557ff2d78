/*
 * An example of the scanner library's dialogs (com.cyrarex.kakalib.views), which this app itself never shows. Over the
 * scanner screen (ScanDoctorActivity, which sets the library's in-app browser) it shows each dialog in turn with
 * example content and saves a picture of each to target/screenshots/; it taps the URL dialog, so that the in-app
 * browser (CommonWebviewActivity) opens that URL on the stand-in server, and saves the browser's picture too.
 * Run by README's command:
 *   mvn -q test -Dtest=KakaLibExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.views.KakaLibLoadingDialogFragment;
import com.cyrarex.kakalib.views.KakaLibProductDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQRUrlDialogFragment;
import com.cyrarex.kakalib.views.KakaLibQrTextDialogFragment;
import com.cyrarex.kakalib.views.KakaLibScanHelpDialogFragment;
import com.cyrarex.kakalib.views.KakaLibServerErrorDialogFragment;
import com.cyrarex.kakalib.views.KakaLibTextDialogFragment;
import com.google.gson.Gson;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.activity.ScanDoctorActivity;
import com.sytenia.bonedict.patient.custom.CommonWebviewActivity;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KakaLibExample {

    @Test
    public void showDialogs() throws Exception {
        StubServer server = StubServer.start(0, 10000L, new File("stubs/server/data"));
        System.setProperty("bonedict.server", server.url());
        try {
            scan = Robolectric.buildActivity(ScanDoctorActivity.class).setup().get();
            show(KakaLibScanHelpDialogFragment.newInstance()).dismiss();
            show(KakaLibTextDialogFragment.newInstance("请将医生的二维码放入框内，即可自动扫描")).dismiss();
            DialogFragment qrText = show(KakaLibQrTextDialogFragment.newInstance("复查时间：周三上午九点，请带上膝关节X光片"));
            qrText.getView().findViewById(R.id.qr_text_copy).performClick();
            System.out.println("copy: " + ShadowToast.getTextOfLatestToast());
            qrText.dismiss();

            // an article page of the stand-in server; tapping the dialog opens it in the in-app browser
            show(KakaLibQRUrlDialogFragment.newInstance(server.url() + "/SDtb/TB6012.html")).getView().performClick();
            Intent intent = shadowOf(scan).getNextStartedActivity();
            assertEquals(CommonWebviewActivity.class.getName(), intent.getComponent().getClassName());
            Activity browser = Robolectric.buildActivity(CommonWebviewActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            WebView page = (WebView) browser.findViewById(R.id.webview);
            System.out.println("browser: " + shadowOf(page).getLastLoadedUrl());
            save(browser.getWindow().getDecorView(), "CommonWebviewActivity");

            show(KakaLibServerErrorDialogFragment.newInstance("服务器繁忙，请稍后再试", "6901234567892")).dismiss();
            show(KakaLibProductDialogFragment.newInstance(new Gson().fromJson(
                    "{keyword:'医用护膝',offLinePrice:128,onLinePrice:99}", ProductInfo.class), "{}")).dismiss();
            show(KakaLibLoadingDialogFragment.newInstance());
        } finally {
            server.stop();
        }
    }

    private ScanDoctorActivity scan;
    private int shown;

    /** Shows the dialog over the scanner screen, as the library does, and saves its picture. */
    private DialogFragment show(DialogFragment dialog) throws Exception {
        String name = dialog.getClass().getSimpleName();
        dialog.show(scan.getSupportFragmentManager(), name);
        scan.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog: " + name);
        save(dialog.getDialog().getWindow().getDecorView(), name);
        return dialog;
    }

    private void save(View window, String name) throws Exception {
        StartApp.save(window, "kakalib-" + ++shown + "-" + name);
    }
}

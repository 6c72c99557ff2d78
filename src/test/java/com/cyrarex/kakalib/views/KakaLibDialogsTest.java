/*
 * Robolectric test that opens each of the scanner library's dialog fragments on one
 * FragmentActivity and reads back the views they fill. show commits a dialog, runs the main looper
 * and returns the dialog's content view. The text, prices and running helpers then read TextViews
 * and the loading animation from that view. The dialogs are never dismissed, so each later dialog
 * is added on top of the earlier ones in the same fragment manager.
 */
package com.cyrarex.kakalib.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.cyrarex.kakalib.api.beans.DBarcodeInfoResult;
import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.util.KaKaLibConfig;
import com.google.gson.Gson;
import com.sytenia.bonedict.patient.AppTestCase;
import com.sytenia.bonedict.patient.R;

/** Each of the scanner library's dialogs opens with the resources it looks up by name and shows what it is given. */
public class KakaLibDialogsTest extends AppTestCase {

    /**
     * setup() takes the activity through create, start and resume, so the fragment manager accepts
     * dialog commits straight away.
     */
    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void eachDialogShowsWhatItIsGiven() {
        KakaLibTextDialogFragment aim = KakaLibTextDialogFragment.newInstance("请对准条码");
        aim.setTextColor(Color.RED);
        View aimView = show(aim);
        assertEquals("请对准条码", text(aimView, R.id.aaa));
        // The colour was set before the dialog had a view. This check proves the fragment applies
        // it to the text view once the view exists.
        assertEquals(Color.RED, ((TextView) aimView.findViewById(R.id.aaa)).getCurrentTextColor());
        // Only the barcode digits are passed in; the dialog itself adds the "条码: " prefix.
        assertEquals("条码: 6901234567892", text(show(UgcWillUpdateDialog.newInstance("6901234567892")), R.id.barCode));
        View qrText = show(KakaLibQrTextDialogFragment.newInstance("复查时间 周三上午"));
        assertEquals("复查时间 周三上午", text(qrText, R.id.dailog_qr_content));
        qrText.findViewById(R.id.qr_text_copy).performClick();
        // Clicking copy must raise a toast whose text is exactly the library's kakalib_copyed
        // string.
        assertEquals(host.getString(R.string.kakalib_copyed), ShadowToast.getTextOfLatestToast());

        KakaLibQRUrlDialogFragment url = KakaLibQRUrlDialogFragment.newInstance("http://clinic.example/a");
        View urlView = show(url);
        assertEquals("http://clinic.example/a", text(urlView, R.id.dailog_qr_content));
        assertEquals(host.getString(R.string.kakalib_url_safe_checking), text(urlView, R.id.dailog_qr_url_status));
        // Before any result arrives, the URL dialog shows the checking status and its loading
        // animation is running.
        assertTrue(running(urlView));
        // Gson reads these unquoted keys leniently and leaves unnamed fields at their defaults.
        // With urlWhite true, the status changes to the white text.
        url.updateStatusUrlResult(new Gson().fromJson("{urlWhite:true}", DBarcodeInfoResult.class));
        assertEquals(host.getString(R.string.kakalib_url_white), text(urlView, R.id.dailog_qr_url_status));
        // A black result also carries content, which replaces the address shown. The dialog can
        // therefore display a URL different from the one it opened with.
        url.updateStatusUrlResult(new Gson().fromJson("{urlBlack:true,content:'http://bad.example'}",
                DBarcodeInfoResult.class));
        assertEquals(host.getString(R.string.kakalib_url_black), text(urlView, R.id.dailog_qr_url_status));
        assertEquals("http://bad.example", text(urlView, R.id.dailog_qr_content));

        View product = show(KakaLibProductDialogFragment.newInstance(new Gson().fromJson(
                "{keyword:'矿泉水',offLinePrice:3.5,onLinePrice:2.0}", ProductInfo.class), "{}"));
        // The expected saving is 3.5 − 2.0 = 1.5, given to kakalib_save as "1.50". The dialog must
        // therefore format the difference with two decimals.
        assertEquals("矿泉水 ￥3.5 ￥2.0 " + host.getString(R.string.kakalib_save, "1.50"), prices(product));

        View error = show(KakaLibServerErrorDialogFragment.newInstance("服务器繁忙", "6901234567892"));
        assertEquals("服务器繁忙", text(error, R.id.textViewProductErrorTitle));
        assertEquals("6901234567892", text(error, R.id.textViewProductErrorBarcode));
        assertEquals("某品牌护膝", text(show(KakaLibProductNotInServerErrorDialogFragment.newInstance(
                "某品牌护膝", "6901234567892")), R.id.textViewProductTitle));
        // These two dialogs take no arguments; the test only checks that they open and show.
        show(KakaLibScanHelpDialogFragment.newInstance());
        show(KakaLibPosterNotMatchDialogFragment.newInstance());
        assertTrue(running(show(KakaLibLoadingDialogFragment.newInstance())));
        assertEquals(host.getString(R.string.kakalib_huoyan_ad_download),
                text(show(new KakaLibHuoyanADDialogFragment()), R.id.buttonDownloadHuoyan));

        // needInitAnim is a static library flag and must be set before the dialog is created.
        // Nothing here sets it back afterwards.
        KaKaLibConfig.needInitAnim = true;
        KakaLibInitAnimDialogFragment init = KakaLibInitAnimDialogFragment.newInstance();
        show(init);
        // The animation and the dismissal run on the main looper's clock. Advancing that clock by
        // one second lets them finish, after which the fragment is no longer added.
        init.startAnimAndDismissDialog();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(init.isAdded());
    }

    /** Opens the dialog through the host's fragment manager, as the library does, and gives its content. */
    private View show(DialogFragment dialog) {
        // The class's simple name serves as the tag, so each dialog type is added under its own
        // tag.
        dialog.show(host.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        // executePendingTransactions performs the commit now, and idling runs what the commit
        // posted. Only after both does getDialog and getView return the shown dialog and its
        // content.
        host.getSupportFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private static boolean running(View view) {
        // Assumes the loading image holds an AnimationDrawable. Any other drawable type fails the
        // cast instead of returning false.
        return ((AnimationDrawable) ((ImageView) view.findViewById(R.id.loadingImageView)).getDrawable()).isRunning();
    }

    private static String prices(View view) {
        // Joins the title, offline price, online price and saving hint with single spaces, so one
        // string comparison covers all four views.
        return text(view, R.id.dialog_product_title) + " " + text(view, R.id.product_offline_price) + " "
                + text(view, R.id.product_online_price) + " " + text(view, R.id.product_online_price_hint);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Shows a scanned URL with a live safety-check status, and lets the user copy the URL or open it
 * in a browser. onCreateView reads the URL from the arguments and checks network availability. It
 * then shows either the spinning "checking" state or the network-error state. Later the caller
 * passes the lookup result to updateStatusUrlResult. That method stops the spinner and switches to
 * the blacklisted, whitelisted or unknown look. It may also replace the stored URL with the
 * result's content, so the onClick override opens whatever URL was last shown.
 */
package com.cyrarex.kakalib.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.DBarcodeInfoResult;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.cyrarex.kakalib.util.common.NetWork;
import com.sytenia.bonedict.patient.R;

public class KakaLibQRUrlDialogFragment extends KaDialogFragment {

    private ImageView qrUrlImg;
    private TextView qrUrlSafeStatusTextView;
    private TextView qrUrlTextView;
    private String url;
    private ImageView qrUrlSafeStatusImageView;
    /**
     * Set once in onCreateView from the network check and never changed afterwards.
     */
    private boolean networkError;
    private ImageView loadingImageView;
    /**
     * Flipped to true in onDestroyView so a result that arrives late does not touch views that no
     * longer belong to a live layout.
     */
    private boolean viewDestroyed;

    /**
     * Passes the URL through the fragment arguments, where onCreateView reads it back under the
     * same "url" key.
     */
    public static KakaLibQRUrlDialogFragment newInstance(String url) {
        KakaLibQRUrlDialogFragment f = new KakaLibQRUrlDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewDestroyed = false;
        url = getArguments().getString("url");
        // Decided once when the view is built. If the network returns later, this dialog does not
        // retry; it only changes state through updateStatusUrlResult.
        networkError = !NetWork.isNetworkAvailable(getActivity());
        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_dialog_qr_url_result", R.mipmap.bg_bt_pause), container, false);

        qrUrlImg = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "qr_url_icon", R.id.qr_url_icon));
        qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_text_icon", com.avoscloud.leanchatlib.R.drawable.emoji_frowning));

        qrUrlSafeStatusImageView = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "qr_url_icon_safe_status", R.id.qr_url_icon_safe_status));
        // Stays hidden until a result says the URL is not blacklisted, or until the network-error
        // state shows the unknown icon.
        qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);
        loadingImageView = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "loadingImageView", R.id.loadingImageView));

        qrUrlTextView = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dailog_qr_content", R.id.dailog_qr_content));
        qrUrlTextView.setText(url);
        qrUrlTextView.setTextColor(Color.BLUE);
        qrUrlSafeStatusTextView = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dailog_qr_url_status", R.id.dailog_qr_url_status));
        View qrTextCopy = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "qr_text_copy", R.id.qr_text_copy));
        // The copy button copies the current url field. That field may already hold the content
        // from a result rather than the original argument, and a toast reports whether the
        // clipboard write succeeded.
        qrTextCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (KaKaLibUtils.copyTextToClipboard(getActivity(), url)) {
                    ToastUtil.toastShortMsg(getActivity(), KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_copyed", com.avoscloud.leanchatlib.R.dimen.chat_BottomHeight_editText));
                } else {
                    ToastUtil.toastShortMsg(getActivity(), KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_copyError", com.avoscloud.leanchatlib.R.dimen.chat_ContentMaxWidth));
                }
            }
        });

        // Exactly one initial state is shown. Only the checking branch starts the loading
        // animation, so the error branch leaves loadingImageView at its layout visibility.
        if (!networkError) {
            updateStatusChecking();
        } else {
            updateStatusNetworkError();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set after super so any later call to updateStatusUrlResult returns early instead of
        // updating detached views.
        viewDestroyed = true;
    }

    @SuppressLint("ResourceAsColor")
    public void updateStatusChecking() {
        qrUrlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_url_safe_checking", com.avoscloud.leanchatlib.R.dimen.chat_MaxNameWidth));
        qrUrlSafeStatusTextView.setTextColor(KakaLibResourceUtil.getColorByName(getActivity(), "kakalib_color_gray", 2131099649));
        loadingImageView.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        animationDrawable.start();

        qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_web_icon", com.avoscloud.leanchatlib.R.drawable.emoji_no_mouth));
        qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ResourceAsColor")
    public void updateStatusUrlResult(DBarcodeInfoResult dBarcodeSafeResult) {
        if (viewDestroyed || null == getActivity() || null == this || isDetached()) {
            return;
        }
        // The spinner is hidden and stopped before any branch, so every result, including null,
        // ends the checking state.
        loadingImageView.setVisibility(View.GONE);
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImageView.getDrawable();
        animationDrawable.stop();
        // A null result is treated as a failed lookup and shows the same state as having no
        // network.
        if (dBarcodeSafeResult == null) {
            updateStatusNetworkError();
        } else {
            // Empty or null content keeps the original URL both on screen and for copy and open.
            if (!TextUtils.isEmpty(dBarcodeSafeResult.getContent())) {
                qrUrlTextView.setText(dBarcodeSafeResult.getContent());
                url = dBarcodeSafeResult.getContent();
            }
            // The blacklist check wins over the whitelist check, so a result flagged both ways
            // shows as blacklisted, with red text and the status icon hidden.
            if (dBarcodeSafeResult.isUrlBlack()) {
                qrUrlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_url_black", com.avoscloud.leanchatlib.R.dimen.chat_bottom_more_height));
                qrUrlSafeStatusTextView.setTextColor(Color.RED);
                qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_black_icon", com.avoscloud.leanchatlib.R.drawable.emoji_mask));
                qrUrlSafeStatusImageView.setVisibility(View.INVISIBLE);
            } else {
                qrUrlImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_web_icon", com.avoscloud.leanchatlib.R.drawable.emoji_no_mouth));
                qrUrlSafeStatusImageView.setVisibility(View.VISIBLE);
                KakaLibLog.Logd("TAG", "getActivity() ==" + getActivity());
                qrUrlSafeStatusTextView.setTextColor(KakaLibResourceUtil.getColorByName(getActivity(), "kakalib_color_gray", 2131099649));
                // With no blacklist flag, the result shows white when isUrlWhite is true and
                // unknown otherwise, always in gray text with the status icon visible.
                if (dBarcodeSafeResult.isUrlWhite()) {
                    qrUrlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_url_white", com.avoscloud.leanchatlib.R.dimen.chat_item_base_left_marginToUsername));
                    qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_white", com.avoscloud.leanchatlib.R.drawable.emoji_open_mouth));
                } else {
                    qrUrlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_url_unknow", com.avoscloud.leanchatlib.R.dimen.chat_playBtnWidth));
                    qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_unknown", com.avoscloud.leanchatlib.R.drawable.emoji_neutral_face));
                }
            }
        }

    }

    /**
     * Only sets the status text and the unknown icon. It leaves the text colour and the main icon
     * as they were before.
     */
    private void updateStatusNetworkError() {
        qrUrlSafeStatusImageView.setVisibility(View.VISIBLE);
        qrUrlSafeStatusTextView.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_url_safe_checking_netwrong", com.avoscloud.leanchatlib.R.dimen.chat_avatarSize));
        qrUrlSafeStatusImageView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_url_unknown", com.avoscloud.leanchatlib.R.drawable.emoji_neutral_face));
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Opens the url field, so after a result with content, the browser gets that content
        // rather than the URL from the arguments.
        KaKaLibUtils.openAnUrlByBrowser(getActivity(), this.url);
    }
}

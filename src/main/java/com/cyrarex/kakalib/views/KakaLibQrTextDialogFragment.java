/*
 * Shows scanned plain text in a dialog with a copy-to-clipboard button. The text goes in through
 * the arguments and is kept in mText, so the copy action always works on the raw text. The
 * on-screen version comes from setTextViewFilterUrl instead.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.ToastUtil;
import com.sytenia.bonedict.patient.R;

public class KakaLibQrTextDialogFragment extends KaDialogFragment implements View.OnClickListener {
    /**
     * Read from the "text" argument in onCreateView; the copy listener reads it later.
     */
    private String mText;

    /**
     * Stores the text under "text", the key that onCreateView reads back.
     */
    public static KakaLibQrTextDialogFragment newInstance(String text) {
        KakaLibQrTextDialogFragment f = new KakaLibQrTextDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mText = getArguments().getString("text");
        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_dialog_qr_text_result", R.mipmap.bg_bt_index_start_pressed), container, false);

        final ImageView qrTypeImg = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "qr_product_img", R.id.qr_product_img));
        qrTypeImg.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_text_icon", com.avoscloud.leanchatlib.R.drawable.emoji_frowning));
        TextView qrContent = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dailog_qr_content", R.id.dailog_qr_content));
        // Rendering is left to setTextViewFilterUrl, but copying below uses mText unchanged.
        KaKaLibUtils.setTextViewFilterUrl(getActivity(), qrContent, mText);
        View qrTextCopy = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "qr_text_copy", R.id.qr_text_copy));
        qrTextCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A toast tells the user whether the clipboard write succeeded.
                if (KaKaLibUtils.copyTextToClipboard(getActivity(), mText)) {
                    ToastUtil.toastShortMsg(getActivity(), KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_copyed", com.avoscloud.leanchatlib.R.dimen.chat_BottomHeight_editText));
                } else {
                    ToastUtil.toastShortMsg(getActivity(), KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_copyError", com.avoscloud.leanchatlib.R.dimen.chat_ContentMaxWidth));
                }
            }
        });
        return v;
    }

    /**
     * Satisfies both the interface and the base class; clicks routed here do nothing.
     */
    @Override
    public void onClick(View v) {
    }
}

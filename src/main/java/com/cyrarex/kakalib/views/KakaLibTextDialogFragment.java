/*
 * Shows one text message in a dialog, with an optional text colour and size. The setters only
 * store values, and onCreateView reads them once when it applies them.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

public class KakaLibTextDialogFragment extends KaDialogFragment {
    /**
     * Zero means unset and keeps the layout colour; any other colour int, opaque ones such as
     * 0xFF000000 (negative in Java) included, is applied.
     */
    private int textColor;
    /**
     * Zero or negative keeps the layout size. Positive values go to TextView.setTextSize, which
     * treats them as scaled pixels.
     */
    private int textSize;

    /**
     * Must be called before the view is created to take effect. The value is not saved in the
     * arguments, so a recreated fragment falls back to zero.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The message is stored under "Text", the key onCreateView reads back.
     */
    public static KakaLibTextDialogFragment newInstance(String text) {
        KakaLibTextDialogFragment dialog = new KakaLibTextDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Text", text);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String text = getArguments().getString("Text");
        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_one_text_msg_dialog", R.mipmap.bg_connect_connecting), container, false);
        TextView textView = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "aaa", R.id.aaa));
        // Zero is the unset marker, so fully transparent black cannot be chosen as a colour.
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }
        if (textSize > 0) {
            textView.setTextSize(textSize);
        }

        textView.setText(text);
        return v;
    }
}

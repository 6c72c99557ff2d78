/*
 * Inflates a static scan-help layout with no arguments, state or behaviour of its own.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

public class KakaLibScanHelpDialogFragment extends KaDialogFragment {


    public static KakaLibScanHelpDialogFragment newInstance() {
        return new KakaLibScanHelpDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_scan_help_dialog", R.mipmap.bg_launch), container, false);
        return v;
    }

    /**
     * Clicks routed here from the base class do nothing.
     */
    @Override
    public void onClick(View v) {


    }
}

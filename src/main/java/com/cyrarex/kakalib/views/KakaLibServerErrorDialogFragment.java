/*
 * Shows an error message and the scanned code, with a button that opens a search through
 * KakaLibCallTaoBaoClientUtil and then closes the dialog. The create, resume, pause and destroy
 * callbacks each report to UserTrackHelper under the single pageName, so page tracking follows the
 * fragment lifecycle. The button click is tracked under the same name with a suffix.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrarex.kakalib.util.KakaLibCallTaoBaoClientUtil;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.UserTrackHelper;
import com.sytenia.bonedict.patient.R;

public class KakaLibServerErrorDialogFragment extends KaDialogFragment {


    /**
     * Both values travel in the arguments under "Error" and "productCode", and onCreateView reads
     * them back under the same keys.
     */
    public static KakaLibServerErrorDialogFragment newInstance(String error, String productCode) {
        KakaLibServerErrorDialogFragment dialog = new KakaLibServerErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Error", error);
        bundle.putString("productCode", productCode);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Shared by every tracking call, so the lifecycle events and the button event group under one
     * page.
     */
    private String pageName = "huoyansdk_barcode_nobarcode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super, as in the other lifecycle hooks, so tracking follows the framework's
        // own handling of each stage.
        UserTrackHelper.onCreatePage(pageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserTrackHelper.onResumePage(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        UserTrackHelper.onPausePage(pageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserTrackHelper.onDestroyPage(pageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String error = getArguments().getString("Error");
        String productCode = getArguments().getString("productCode");
        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_server_error_dialog", R.mipmap.bg_h_cover), container, false);
        TextView textViewProductErrorTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "textViewProductErrorTitle", R.id.textViewProductErrorTitle));
        textViewProductErrorTitle.setText(error);
        TextView textViewProductErrorBarcode = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "textViewProductErrorBarcode", R.id.textViewProductErrorBarcode));
        textViewProductErrorBarcode.setText(productCode);
        // The click is tracked as pageName plus "_search", for example
        // "huoyansdk_barcode_nobarcode_search". Then the search opens with a null argument, and
        // dismiss closes this dialog.
        v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "buttonProductError2Search", R.id.buttonProductError2Search)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTrackHelper.onButtonClick(pageName + "_search");
                KakaLibCallTaoBaoClientUtil.goTaobaoClientSearchListActivity(getActivity(), null);
                dismiss();
            }
        });
        return v;
    }

    /**
     * Clicks routed here from the base class do nothing.
     */
    @Override
    public void onClick(View v) {


    }
}

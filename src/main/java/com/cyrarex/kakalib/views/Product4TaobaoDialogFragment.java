/*
 * Shows a scanned product as a plain Fragment: its title, a picture and its offline and online
 * prices, plus a hint comparing the two prices. onCreateView parses both price strings by dropping
 * their last character, so a price that fails to parse counts as zero, and the visibility rules
 * then hide the parts that have no price. The picture only loads when setImageBinder was called
 * before the view was created. A click anywhere on the root view is passed on to the listener
 * given through setOnClickListener.
 */
package com.cyrarex.kakalib.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.taobao.imagebinder.ImageBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.TBBarcodeResult;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.sytenia.bonedict.patient.R;

public class Product4TaobaoDialogFragment extends Fragment implements View.OnClickListener {
    /**
     * Deserialized from the "product" argument in onCreateView.
     */
    private TBBarcodeResult mProductInfo;
    /**
     * Optional; without it, or without a picture URL, a fixed goods icon is shown instead.
     */
    private ImageBinder mImageBinder;
    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setImageBinder(ImageBinder mImageBinder) {
        this.mImageBinder = mImageBinder;
    }

    /**
     * Used as the log tag for the picture URL.
     */
    public static final String TAG = "ProductDialogFragment";

    /**
     * Returns null for a null product, so callers must check before adding the fragment.
     */
    public static Product4TaobaoDialogFragment newInstance(TBBarcodeResult info) {
        if (info == null)
            return null;
        Product4TaobaoDialogFragment f = new Product4TaobaoDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("product", info);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mProductInfo = (TBBarcodeResult) getArguments().getSerializable("product");
        String offlineString;
        String onlineString;
        float offline = 0;
        float online = 0;
        try {
            // Drops the last character before parsing; for example "12.5x" becomes 12.5. A null or
            // empty string, or text that is not a number, throws and is caught, leaving the price
            // at 0.
            offlineString = mProductInfo.getOffline().substring(0, mProductInfo.getOffline().length() - 1);
            offline = Float.valueOf(offlineString);
        } catch (Exception e) {

        }
        try {
            onlineString = mProductInfo.getOnline().substring(0, mProductInfo.getOnline().length() - 1);
            online = Float.valueOf(onlineString);
        } catch (Exception e) {
        }


        View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(), "kakalib_product_4_taobao_info_dialog", R.mipmap.bg_connect_leg_right), container, false);

        View offlinePriceContainer = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "offlinepricecontainer", R.id.offlinepricecontainer));

        // The offline block is shown only for a positive price. Float concatenation prints 10 as
        // "￥10.0".
        if (offline > 0) {
            TextView offlinePrice = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_offline_price", R.id.product_offline_price));
            offlinePrice.setText("￥" + offline);
            offlinePriceContainer.setVisibility(View.VISIBLE);
        } else {
            offlinePriceContainer.setVisibility(View.GONE);
        }

        TextView onlinePriceHint = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price_hint", R.id.product_online_price_hint));
        // The hint needs both prices. Online below offline shows the saving: 25 and 12 give 13,
        // which is over 10 and is formatted "13", while 8 and 5.5 give 2.5, formatted "2.50".
        if (online > 0 && offline > 0) {
            onlinePriceHint.setVisibility(View.VISIBLE);
            if (online < offline) {
                float fSave = offline - online;
                String save;
                if (fSave > 10) {
                    save = String.format("%.0f", fSave);
                } else {
                    save = String.format("%.2f", fSave);
                }
                onlinePriceHint.setText(String.format(getResources().getString(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_save", R.dimen.header_list_plan_content_margin_right)), save));
            } else if (online >= 2 * offline) {
                onlinePriceHint.setText(KakaLibResourceUtil.getStringIdByName(getActivity(), "kakalib_pieces", R.dimen.header_list_plan_content_margin_top));
            } else {
                onlinePriceHint.setVisibility(View.GONE);
            }
        } else {

            onlinePriceHint.setVisibility(View.GONE);
        }

        TextView onlinePrice = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_online_price", R.id.product_online_price));

        // Only exactly zero hides the online block, and that includes any price that failed to
        // parse.
        if (online == 0) {
            v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "onlinepricecontainer", R.id.onlinepricecontainer)).setVisibility(View.GONE);
        } else {
            onlinePrice.setText("￥" + online);
        }

        ImageView imgView = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "product_loadingImageView", R.id.product_loadingImageView));
        String pic = mProductInfo.getPic();
        if (pic != null && mImageBinder != null) {
            // Asks for the larger picture by swapping the size suffix; for example "a_60x60.jpg"
            // becomes "a_170x170.jpg", and URLs without that suffix are left as they are.
            pic = pic.replace("_60x60.jpg", "_170x170.jpg");
            KakaLibLog.Logi(TAG, "pic is =" + pic);
            mImageBinder.setImageDrawable(pic, imgView);
        } else {
            imgView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(), "kakalib_goods_icon", com.avoscloud.leanchatlib.R.drawable.chat_btn_voice_normal));
        }
        TextView productTitle = (TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(), "dialog_product_title", R.id.dialog_product_title));
        // String.valueOf turns a null keyword into the text "null" rather than throwing.
        productTitle.setText(String.valueOf(mProductInfo.getKeyword()));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view's clicks go to this fragment's onClick, which forwards them to the
        // external listener.
        if (view != null)
            view.setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Does nothing when no listener has been set.
        if (onClickListener != null)
            onClickListener.onClick(v);
    }
}

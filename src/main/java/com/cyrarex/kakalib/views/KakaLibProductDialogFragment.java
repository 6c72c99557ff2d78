/*
 * Shows product details after a barcode is recognized: offline and online prices, a savings hint,
 * an image and a title, all filled in onCreateView from a ProductInfo and a JSON string passed
 * through the arguments Bundle. Tapping the root view starts an installed app's product screen
 * through an implicit intent, or opens that app directly if the launch throws. When the app is not
 * installed, the tap opens a download URL in the browser. setImageBinder must be called before the
 * view is created for the remote image to load; otherwise a bundled icon is shown.
 */
package com.cyrarex.kakalib.views;

import android.content.Intent;
import android.os.Bundle;
import android.taobao.imagebinder.ImageBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.kakalib.api.beans.ProductInfo;
import com.cyrarex.kakalib.util.KaKaLibUtils;
import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.KakaLibResourceUtil;
import com.cyrarex.kakalib.util.TbCdn;
import com.sytenia.bonedict.patient.R;

/**
 * 生成一个条形码识别后，条码信息的对话框
 *
 */
public class KakaLibProductDialogFragment extends KaDialogFragment implements
		View.OnClickListener {

	private ImageBinder mImageBinder;
	/**
	 * Read from the arguments in onCreateView and used again in onClick for the intent extras.
	 */
	private ProductInfo mProductInfo;
	public static final String TAG = "ProductDialogFragment";

	/**
	 * Raw JSON from the caller, forwarded unchanged as the beanJson extra.
	 */
	private String jsonString;

	@Override
	public void setImageBinder(ImageBinder imageBinder) {
		mImageBinder = imageBinder;
	}

	/**
	 * Returns null for a null product, so callers must check the result; a null jsonString is
	 * stored as given.
	 */
	public static KakaLibProductDialogFragment newInstance(ProductInfo productInfo,String jsonString) {
		if (productInfo == null) {
			return null;
		}
		KakaLibProductDialogFragment d = new KakaLibProductDialogFragment();
		Bundle args = new Bundle();
		args.putString("jsonString",jsonString);
		args.putSerializable("product", productInfo);
		d.setArguments(args);
		return d;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mProductInfo = (ProductInfo) getArguments().getSerializable("product");
		jsonString=getArguments().getString("jsonString");
		// Both prices default to -1, so a getter that throws leaves a non-positive value that the
		// checks below treat as absent.
		float offlinePrice = -1.0f;
		try {
			offlinePrice = mProductInfo.getOffLinePrice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		float onlinePrice = -1.0f;
		try {
			onlinePrice = mProductInfo.getOnLinePrice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		View v = inflater.inflate(KakaLibResourceUtil.getLayoutIdByName(getActivity(),
													  "kakalib_product_info_dialog",
													  R.mipmap.bg_connect_leg_right_pressed),
								  container,
								  false);
		View offlinePriceContainer = v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
													"offlinepricecontainer",
													2131361883));

		// Only a positive offline price shows its row; for example, 12.5 prints as ￥12.5.
		if (offlinePrice > 0.0f) {
			// textViewProductOfflinePrice
			((TextView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
																	"product_offline_price",
																	2131361817))).setText("￥"
					+ offlinePrice);
			offlinePriceContainer.setVisibility(
					View.VISIBLE);
		} else {
			offlinePriceContainer.setVisibility(
					View.GONE);
		}
		TextView tvOnlinePriceHint = (TextView) v.findViewById(KakaLibResourceUtil.
																 getIdByName(getActivity(),
																	"product_online_price_hint",
																	2131361820));
		// The hint needs both prices to be positive. Offline 30 and online 18 give a saving of 12,
		// which is over 10 and prints without decimals as 12; offline 8 and online 5.5 give 2.5,
		// which prints as 2.50.
		if (onlinePrice > 0.0f && offlinePrice > 0.0f) {
			tvOnlinePriceHint.setVisibility(View.VISIBLE);
			if (onlinePrice < offlinePrice) {// 便宜XX元
				String priceSaveStr;
				float priceSave=offlinePrice-onlinePrice;
				if(priceSave>10)
					priceSaveStr=String.format("%.0f", priceSave);
				else
					priceSaveStr=String.format("%.2f", priceSave);
				
					tvOnlinePriceHint.setText(String.format(getResources().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
						"kakalib_save",
						 R.dimen.header_list_plan_content_margin_right)),
						 priceSaveStr));
							
			} else if (onlinePrice >= offlinePrice * 2) {// 便宜XX件
				tvOnlinePriceHint.setText(KakaLibResourceUtil.getStringIdByName(getActivity(),
												  "kakalib_pieces",
												  R.dimen.header_list_plan_content_margin_top));
			} else {
				tvOnlinePriceHint.setVisibility(View.GONE);
			}
		} else {
			tvOnlinePriceHint.setVisibility(View.GONE);
		}

		TextView textViewProductOnlinePrice = (TextView) v
				.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
															"product_online_price",
															2131361819));
		// An online price of 0, or the -1 of one that could not be read, hides the row; any other
		// value is printed after the ￥ sign.
		if (onlinePrice <= 0)
			v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
														"onlinepricecontainer",
														2131361818)).setVisibility(
					View.GONE);
		else
			textViewProductOnlinePrice.setText("￥" + onlinePrice);
		ImageView imgView = (ImageView) v.findViewById(KakaLibResourceUtil.getIdByName(getActivity(),
				"product_loadingImageView",
				2131361815));
		String pic = mProductInfo.getPic();
		if (pic != null && mImageBinder != null) {
			// The picture URL is passed through TbCdn.appendingCdnType with TYPE_170X170 before
			// being handed to the binder.
			pic= TbCdn.appendingCdnType(pic, TbCdn.TYPE_170X170);
			KakaLibLog.Logi(TAG, "pic is ="+pic);
			mImageBinder.setImageDrawable(pic, imgView);
		} else {
			if (mImageBinder == null) {
				KakaLibLog.Loge(TAG, " mImageBinder == null ,must need init");
			}
			imgView.setImageResource(KakaLibResourceUtil.getDrawableIdByName(getActivity(),
					"kakalib_goods_icon",com.avoscloud.leanchatlib.R.drawable.chat_btn_voice_normal));
		}
		TextView productTitle = ((TextView) v.findViewById(KakaLibResourceUtil
															   .getIdByName(getActivity(),
																  "dialog_product_title",
																  2131361816)));
		// String.valueOf turns a null keyword into the text "null" instead of throwing.
		productTitle.setText(String.valueOf(mProductInfo.getKeyword()));

		return v;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (view != null) {
			// The whole root view is the click target, and onClick below handles it.
			view.setOnClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);


		// Installation is checked again on every tap, so installing the app while the dialog is
		// open changes the action.
		boolean isHuoyanInstalled = KaKaLibUtils.isAppInstalled(getActivity(),
				getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
						"kakalib_kaka_package_name",
						R.dimen.activity_my_device_icon_status_margin_top)));
			if (isHuoyanInstalled) {
				try {
					if (mProductInfo != null) {
						// 启动已安装应用的商品界面
						Intent intent = new Intent("com.cyrarex.kaka.CardList");
						intent.putExtra("code", mProductInfo.getBarcode());
						intent.putExtra("title", mProductInfo.getTitle());
						intent.putExtra("img", mProductInfo.getPic());
						intent.putExtra("beanJson", jsonString);
						startActivity(intent);
					}

				} catch (Exception e) {
					//可能没找到对应的activity 直接打开该app
					KaKaLibUtils.openApp(getActivity(),
							getActivity().getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
									"kakalib_kaka_package_name",
									R.dimen.activity_my_device_icon_status_margin_top)));
				}
			} else {
			// When the app is not installed, the download URL from string resources opens in the
			// browser.
			KaKaLibUtils
			.openAnUrlByBrowser(getActivity(), 
					getActivity()
					.getString(KakaLibResourceUtil.getStringIdByName(getActivity(),
							"kakalib_url_huoyan_apk_download",
							R.dimen.activity_my_device_button_margin_bottom)));

			}

	}
}

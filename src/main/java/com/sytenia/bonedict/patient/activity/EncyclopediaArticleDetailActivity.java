/*
 * Shows one encyclopedia article, named by a gid passed in the launch intent, and offers collect
 * and share actions from a popup menu. onCreate reads the extras and fetches the article. On
 * success, the detail URL goes into a web-view fragment, the title and collection state are
 * stored, and mLoadFinished is set, which gates both popup actions. Collecting sends a 1 or 0
 * request and, on a success code, records the local status and refreshes the cached popup icon and
 * text. The popup is rebuilt on every tap of the title bar's right image and reads those cached
 * fields.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.entity.CollectConferenceResultModel;
import com.sytenia.bonedict.patient.entity.OrthopedicsGuideArticleEntity;
import com.sytenia.bonedict.patient.entity.OrthopedicsGuideArticleModel;
import com.sytenia.bonedict.patient.fragment.BaseWebViewFragment;
import com.sytenia.bonedict.patient.http.manager.EncyclpediaManager;
import com.sytenia.bonedict.patient.share.ShareModel;
import com.sytenia.bonedict.patient.share.SharePopupWindow;
import com.sytenia.bonedict.patient.utils.AndTools;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.umeng.socialize.media.UMImage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EncyclopediaArticleDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String GID_KEY = "gid_key";
	private final static String ISFEEDBACK = "isFeedback";
	/**
	 * Local collection states, compared with the isFav value the server returns; the collect
	 * request itself sends 1 to collect and 0 to cancel, not these values.
	 */
	private final static int COLLECTION_STATUS_COLLECTED = 1;
	private final static int COLLECTION_STATUS_NO = 2;
	private String mGid;
	private String mArticleUrl;
	private String mShareTitle;
	private PopupWindow mPopupWindow;
	private SharePopupWindow sharePopup;
	private boolean mLoadFinished;
	private int mCollectIcon;
	private String mCollectText;
	/**
	 * Holds 0 until the article loads, which matches neither constant, so updatePopViewData gives
	 * the uncollected look.
	 */
	private int mCollectionStatus;
	private boolean mIsFeedback;

	/**
	 * onCreate reads both extras; a missing feedback flag reads as false.
	 */
	public static void launch(Context context, String gid, boolean isFeedback) {
		Intent launchIntent = new Intent();
		launchIntent.setClass(context, EncyclopediaArticleDetailActivity.class);
		launchIntent.putExtra(GID_KEY, gid);
		launchIntent.putExtra(ISFEEDBACK, isFeedback);
		context.startActivity(launchIntent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orthopedic_guide_articel_detail_layout);
		mGid = getIntent().getStringExtra(GID_KEY);
		mIsFeedback = getIntent().getBooleanExtra(ISFEEDBACK, false);
		initViews();
		fetchData();
	}

	private void initViews() {
		setmTitleText(getResources().getString(R.string.orhopedices_guide));
		setRightImage(R.mipmap.more, this);
		mCollectIcon = R.mipmap.no_collect;
		mCollectText = getString(R.string.collectArticle);
	}

	/**
	 * status is the request value: 1 collects, 0 cancels. Either callback replaces the loading
	 * dialog with a short message.
	 */
	private void collectArticle(final int status) {
		LoadingDialog.showInView(this,
				getString(R.string.net_request_running), true);
		EncyclpediaManager.getInstance().collectOrthopedicsGuide(mGid, status,
				new Callback<CollectConferenceResultModel>() {

					@Override
					public void success(
							CollectConferenceResultModel collectConferenceResultModel,
							Response response) {
						// Only the code string "1" counts as success; any other code shows the
						// server's message and leaves mCollectionStatus unchanged.
						if (collectConferenceResultModel.getCode().equals("1")) {
							LoadingDialog
									.showInViewWithoutIndicator(
											mContext,
											EncyclopediaArticleDetailActivity.this
													.getString(R.string.success_collect),
											1f);
							// Maps the request value back to local constants: sending 1 gives
							// COLLECTED (1), sending 0 gives NO (2).
							if (status == 1) {
								mCollectionStatus = COLLECTION_STATUS_COLLECTED;
							} else {
								mCollectionStatus = COLLECTION_STATUS_NO;
							}
							// Refreshes only the cached fields; the popup reads them the next time
							// it is built.
							updatePopViewData();
						} else {
							LoadingDialog
									.showInViewWithoutIndicator(
											mContext,
											collectConferenceResultModel
													.getMessage(), 1f);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						LoadingDialog
								.showInViewWithoutIndicator(
										mContext,
										EncyclopediaArticleDetailActivity.this
												.getString(R.string.failed_collect),
										1f);
					}
				});
	}

	/**
	 * Derives the first popup row's icon and label from mCollectionStatus; any value other than
	 * COLLECTED, including the pre-load 0, shows the collect prompt.
	 */
	private void updatePopViewData() {
		if (mCollectionStatus == COLLECTION_STATUS_COLLECTED) {
			mCollectIcon = R.mipmap.collect;
			mCollectText = getString(R.string.cancelCollect);
		} else {
			mCollectIcon = R.mipmap.no_collect;
			mCollectText = getString(R.string.collectArticle);
		}
	}

	private void fetchData() {
		EncyclpediaManager.getInstance().fetchOrthopedicsGuideArticleData(mGid,
				new Callback<OrthopedicsGuideArticleEntity>() {

					@Override
					public void success(
							OrthopedicsGuideArticleEntity orthopedicsGuideArticleEntity,
							Response response) {
						updateViews(orthopedicsGuideArticleEntity);
					}

					// On failure mLoadFinished stays false, so collect and share remain inert; the
					// error is shown.
					@Override
					public void failure(RetrofitError error) {
						LoadingDialog.showInViewWithoutIndicator(mContext, error.getMessage(), 1f);
					}
				});
	}

	private void updateViews(OrthopedicsGuideArticleEntity orthopedicsGuideArticleEntity) {
		if (orthopedicsGuideArticleEntity != null) {
			OrthopedicsGuideArticleModel orthopedicsGuideArticleModel = orthopedicsGuideArticleEntity
					.getResult_data();
			if (orthopedicsGuideArticleModel != null) {
				mArticleUrl = orthopedicsGuideArticleModel.getDetail();
				mShareTitle = orthopedicsGuideArticleModel.getTitle();
				mCollectionStatus = orthopedicsGuideArticleModel.getIsFav();
				updatePopViewData();
				// Replaces the launch gid with the one in the response, so later collect requests
				// use the server's gid.
				mGid = orthopedicsGuideArticleModel.getGid();
				Fragment webViewFragment = BaseWebViewFragment
						.newInstance(mArticleUrl);
				// commitAllowingStateLoss lets the add go through even if the network callback
				// arrives after the activity saved its state, where commit would throw.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container_layout, webViewFragment)
						.commitAllowingStateLoss();
				// Set last, so collect and share only act once the URL, title and status are
				// filled in.
				mLoadFinished = true;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showPopupWindow() {
		View popupwindowView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.layout_popupwidow_adddoctor, null);
		popupwindowView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		mPopupWindow = new PopupWindow(popupwindowView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setContentView(popupwindowView);
		LinearLayout collectRow = ((LinearLayout) popupwindowView
				.findViewById(R.id.pop_ll_first));
		LinearLayout shareRow = ((LinearLayout) popupwindowView
				.findViewById(R.id.pop_ll_second));
		ImageView iv_first = (ImageView) popupwindowView
				.findViewById(R.id.pop_iv_first);
		ImageView iv_second = (ImageView) popupwindowView
				.findViewById(R.id.pop_iv_second);
		TextView tv_first = (TextView) popupwindowView
				.findViewById(R.id.pop_tv_first);
		TextView tv_second = (TextView) popupwindowView
				.findViewById(R.id.pop_tv_second);

		// Recomputes icon and text from the current status before they are applied to the first
		// row.
		updatePopViewData();
		iv_first.setImageResource(mCollectIcon);
		tv_first.setText(mCollectText);
		iv_second.setImageResource(R.mipmap.share);
		tv_second.setText(getString(R.string.shareArticle));

		collectRow.setOnClickListener(this);
		shareRow.setOnClickListener(this);

		// Focusable plus a non-null background lets a touch outside or the back key dismiss the
		// popup.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable());
		mPopupWindow.update();

		View anchor = getActionBar().getCustomView().findViewById(
				R.id.title_iv_right);

		// showAsDropDown lines up left edges, so shifting by anchor width minus popup width aligns
		// the right edges: a 300px popup under a 60px icon gets xOff -240.
		int xOff = -mPopupWindow.getContentView().getMeasuredWidth()
				+ anchor.getWidth();
		int yOff = AndTools.dp2px(this, 5);

		mPopupWindow.showAsDropDown(anchor, xOff, yOff);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_right:
			showPopupWindow();
			break;
		case R.id.pop_ll_first:
			if (mLoadFinished) {
				// Toggles: a collected article sends 0 to cancel, any other status sends 1.
				int status = 0;
				if (mCollectionStatus == COLLECTION_STATUS_COLLECTED) {
					status = 0;
				} else {
					status = 1;
				}
				collectArticle(status);
			}
			// The popup is dismissed even when loading has not finished and the tap does nothing.
			mPopupWindow.dismiss();
			break;
		case R.id.pop_ll_second:
			if (mLoadFinished) {
				performShare();
			}
			mPopupWindow.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new SharePopupWindow on each call, with a fixed title literal, the article title as
	 * text, the article URL and the launcher icon as image; the title and URL come from
	 * updateViews.
	 */
	private void performShare() {
		sharePopup = new SharePopupWindow(this);
		ShareModel model = new ShareModel();
		model.setTitle("骨典");
		model.setText(mShareTitle);
		model.setUrl(mArticleUrl);
		UMImage umImage = new UMImage(this, R.mipmap.ic_launcher);
		model.setUmImage(umImage);
		sharePopup.setShareContent(model);
		sharePopup.showShareWindow();
		sharePopup.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	@Override
	protected void onPause() {
		// When opened with the feedback flag and the article is no longer collected, this sets
		// MyFavoritesActivity's static refresh flag; the check runs on every pause.
		if (mIsFeedback && mCollectionStatus == COLLECTION_STATUS_NO) {
			MyFavoritesActivity.isRequestRefresh = true;
		}
		super.onPause();
	}

}

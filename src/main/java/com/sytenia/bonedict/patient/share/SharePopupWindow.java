/*
 * Builds the panel from three parallel static arrays and, on a tap, copies the current ShareModel
 * into a Umeng social service before posting to the chosen platform. The Activity given to the
 * constructor is used both to inflate views and as the host of the share. setShareContent must be
 * called before a platform is tapped, because performShare reads the model without a null check. A
 * failed share is reported only with a toast; success shows nothing.
 */
package com.sytenia.bonedict.patient.share;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.bonedict.patient.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

/**
 * 底部弹出的分享面板：一排平台按钮（微信、朋友圈、QQ、QQ空间）和取消按钮。
 * 点击平台后通过友盟分享服务把 ShareModel 的内容发到该平台，然后关闭面板。
 * 用法：setShareContent，showShareWindow，再 showAtLocation。
 */
public class SharePopupWindow extends PopupWindow {

	/**
	 * PLATFORMS, ICONS and NAMES are indexed by the same grid position, so they must keep the same
	 * length and order; for example, position 2 posts to QQ and draws the qq_on icon with the QQ
	 * label.
	 */
	private static final SHARE_MEDIA[] PLATFORMS = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
			SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE };
	private static final int[] ICONS = { R.drawable.umeng_socialize_wechat, R.drawable.umeng_socialize_wxcircle,
			R.drawable.umeng_socialize_qq_on, R.drawable.umeng_socialize_qzone_on };
	private static final int[] NAMES = { R.string.weiXin, R.string.friendCircle, R.string.QQ, R.string.QQZone };

	private Activity mActivity;
	private ShareModel mShareModel;
	/**
	 * Service fetched by a fixed descriptor; its share settings stay set between shares, which is
	 * why performShare sets every field again before each post.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public SharePopupWindow(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}

	public void setShareContent(ShareModel shareModel) {
		this.mShareModel = shareModel;
	}

	/**
	 * Builds the panel; the caller then shows it with showAtLocation.
	 */
	public void showShareWindow() {
		// Inflated without a parent because the popup, not a view tree, holds the layout; calling
		// showShareWindow again replaces the content view.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_share, null);
		GridView gridView = (GridView) view.findViewById(R.id.share_gridview);
		gridView.setAdapter(new PlatformAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position maps straight into PLATFORMS, which matches what was drawn
				// because getView reads ICONS and NAMES at the same index; the panel closes
				// whatever the share's outcome.
				performShare(PLATFORMS[position]);
				dismiss();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击面板外部时关闭
		setFocusable(true);
		setOutsideTouchable(true);
		// A non-null background is needed for outside touches to dismiss the popup; being
		// transparent, it leaves the layout's own look.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void performShare(SHARE_MEDIA platform) {
		// All four fields are set on every share, so a null field in the model goes to the service
		// as null instead of keeping the value from an earlier share.
		mController.setShareTitle(mShareModel.getTitle());
		mController.setShareContent(mShareModel.getText());
		mController.setTargetUrl(mShareModel.getUrl());
		mController.setShareMedia(mShareModel.getUmImage());
		// The result arrives later in the listener; onStart does nothing.
		mController.postShare(mActivity, platform, new SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode) {
				// Any code other than success shows the same generic failure toast.
				if (eCode != StatusCode.ST_CODE_SUCCESSED) {
					Toast.makeText(mActivity, R.string.handle_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Adapter over the static arrays: getItem returns the SHARE_MEDIA value and item ids are just
	 * positions.
	 */
	private class PlatformAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return PLATFORMS.length;
		}

		@Override
		public Object getItem(int position) {
			return PLATFORMS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when possible; icon and label are set on every call, so a reused row
			// never keeps another platform's look.
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_share, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.share_icon);
			TextView title = (TextView) convertView.findViewById(R.id.share_title);
			icon.setImageResource(ICONS[position]);
			title.setText(NAMES[position]);
			return convertView;
		}
	}
}

/*
 * Offers two ways to add a doctor, searching or scanning, and opens the matching screen when one
 * of the two rows is tapped.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

/**
 * 添加医生页面
 */
@InjectLayer(R.layout.activity_add_doctor)
public class AddDoctorActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.addDoctor_search)
	private RelativeLayout mRl_search;
	@InjectView(R.id.addDoctor_scan)
	private RelativeLayout mRl_scan;

	private Context mContext;

	// 初始化入口
	@InjectInit
	private void init() {
		setmTitleText(getString(R.string.title_searchDoctor));
		mContext = this;
		// Both rows share this activity as their listener, and onClick tells them apart by view
		// id.
		mRl_search.setOnClickListener(this);
		mRl_scan.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addDoctor_search:
			// The activity finishes after starting the next screen, so Back from search or scan
			// skips this chooser.
			startActivity(new Intent(mContext, searchDoctorActivity.class));
			finish();
			break;
		case R.id.addDoctor_scan:
			startActivity(new Intent(mContext, ScanDoctorActivity.class));
			finish();
			break;
		}
	}

}

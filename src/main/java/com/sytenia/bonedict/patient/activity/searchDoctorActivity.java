package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.entity.DoctorDetails;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.result.DoctorDetailsResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;

/**
 * 搜索医生界面（通过输入id或者扫描二维码搜索）
 */
@InjectLayer(R.layout.activity_add_doctor_search)
public class searchDoctorActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.search_doctor_et_searchContent)
	private EditText mEt_search;// 输入的医生ID
	@InjectView(R.id.search_doctor_bt_search)
	private ImageView mIv_search;
	@InjectView(R.id.search_doctorInfo)
	private RelativeLayout mRl_doctorInfo;// 显示查询结果的布局
	@InjectView(R.id.search_doctor_avatars)
	private ImageView mIv_avatars;//头像
	@InjectView(R.id.search_doctor_name)
	private TextView mTv_name;//姓名
	@InjectView(R.id.search_doctor_position)
	private TextView mTv_position;//职位
	@InjectView(R.id.search_doctor_hospital)
	private TextView mTv_hospital;//医院	
	@InjectView(R.id.search_doctor_add)
	private Button mBt_add;

	private String mGdId;
	private DoctorDetails mDoctor;

	@InjectInit
	private void init() {
		setmTitleText(getString(R.string.title_searchDoctor));
		mIv_search.setOnClickListener(this);
		mBt_add.setOnClickListener(this);
		mRl_doctorInfo.setOnClickListener(this);
		
		// A scanned code passed in the intent triggers the search at once. Otherwise the screen
		// waits for manual input.
		mGdId=getIntent().getStringExtra("extra_scanResult");
		if(!TextUtils.isEmpty(mGdId)){
			searchDoctorToService();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_doctor_bt_search://搜索医生
			// The trimmed input replaces mGdId, the id that the next search asks for.
			mGdId = mEt_search.getText().toString().trim();
			if (TextUtils.isEmpty(mGdId)) {//搜索内容为空
				showToast(getString(R.string.prompt_search_empty_doctorId));
				return;
			}
			searchDoctorToService();
			break;
		case R.id.search_doctor_add://添加按钮与点击医生信息相同
		case R.id.search_doctorInfo://点击医生显示的信息
			Intent detailIntent = new Intent(mContext, DoctorDetailsActivity.class);
			// The doctor carries the id it was found by (set in the search reply). finish() keeps
			// this screen out of the back stack.
			detailIntent.putExtra("extra_doctor_info", mDoctor);
			startActivity(detailIntent);
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * 请求服务器搜索医生信息
	 */
	private void searchDoctorToService() {
		final String gdId = mGdId;
		// 先隐藏上一次的结果：查不到时不会回调，旧结果不能留在新的id下
		mRl_doctorInfo.setVisibility(View.GONE);
		LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
		DoctorManager.getInstance().searchDoctor(gdId, new HttpCallBack() {

			@Override
			public void success(ServiceResult result) {
				LoadingDialog.dismiss(mContext);
				DoctorDetails doctor = ((DoctorDetailsResult)result).result_data;
				// A reply without a doctor leaves the shown one, and the one a tap opens, as they were.
				if (doctor != null) {
					// The searched id is copied onto the doctor before it is handed to the details
					// screen; mGdId may already hold a later search's id.
					doctor.gdId = gdId;
					mDoctor = doctor;
					ImageUtils.setAvatarsUrl(mDoctor.avatars, mIv_avatars);
					mTv_name.setText(mDoctor.name);
					mTv_position.setText(mDoctor.jobTitle);
					mTv_hospital.setText(mDoctor.dHos);
					// The result layout becomes visible only when data came back. This layout is
					// the click target that opens the details screen.
					mRl_doctorInfo.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void failure(ServiceError error) {
				LoadingDialog.dismiss(mContext);
				showToast(error.getMessage());
			}
		});
	}

}

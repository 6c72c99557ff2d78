/*
 * Shows a doctor passed in the launching intent and lets the patient send that doctor a request
 * with an optional message. init fills the header views and enables or greys out the submit button
 * based on the doctor's chatApply flag. onSubmitClick sends the request; on success it pushes a
 * notice to the doctor and closes the screen.
 */
package com.sytenia.bonedict.patient.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.entity.DoctorDetails;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.DoctorManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;

@InjectLayer(R.layout.activity_doctor_leave_message)
public class DoctorDetailsActivity extends BaseActivity {
    @InjectView(R.id.doctor_avatars)
    private ImageView mIv_avatars;
    @InjectView(R.id.doctor_name)
    private TextView mTv_name;
    @InjectView(R.id.doctor_position)
    private TextView mTv_position;
    @InjectView(R.id.doctor_hospital)
    private TextView mTv_hospital;
    @InjectView(R.id.leaveMessage_content)
    private EditText mEt_content;
    @InjectView(R.id.leaveMessage_submit)
    private Button mBt_submit;

    // 数据
    private DoctorDetails mDoctorInfo;

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.title_addDoctor));
        if(getIntent() != null){
             // The doctor comes only from this extra; without it the views stay empty and
             // mDoctorInfo stays null.
             mDoctorInfo = (DoctorDetails) getIntent().getSerializableExtra("extra_doctor_info");
            //---------------------- 显示数据 ----------------------------//
            if (mDoctorInfo != null) {
                // 头像
                ImageUtils.setAvatarsUrl(mDoctorInfo.avatars, mIv_avatars);
                // 姓名
                mTv_name.setText(mDoctorInfo.name);
                // 职称
                mTv_position.setText(mDoctorInfo.jobTitle);
                // 所属医院
                mTv_hospital.setText(mDoctorInfo.dHos);
                // A chatApply of "1" makes the button grey and unclickable. Any other value,
                // including null, enables it.
                if ("1".equals(mDoctorInfo.chatApply)) {
                    mBt_submit.setClickable(false);
                    mBt_submit.setBackgroundResource(R.drawable.shape_rectangle_corners5_filled_grey);
                } else {
                    mBt_submit.setClickable(true);
                    mBt_submit.setBackgroundResource(R.drawable.selector_button_common);
                }
            }
        }

    }

    public void onSubmitClick(View v){
        // The message is trimmed and may be empty; it is sent as is.
        final String message = mEt_content.getText().toString().trim();
        LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
        // The doctor's gdId is both the request target and the push recipient, so mDoctorInfo must
        // have been set in init.
        DoctorManager.getInstance().requestCheckIn(mDoctorInfo.gdId, "1", message, new HttpCallBack() {
            @Override
            public void success(ServiceResult result) {
            	 // The push carries the current user's id as sender and is sent before the dialog
            	 // is dismissed and the screen finishes.
            	 String userId = AuthManager.getInstance().getAccessToken().getUserId();
                 App.sendPush(
                         mDoctorInfo.gdId, userId,
                         getString(R.string.message_push_addDoctor));
                LoadingDialog.dismiss(mContext);
                showToast(getString(R.string.message_success_apply));
                finish();
            }

            @Override
            public void failure(ServiceError error) {
                // On failure the screen stays open with the typed message, so the user can submit
                // again.
                LoadingDialog.dismiss(mContext);
                showToast(error.getMessage());
            }
        });
    }

}

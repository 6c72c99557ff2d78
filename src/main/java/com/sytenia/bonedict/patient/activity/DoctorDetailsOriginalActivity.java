/*
 * Shows the doctor-details layout with a title. It registers this activity as the click listener
 * for the leave-message and register buttons. The shown onClick branches on the view id, and every
 * id reaches the default case. init only checks the intent for null and reads nothing from it.
 */
package com.sytenia.bonedict.patient.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

@InjectLayer(R.layout.activity_doctor_details)
public class DoctorDetailsOriginalActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.doctorDetails_avatars)
    private ImageView mIv_avatars;
    @InjectView(R.id.doctorDetails_name)
    private TextView mTv_name;
    @InjectView(R.id.doctorDetails_position)
    private TextView mTv_position;
    @InjectView(R.id.doctorDetails_hospital)
    private TextView mTv_hospital;
    @InjectView(R.id.doctorDetails_time)
    private TextView mTv_openTime;
    @InjectView(R.id.doctorDetails_intro)
    private TextView mTv_intro;
    @InjectView(R.id.doctorDetails_leaveMessage)
    private Button mBt_leaveMessage;
    @InjectView(R.id.doctorDetails_regist)
    private Button mBt_regist;

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.title_doctor_information));
        mBt_leaveMessage.setOnClickListener(this);
        // Both buttons route to onClick below, so any behaviour for them belongs in its switch on
        // the view id.
        mBt_regist.setOnClickListener(this);
        if (getIntent() != null) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }
}

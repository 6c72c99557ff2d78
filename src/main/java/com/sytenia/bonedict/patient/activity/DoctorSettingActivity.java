/*
 * Doctor settings screen with a single "my doctor" entry. Tapping it opens DoctorListActivity and
 * finishes this screen, so pressing back from the list skips this screen.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

@InjectLayer(R.layout.activity_doctor_setting)
public class DoctorSettingActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.setting_myDoctor)
    private TextView mTv_myDoctor;
    
    @InjectInit
    private void init(){
        setmTitleText(getString(R.string.setting_doctor));
        
        mTv_myDoctor.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setting_myDoctor:
            startActivity(new Intent(mContext, DoctorListActivity.class));
            finish();
            break;
        }        
    }
}

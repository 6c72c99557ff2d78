/*
 * Shows a hardware settings menu with two text entries. init runs after injection, sets the title
 * and registers the activity as the click listener for both entries, so every click lands in
 * onClick. onClick picks the next screen by view id, either the device list or the other hardware
 * settings.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

@InjectLayer(R.layout.activity_setting_hardware)
public class HardwareSettingActivity extends BaseActivity implements View.OnClickListener{

    @InjectView(R.id.setting_hardware_myDevice)
    private TextView mTv_myDivice;
    @InjectView(R.id.setting_hardware_other)
    private TextView mTv_other;

    @InjectInit
    private void init(){
        setmTitleText(getString(R.string.setting_myDevice));
        mTv_myDivice.setOnClickListener(this);
        mTv_other.setOnClickListener(this);
    }

    /**
     * Each entry starts its target activity on top of this one without finishing it, so Back
     * returns here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setting_hardware_myDevice:
                startActivity(new Intent(mContext,MyDeviceListActivity.class));
                break;
            case R.id.setting_hardware_other:
                startActivity(new Intent(mContext,HardwareSettingOtherActivity.class));
                break;
        }
    }
}

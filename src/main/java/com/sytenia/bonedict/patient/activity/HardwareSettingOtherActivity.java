/*
 * Shows six toggle switches and a save button on the other hardware settings screen. After
 * injection, init sets the title and registers the activity itself as the checked-change listener
 * for every toggle and as the click listener for the save button. Toggle changes therefore arrive
 * in onCheckedChanged, which dispatches on the view id, and save clicks arrive in onClick.
 */
package com.sytenia.bonedict.patient.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;

@InjectLayer(R.layout.activity_setting_hardware_other)
public class HardwareSettingOtherActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

    @InjectView(R.id.tb_message_receive)
    private ToggleButton mTb_mReceive;
    @InjectView(R.id.tb_message_show)
    private ToggleButton mTb_mShow;
    @InjectView(R.id.tb_voice)
    private ToggleButton mTb_voice;
    @InjectView(R.id.tb_vibrate)
    private ToggleButton mTb_mVibrate;
    @InjectView(R.id.tb_voiceAssistant)
    private ToggleButton mTb_vAssistant;
    @InjectView(R.id.tb_location)
    private ToggleButton mTb_mLocation;
    @InjectView(R.id.hardware_save)
    private Button mBt_save;

    @InjectInit
    private void init(){
        setmTitleText(getString(R.string.setting_hardware_other));
        // All six toggles share one listener, so onCheckedChanged has to tell them apart with
        // buttonView.getId().
        mTb_mReceive.setOnCheckedChangeListener(this);
        mTb_mShow.setOnCheckedChangeListener(this);
        mTb_voice.setOnCheckedChangeListener(this);
        mTb_mVibrate.setOnCheckedChangeListener(this);
        mTb_vAssistant.setOnCheckedChangeListener(this);
        mTb_mLocation.setOnCheckedChangeListener(this);
        mBt_save.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch holds only a default case, which breaks out for every id.
        switch (buttonView.getId()){
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }
}

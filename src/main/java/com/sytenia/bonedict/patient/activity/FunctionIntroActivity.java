/*
 * Shows a layout injected through @InjectLayer, and once the injector calls init, sets the screen
 * title from a string resource.
 */
package com.sytenia.bonedict.patient.activity;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.sytenia.bonedict.patient.R;

@InjectLayer(R.layout.activity_function_intro)
public class FunctionIntroActivity extends BaseActivity{

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.setting_function_intro));
    }
}

package com.sytenia.bonedict.patient.activity;

import android.app.Activity;
import android.content.Intent;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.sytenia.bonedict.patient.R;

/**
 * Shown after feedback was sent: tells the user it was received. The layout holds the content.
 */
@InjectLayer(R.layout.activity_feedback_result_layout)
public class FeedbackResultActivity extends BaseActivity {

    public static void launch(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, FeedbackResultActivity.class);
        activity.startActivity(intent);
    }

    @InjectInit
    private void init() {
        setmTitleText(getString(R.string.feedback_result));
    }
}

/*
 * Shows a scrolling number wheel from a minimum to a maximum value, labeled with an age, height or
 * weight unit chosen by type, and returns the chosen value as a string. The wheel opens on the
 * middle index, and mSelectedValue follows each wheel change. Confirming passes mSelectedValue to
 * ConfirmCallBack and closes the dialog.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.custom.wheel.NumericWheelAdapter;
import com.sytenia.bonedict.patient.custom.wheel.OnWheelChangedListener;
import com.sytenia.bonedict.patient.custom.wheel.WheelView;

public class SelectorDialog extends AlertDialog {

    private int mType = 0;

    private Context mContext;
    private String mTitle;
    private String mUnit;
    private ConfirmCallBack mCallBack;
    private int mWidth;
    private int mHeight;
    /**
     * Text of the current wheel item, handed to the callback on confirm.
     */
    private String mSelectedValue;
    private int mMinValue;
    private int mMaxValue;


    public SelectorDialog(Context context, String title, int type, int minDefaultValue, int maxDefaultValue, ConfirmCallBack callBack) {
        // Zero width and height select the resource defaults.
        this(context, 0, 0, title, type, minDefaultValue, maxDefaultValue, callBack);
    }

    public SelectorDialog(Context context, int widthDp, int heightDp, String title, int type, int minDefaultValue, int maxDefaultValue, ConfirmCallBack callBack) {
        super(context);
        mContext = context;

        int defaultWidth = context.getResources().getInteger(R.integer.dialog_default_width);
        int defaultHeight = context.getResources().getInteger(R.integer.dialog_default_height);

        mTitle = title;
        mType = type;
        // 0: 年龄, 1: 身高, 2: 体重
        switch (type) {
            case 0:
                mUnit = context.getString(R.string.unit_age);
                break;
            case 1:
                mUnit = context.getString(R.string.unit_height);
                break;
            case 2:
                mUnit = context.getString(R.string.unit_weight);
                break;
        }

        mMinValue = minDefaultValue;
        mMaxValue = maxDefaultValue;
        mCallBack = callBack;

        // Sizes are given in dp and stored in pixels; zero means use the default.
        if (widthDp == 0) {
            mWidth = AndTools.dp2px(mContext, defaultWidth);
        } else {
            mWidth = AndTools.dp2px(mContext, widthDp);
        }
        if (heightDp == 0) {
            mHeight = AndTools.dp2px(mContext, defaultHeight);
        } else {
            mHeight = AndTools.dp2px(mContext, heightDp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_selector, null);
        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        final WheelView wheelView = (WheelView) view.findViewById(R.id.dialog_wheel);

        final NumericWheelAdapter adapter = new NumericWheelAdapter(mMinValue, mMaxValue);
        wheelView.setAdapter(adapter);
        wheelView.setVisibleItems(5);
        // Middle index, e.g. min 100 and max 220 give (220 - 100) / 2 = 60.
        wheelView.setCurrentItem(((mMaxValue - mMinValue) / 2));
        wheelView.setLabel(mUnit);
        // The listener is added after setCurrentItem, so the opening item is recorded here;
        // confirming without scrolling returns it.
        mSelectedValue = adapter.getItem((mMaxValue - mMinValue) / 2);
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mSelectedValue = wheel.getAdapter().getItem(newValue);
            }
        });

        Button bt_confirm = (Button) view.findViewById(R.id.dialog_confirm);

        tv_title.setText(mTitle);

        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike PromptDialog, the callback runs before dismiss; there is no cancel button
                // or cancel callback.
                mCallBack.onConfirm(mSelectedValue);
                dismiss();
            }
        });

        // Width fixed to mWidth in pixels; height wraps the content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = mWidth;
        getWindow().setAttributes(params);
        setContentView(view);
    }

    public interface ConfirmCallBack {
        public void onConfirm(String selectedValue);
    }
}

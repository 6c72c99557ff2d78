/*
 * Shows a two-button prompt with a title and message and reports which button was pressed through
 * ConfirmCallBack. Button labels default to the layout's text when null, and a width of zero
 * selects the dp width from resources. Each button dismisses the dialog before invoking its
 * callback.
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

public class PromptDialog extends AlertDialog {

    private Context mContext;
    private String mContent;
    private String mTitle;
    private ConfirmCallBack mCallBack;
    private String mConfirmString;
    private String mCancelString;
    private int mWidth;
    private int mHeight;
    private boolean mIsCancelable;

    public PromptDialog(Context context, String title, String content, ConfirmCallBack callBack) {
        // Keeps layout button labels and makes the dialog non-cancelable.
        this(context, title, content, null, null, false, callBack);
    }

    public PromptDialog(Context context, String title, String content, String confirmString, String cancelString, boolean isCancelable, ConfirmCallBack callBack) {
        // Zero sizes select the resource defaults.
        this(context, 0, 0, title, content, confirmString, cancelString, isCancelable, callBack);
    }

    public PromptDialog(Context context, int widthDp, int heightDp, String title, String content, String confirmString, String cancelString, boolean isCancelable, ConfirmCallBack callBack) {
        super(context);
        mContext = context;

        int defaultWidth = context.getResources().getInteger(R.integer.dialog_default_width);
        int defaultHeight = context.getResources().getInteger(R.integer.dialog_default_height);

        mTitle = title;
        mContent = content;
        mConfirmString = confirmString;
        mCancelString = cancelString;
        mIsCancelable = isCancelable;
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_prompt, null);
        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        TextView tv_content = (TextView) view.findViewById(R.id.dialog_tv_content);
        Button bt_confirm = (Button) view.findViewById(R.id.dialog_confirm);
        Button bt_cancel = (Button) view.findViewById(R.id.dialog_cancel);

        tv_title.setText(mTitle);
        tv_content.setText(mContent);
        if (mConfirmString != null) {
            bt_confirm.setText(mConfirmString);
        }

        if (mCancelString != null) {
            bt_cancel.setText(mCancelString);
        }
        // mIsCancelable governs only the back key; touches outside never close the dialog.
        setCancelable(mIsCancelable);
        setCanceledOnTouchOutside(false);

        // mCallBack is used without a null check, so it must be supplied.
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallBack.onConfirm();
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallBack.onCancel();
            }
        });

        // Width is fixed to mWidth in pixels while height wraps the content; the attributes are
        // applied before the view is set.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = mWidth;

        getWindow().setAttributes(params);
        setContentView(view);
    }

    public interface ConfirmCallBack {
        public void onConfirm();
        public void onCancel();
    }
}

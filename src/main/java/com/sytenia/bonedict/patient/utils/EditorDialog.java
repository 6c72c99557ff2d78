/*
 * Shows a title, an edit field prefilled with the given text, and confirm and cancel buttons; the
 * window width is fixed when the dialog is constructed. Views are inflated and wired in onCreate,
 * which Dialog runs on first show, so title and content must be passed to the constructor. Confirm
 * closes the dialog, then hands the field's current text to the callback; cancel only closes it.
 */
package com.sytenia.bonedict.patient.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytenia.bonedict.patient.R;

/**
 * 输入一行文字的对话框（修改姓名、设备重命名），确定时把输入的文字交给 ConfirmCallBack。
 * 用 Dialog 而不是 AlertDialog：AlertDialog 不为自设的输入框弹出软键盘。
 */
public class EditorDialog extends Dialog {

    private Context mContext;
    private String mTitle;
    private String mContent;
    private ConfirmCallBack mCallBack;
    private int mWidth;

    public EditorDialog(Context context, String title, String content, ConfirmCallBack callBack) {
        super(context);
        mContext = context;
        mTitle = title;
        mContent = content;
        mCallBack = callBack;
        // The integer resource is read as dp and converted once here; for example 280 at density
        // 2.0 gives 560 px.
        mWidth = AndTools.dp2px(context, context.getResources().getInteger(R.integer.dialog_default_width));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView or Android throws; it removes the default title bar so
        // only the layout's own title shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_editor, null);
        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        final EditText et_content = (EditText) view.findViewById(R.id.dialog_et_content);
        Button bt_confirm = (Button) view.findViewById(R.id.dialog_confirm);
        Button bt_cancel = (Button) view.findViewById(R.id.dialog_cancel);

        tv_title.setText(mTitle);
        et_content.setText(mContent);

        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read after dismiss, which still works because the EditText keeps its
                // content; the callback must be non-null, since it is called without a check.
                dismiss();
                mCallBack.onConfirm(et_content.getText().toString());
            }
        });

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        // The width from the constructor replaces the window's default width, and the height wraps
        // the layout.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = mWidth;
        getWindow().setAttributes(params);
    }

    /**
     * Receives the text as typed, possibly empty; trimming or checking it is left to the
     * implementer.
     */
    public interface ConfirmCallBack {
        public void onConfirm(String content);
    }
}

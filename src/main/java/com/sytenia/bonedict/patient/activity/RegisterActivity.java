/*
 * Registers a patient account by phone number: the user first requests a verification code, then
 * submits phone, code and password, and on success the same credentials are used to log in.
 * onClick drives both steps and stores the inputs in fields that register() and login() read
 * later. A 30-second CountDownTimer keeps the code button disabled between requests. A
 * BroadcastReceiver, registered in init and removed in onDestroy, moves on to MainActivity when a
 * statusChanged_login broadcast arrives. The network calls run through Retrofit callbacks, and
 * each callback closes the loading dialog before it reports the result.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.RestManager;
import com.sytenia.bonedict.patient.http.result.CommonResult;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.AuthService;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@InjectLayer(R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @InjectView(R.id.register_register)
    private Button mBt_register;
    @InjectView(R.id.register_bt_checkCode)
    private Button mBt_checkCode;
    @InjectView(R.id.register_showPassword)
    private CheckBox mCb_showPassword;

    @InjectView(R.id.register_phoneNumber)
    private EditText mEt_phoneNumber;
    @InjectView(R.id.register_et_checkCode)
    private EditText mEt_checkCode;
    @InjectView(R.id.register_password)
    private EditText mEt_phonePassword;

    /**
     * Set only when the code button is tapped with a number that passes validation; register and
     * login reuse it, so the number submitted is the one the code was requested for, not whatever
     * the field holds later.
     */
    private String mPhoneNumber;
    private String mPassword;
    private String mVerifyCode;

    private CountDownTimer mDownTimer;
    private AuthService mAuthService = RestManager.getInstance().create(
            AuthService.class);
    /**
     * This is the only place that leaves this screen after a successful registration; login()
     * itself never starts MainActivity.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling equals on the literal means an intent with a null action is simply ignored.
            if ("statusChanged_login".equals(intent
                    .getAction())) {
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        }
    };

    /**
     * Listeners, the timer and the receiver all need the injected views, so they are set up here
     * rather than in field initializers.
     */
    @InjectInit
    private void init() {
        // set title
        setmTitleText(getString(R.string.register_title));

        // set click listener
        mBt_checkCode.setOnClickListener(this);
        mCb_showPassword.setOnClickListener(this);
        mBt_register.setOnClickListener(this);
        mCb_showPassword.setOnCheckedChangeListener(this);

        // 获取验证码按钮的倒计时
        mDownTimer = new CountDownTimer(30 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The format gets whole seconds left; with 30 000 ms total and 1 000 ms ticks, a
                // tick at 29 400 ms shows 29.
                mBt_checkCode.setText(String.format(
                        getString(R.string.register_checkCode_countdown),
                        (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Restores the label and clickability that fetchVerifyCode removed, allowing
                // another request.
                mBt_checkCode.setText(getString(R.string.register_checkCode_get));
                mBt_checkCode.setClickable(true);
            }
        };

        // register broadcast
        registerReceiver(mReceiver, new IntentFilter(
                "statusChanged_login"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_bt_checkCode:
                // Trimming keeps surrounding spaces from failing the mobile-number check or
                // reaching the server.
                mPhoneNumber = mEt_phoneNumber.getText().toString().trim();
                if (StringUtils.isMobileNO(mPhoneNumber)) {
                    fetchVerifyCode();
                } else {
                    showToast(getString(R.string.register_error_phoneNumber));
                }
                break;
            case R.id.register_register:
                mVerifyCode = mEt_checkCode.getText().toString().trim();
                mPassword = mEt_phonePassword.getText().toString().trim();
                // mPhoneNumber is null until a code has been requested, and TextUtils.isEmpty
                // treats null as empty, so registering before that shows the incomplete-info
                // toast.
                if (TextUtils.isEmpty(mPhoneNumber)
                        || TextUtils.isEmpty(mVerifyCode)
                        || TextUtils.isEmpty(mPassword)) {
                    showToast(getString(R.string.register_incomplete_info));
                } else {
                    register();
                }
                break;
        }
    }

    // 向服务器端注册用户
    private void register() {
        LoadingDialog.showInView(mContext,
                getString(R.string.net_request_running), true);

        mAuthService.registUser(mPhoneNumber, mVerifyCode, mPassword,
                new Callback<CommonResult>() {

                    @Override
                    public void success(CommonResult result, Response response) {
                        LoadingDialog.dismiss(mContext);
                        // Only result code 1 leads on to login; any other code shows the server's
                        // message and leaves the user on this screen to retry.
                        if (result.code == 1) {
                            // Logs in with the phone number and password that were just
                            // registered.
                            login();
                        } else {
                            showToast(result.message);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network and conversion errors also dismiss the dialog, so it is never
                        // left open after a failed request.
                        LoadingDialog.dismiss(mContext);
                        showToast(error.getMessage());
                    }
                });
    }

    // 获取验证码
    private void fetchVerifyCode() {
        // The button is locked and the timer started before the request is sent, so it stays
        // disabled for the full 30 seconds whatever the outcome, and repeated taps cannot send
        // duplicate requests.
        mBt_checkCode.setClickable(false);
        mDownTimer.start();
        mAuthService.fetchVerifyCode(mPhoneNumber, "1",
                new Callback<CommonResult>() {

                    @Override
                    public void success(CommonResult result, Response response) {
                        showToast(getString(R.string.register_success_getVerifyCode));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showToast(getString(R.string.register_failed_getVerifyCode));
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows the password as plain text; unchecked masks it again.
        if (isChecked) {
            mEt_phonePassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mEt_phonePassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Puts the cursor back at the end of the text after the input type change, so typing
        // continues where the user left off.
        mEt_phonePassword.setSelection(mEt_phonePassword.length());
    }

    private void login() {
        LoadingDialog.showInView(mContext,
                getString(R.string.net_request_running), true);

        final AuthManager authManager = AuthManager.getInstance();
        authManager.authWithUsernamePassword(mPhoneNumber, mPassword,
                new HttpCallBack() {
                    @Override
                    public void success(ServiceResult result) {
                        LoadingDialog.dismiss(mContext);
                        // After authentication only user info is fetched here; navigating away is
                        // left to the statusChanged_login receiver.
                        authManager.fetchUserInfo();
                    }

                    @Override
                    public void failure(ServiceError error) {
                        LoadingDialog.dismiss(mContext);
                        showToast(error.getMessage());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in init; without it the receiver would outlive the finished
        // activity.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }
}

/*
 * Lets a user sign in with a phone number and password, continue as a visitor, or go to
 * registration. On start the saved user name and password from shared preferences prefill the
 * form. A valid form sends an auth request under a loading dialog. On success the request only
 * asks for user info; the screen moves on when a "statusChanged_login" broadcast reaches the
 * receiver registered in init, which opens the class passed in the intent or else MainActivity.
 * Back needs a double press when the screen was opened from the launch flow.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.SPUtils;
import com.sytenia.bonedict.patient.utils.StringUtils;

@InjectLayer(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements View.OnClickListener {

  @InjectView(R.id.login_userName)
  private EditText mEt_userName;
  @InjectView(R.id.login_userPassword)
  private EditText mEt_password;
  @InjectView(R.id.login_login)
  private Button mBt_login;
  @InjectView(R.id.login_visitorLogin)
  private Button mBt_login_visitor;
  @InjectView(R.id.login_register)
  private TextView mTv_register;

  private String mUserName;
  private String mPassword;
  private boolean isFromLaunch = false;
  /**
   * Screen to open after login, read from the "extra_name_class" extra; when it is null the
   * receiver opens MainActivity instead.
   */
  private Class mJumpClass;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate, so the flag is already set when the base class's onCreate
    // runs.
    setIsShowActionBar(false);
    super.onCreate(savedInstanceState);
  }

  @InjectInit
  private void init() {
    mJumpClass = (Class) getIntent().getSerializableExtra("extra_name_class");
    mBt_login.setOnClickListener(this);
    mBt_login_visitor.setOnClickListener(this);
    mTv_register.setOnClickListener(this);
    // Registered here and unregistered in onDestroy, so the broadcast that follows a successful
    // login can still reach this screen while the request runs.
    registerReceiver(mReceiver, new IntentFilter("statusChanged_login"));

    mUserName = SPUtils.getString("sp_key_userName");
    mPassword = SPUtils.getString("sp_key_userPassword");
    // The fields are filled only when a user name was saved; login() overwrites the stored
    // password with an empty string on each attempt.
    if (!TextUtils.isEmpty(mUserName)) {
      mEt_userName.setText(mUserName);
      mEt_password.setText(mPassword);
    }
    isFromLaunch =
        getIntent().getBooleanExtra("extra_flag_from_activity_launch", false);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_login:
        mUserName = mEt_userName.getText().toString().trim();
        mPassword = mEt_password.getText().toString().trim();
        // Both fields must be non-empty after trimming. For example, a name of only spaces becomes
        // empty and shows the missing-info prompt, while a non-empty name that fails isMobileNO
        // shows the phone-number error instead.
        if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
          if (StringUtils.isMobileNO(mUserName)) {
            login();
          } else {
            showToast(getString(R.string.register_error_phoneNumber));
          }
        } else {
          showToast(getString(R.string.prompt_missing_info_login));
        }
        break;
      case R.id.login_visitorLogin:
        // 游客登录
        startActivity(new Intent(mContext, MainActivity.class));
        // Both the visitor and register paths close this screen, so Back from the next screen does
        // not return here.
        finish();
        break;
      case R.id.login_register:
        startActivity(new Intent(mContext, RegisterActivity.class));
        finish();
        break;
      default:
        break;
    }
  }

  private void login() {
    LoadingDialog.showInView(mContext, getString(R.string.net_request_running), true);
    final AuthManager authManager = AuthManager.getInstance();
    // The name is saved before the request goes out, so it is prefilled next time even if this
    // login fails.
    SPUtils.save("sp_key_userName", mUserName);
    SPUtils.save("sp_key_userPassword", "");
    authManager.authWithUsernamePassword(mUserName, mPassword, new HttpCallBack() {

      @Override
      public void success(ServiceResult result) {
        LoadingDialog.dismiss(mContext);
        // There is no navigation here; the receiver moves on once the login-status broadcast
        // arrives.
        authManager.fetchUserInfo();
      }

      @Override
      public void failure(ServiceError error) {
        LoadingDialog.dismiss(mContext);
        showToast(error.getMessage());
      }
    });
  }

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if ("statusChanged_login".equals(intent.getAction())) {
        Intent jumpIntent = new Intent(mContext, MainActivity.class);
        if (mJumpClass != null) {
          // Replaces the default target with the class passed in the intent.
          jumpIntent.setClass(mContext, mJumpClass);
        }
        startActivity(jumpIntent);
        finish();
      }
    }
  };

  @Override
  protected void onDestroy() {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  private Handler mHandler = new Handler();

  @Override
  public void onBackPressed() {
    if (isFromLaunch) {
      // Message 9001 carries no work and serves only as a 3-second timer. For example, a press at
      // 0 s shows the toast and posts the message; a second press at 2 s finds it pending and
      // finishes; a press at 4 s starts over.
      if (!mHandler.hasMessages(9001)) {
        StringUtils.showToast(getString(R.string.quitApplication));
        mHandler.sendEmptyMessageDelayed(9001, 3000L);
      } else {
        // Only the launch path clears the app-running flag; otherwise Back just closes this
        // screen.
        App.isAppRunning = false;
        finish();
      }
    } else {
      finish();
    }
  }
}

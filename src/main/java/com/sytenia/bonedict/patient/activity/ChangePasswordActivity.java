/*
 * Lets a user change their password. The three fields are read and checked locally for emptiness
 * and for a matching repeat, and only then sent to UserManager. Its callback either closes the
 * screen with the server's message or shows the error.
 */
package com.sytenia.bonedict.patient.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;

@InjectLayer(R.layout.activity_change_password)
public class ChangePasswordActivity extends BaseActivity {

	@InjectView(R.id.pass_old)
	private EditText mEt_old;
	@InjectView(R.id.pass_new)
	private EditText mEt_new;
	@InjectView(R.id.pass_new_again)
	private EditText mEt_again;

	@InjectInit
	private void init() {
		setmTitleText(getString(R.string.setting_change_password));
	}

	public void onCommitClick(View view) {
		// Values are trimmed first, so a field holding only spaces counts as empty, and " a1 " is
		// sent as "a1".
		String oldPassword = mEt_old.getText().toString().trim();
		String newPassword = mEt_new.getText().toString().trim();
		String againPassword = mEt_again.getText().toString().trim();
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(againPassword)) {
			showToast(getString(R.string.prompt_password_has_empty));
			return;
		}
		// Only the new password and its repeat are compared here; the old one is just passed on to
		// changePassword.
		if (!newPassword.equals(againPassword)) {
			showToast(getString(R.string.prompt_password_different));
			return;
		}
		UserManager.getInstance().changePassword(oldPassword, newPassword, new HttpCallBack() {

			@Override
			public void success(ServiceResult serviceResult) {
				ChangePasswordActivity.this.showToast(serviceResult.message);
				ChangePasswordActivity.this.finish();
			}

			@Override
			public void failure(ServiceError serviceError) {
				ChangePasswordActivity.this.showToast(serviceError.getMessage());
			}
		});
	}
}

/*
 * Shows the signed-in user's stored profile, lets the user edit name, age, height, weight, gender
 * and avatar, and saves the result to the server. Values confirmed in the edit dialogs are kept in
 * the m-prefixed fields, and userInfo holds the profile as it was loaded. On save, a newly picked
 * picture is uploaded first, and the image id the upload returns is passed to updateUserInfo.
 * Without a new picture, the existing avatar id is sent as it is. After the server accepts the
 * update, the merged profile is written to "userInfo.dat" and the screen closes.
 */
package com.sytenia.bonedict.patient.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.App;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.ble.BluetoothService;
import com.sytenia.bonedict.patient.entity.User;
import com.sytenia.bonedict.patient.http.HttpCallBack;
import com.sytenia.bonedict.patient.http.manager.AuthManager;
import com.sytenia.bonedict.patient.http.manager.UploadRestManager;
import com.sytenia.bonedict.patient.http.manager.UserManager;
import com.sytenia.bonedict.patient.http.result.ServiceResult;
import com.sytenia.bonedict.patient.http.result.UploadPicResult;
import com.sytenia.bonedict.patient.http.service.ServiceError;
import com.sytenia.bonedict.patient.http.service.UploadPicService;
import com.sytenia.bonedict.patient.utils.EditorDialog;
import com.sytenia.bonedict.patient.utils.FetchPhotoDialog;
import com.sytenia.bonedict.patient.utils.FileUtils;
import com.sytenia.bonedict.patient.utils.ImageUtils;
import com.sytenia.bonedict.patient.utils.LoadingDialog;
import com.sytenia.bonedict.patient.utils.PromptDialog;
import com.sytenia.bonedict.patient.utils.SelectorDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

@InjectLayer(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	@InjectView(R.id.userInfo_avatars)
	private ImageView mIv_avatars;
	@InjectView(R.id.userInfo_gender)
	private RadioGroup mRg_gender;
	@InjectView(R.id.userInfo_name)
	private TextView mTV_name;
	@InjectView(R.id.userInfo_age)
	private TextView mTv_age;
	@InjectView(R.id.userInfo_height)
	private TextView mTv_height;
	@InjectView(R.id.userInfo_weight)
	private TextView mTv_weight;
	@InjectView(R.id.userInfo_save)
	private Button mBt_save;
	@InjectView(R.id.userInfo_logout)
	private Button mBt_logout;

	// 提交参数
	private String mName;
	/**
	 * Edited values stay null until a dialog confirms them, and updateUserInfo fills any that are
	 * still empty from userInfo.
	 */
	private String mAge;
	/**
	 * "1" stands for the male button and "2" for the female one; onCheckedChanged keeps this value
	 * in step with the radio group.
	 */
	private String mGender = "1";
	private String mHeight;
	private String mWeight;

	/**
	 * The baseline profile; its values are shown at start and fill any field the user did not
	 * edit.
	 */
	private User userInfo;
	
	/**
	 * The content or file URI the camera was told to write to; it is only copied into mImageUri
	 * once the capture returns RESULT_OK.
	 */
	private Uri mAvatarsUri;
	/**
	 * The picture waiting to be uploaded; while it is null, saving keeps the current avatar id.
	 */
	private Uri mImageUri;
	/**
	 * These sizes go both to the bitmap decoder and to the upload request as the requested image
	 * size.
	 */
	private final int DEFAULT_WIDTH = 480;
	private final int DEFAULT_HEIGHT = 320;
	private Bitmap mBitmap;
	/**
	 * Source image dimensions from getImageWH; if the size lookup fails they keep their earlier
	 * values, which start at 0.
	 */
	private int width;
	private int height;

	@InjectInit
	private void init() {
		setmTitleText(getString(R.string.title_userInfo));

		mIv_avatars.setOnClickListener(this);
		mTV_name.setOnClickListener(this);
		mTv_age.setOnClickListener(this);
		mTv_height.setOnClickListener(this);
		mTv_weight.setOnClickListener(this);
		mBt_save.setOnClickListener(this);
		mBt_logout.setOnClickListener(this);
		mRg_gender.setOnCheckedChangeListener(this);

		userInfo = UserManager.getInstance().loadLocalUserInfo();
		if (userInfo != null) {
			initUserInfo();
		} else {
			// 登录后用户信息没有取到时，从空资料开始编辑
			userInfo = new User(AuthManager.getInstance().getAccessToken().getUserId(), "", "", "", "", "", "");
		}
	}

	/**
	 * Only non-empty fields are written to the views, so empty ones keep their layout defaults.
	 */
	private void initUserInfo() {
		if (!TextUtils.isEmpty(userInfo.avatars)) {
			ImageUtils.setAvatarsUrl(userInfo.avatars, mIv_avatars);
		}
		if (!TextUtils.isEmpty(userInfo.name)) {
			mTV_name.setText(userInfo.name);
		}
		// Only "2" selects female; any other stored value, including an empty one, selects male.
		if (userInfo.sex.equals("2")) {
			mRg_gender.check(R.id.userInfo_female);
		} else {
			mRg_gender.check(R.id.userInfo_male);
		}
		if (!TextUtils.isEmpty(userInfo.age)) {
			// The age is placed into the localized unit pattern, and height and weight are handled
			// the same way below.
			mTv_age.setText(String.format(getString(R.string.userInfo_ageUnit),
					userInfo.age));
		}
		if (!TextUtils.isEmpty(userInfo.height)) {
			mTv_height
					.setText(String.format(
							getString(R.string.userInfo_HeightUnit),
							userInfo.height));
		}
		if (!TextUtils.isEmpty(userInfo.weight)) {
			mTv_weight.setText(String.format(
					getString(R.string.userInfo_weightUnit), userInfo.weight));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userInfo_save:
			// With no new picture the stored avatar id is resent as it is; otherwise the update
			// runs from the upload's success callback.
			if(mImageUri == null){
				updateUserInfo(userInfo.avatars);
			}else{
				uploadImage(mImageUri);
			}
			break;
		case R.id.userInfo_name:
			// The dialog is prefilled with the stored name, and the confirmed text goes into mName
			// for the next save.
			new EditorDialog(mContext, getString(R.string.dialog_title_name),
					userInfo.name, new EditorDialog.ConfirmCallBack() {

						@Override
						public void onConfirm(String value) {
							UserInfoActivity.this.mName = value;
							mTV_name.setText(value);
						}
					}).show();
			break;
		case R.id.userInfo_avatars:
			FetchPhotoDialog fetchPhotoDialog = new FetchPhotoDialog(this);
			fetchPhotoDialog
					.setFetchPhotoClickListener(new FetchPhotoDialog.FetchPhotoClickListener() {

						@Override
						public void fetchFromCameraClick() {
							// The camera writes to the URI passed in EXTRA_OUTPUT and returns no
							// image data, so the target URI is kept here; onActivityResult takes
							// it for the upload only when a picture was taken.
							mAvatarsUri = openCapture();
						}

						@Override
						public void fetchFromAlbumClick() {
							openPhotoLibrary();
						}

						@Override
						public void cancelClick() {
						}
					});
			fetchPhotoDialog.show();
			break;
		case R.id.userInfo_age:
			// The confirmed choice is kept as a string in mAge and shown with the age unit.
			new SelectorDialog(mContext, getString(R.string.dialog_title_age),
					0, 1, 120, new SelectorDialog.ConfirmCallBack() {

						@Override
						public void onConfirm(String value) {
							UserInfoActivity.this.mAge = value;
							mTv_age.setText(String.format(
									getString(R.string.userInfo_ageUnit),
									UserInfoActivity.this.mAge));
						}
					}).show();
			break;
		case R.id.userInfo_height:
			new SelectorDialog(mContext,
					getString(R.string.dialog_title_height), 1, 50, 250,
					new SelectorDialog.ConfirmCallBack() {

						@Override
						public void onConfirm(String value) {
							UserInfoActivity.this.mHeight = value;
							mTv_height.setText(String.format(
									getString(R.string.userInfo_HeightUnit),
									UserInfoActivity.this.mHeight));
						}
					}).show();
			break;
		case R.id.userInfo_weight:
			new SelectorDialog(mContext,
					getString(R.string.dialog_title_weight), 2, 10, 150,
					new SelectorDialog.ConfirmCallBack() {

						@Override
						public void onConfirm(String value) {
							UserInfoActivity.this.mWeight = value;
							mTv_weight.setText(String.format(
									getString(R.string.userInfo_weightUnit),
									UserInfoActivity.this.mWeight));
						}
					}).show();
			break;
		case R.id.userInfo_logout:
			new PromptDialog(mContext,
					getString(R.string.title_dialog_logout),
					getString(R.string.prompt_logout),
					new PromptDialog.ConfirmCallBack() {
						@Override
						public void onConfirm() {
							AuthManager.getInstance().logout();
							// The Bluetooth service is stopped only while the shared flag reports
							// a connected device.
							if (Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED) {
								stopService(new Intent(mContext,
										BluetoothService.class));
							}
							finish();
						}

						@Override
						public void onCancel() {
						}
					}).show();
			break;
		}
	}

	/**
	 * Asks for any image through ACTION_GET_CONTENT, and the chosen URI comes back in
	 * onActivityResult under REQUEST_PHOTO_LIBRARY. If no app can handle the intent, the thrown
	 * exception is caught and printed.
	 */
	private void openPhotoLibrary() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, FeedbackActivity.REQUEST_PHOTO_LIBRARY);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the camera with a prepared output URI and returns that URI so the caller can keep it.
	 * The title follows the pattern year_month_day_hour_minute_second taken from the current time.
	 */
	private Uri openCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String filename = timeStampFormat.format(new Date());
		Uri captureUri;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		try {
			// Inserting a MediaStore row with only a title gives a content URI that the camera app
			// can write into.
			captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		} catch (Throwable e) {
			// Fall back to a file in the app's image cache directory
			File file = new File(FileUtils.getImageCacheDir(this).getAbsolutePath(), filename + ".jpg");
			// This fallback file URI ends in ".jpg" and sits in the app's image cache directory.
			captureUri = Uri.fromFile(file);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, FeedbackActivity.REQUEST_IMAGE_CAPTURE);
		return captureUri;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.userInfo_male:
			mGender = "1";
			break;
		case R.id.userInfo_female:
			mGender = "2";
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks change nothing.
		if (RESULT_OK == resultCode) {
			// Both request codes come from FeedbackActivity, so only results started by
			// openCapture and openPhotoLibrary are handled here.
			String filename = System.currentTimeMillis() + ".jpg";
			switch (requestCode) {
			case FeedbackActivity.REQUEST_IMAGE_CAPTURE:
				// The capture result carries no image data, so the URI stored when the camera was
				// launched is used.
				mImageUri = mAvatarsUri;
				if (mImageUri != null) {
					 // Shows the chosen picture as a rounded preview before it is uploaded.
					 ImageLoader.getInstance().displayImage(mImageUri.toString(), mIv_avatars, App.roundImageOptions);
				}
				break;
			case FeedbackActivity.REQUEST_PHOTO_LIBRARY:
				if (data != null) {
					// The gallery returns the picked item's URI in the result Intent.
					mImageUri = data.getData();
					if (mImageUri != null) {
						ImageLoader.getInstance().displayImage(mImageUri.toString(), mIv_avatars, App.roundImageOptions);
					}
				}
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Measures the picture, decodes a bitmap scaled with the default sizes, saves it to a cache
	 * file and uploads that file as octet-stream with the format "png". A loading dialog stays up
	 * until the callback runs.
	 */
	public void uploadImage(Uri imageUri) {
		UploadPicService service = UploadRestManager.getInstance().create(
				UploadPicService.class);
		LoadingDialog.showInView(mContext,
				getString(R.string.net_request_running), true);
		if (imageUri != null) {
			getImageWH(imageUri);
			mBitmap = ImageUtils.getBitmap(mContext, imageUri,DEFAULT_WIDTH, DEFAULT_HEIGHT, width,height);
			String cachePath = FileUtils.saveBitmap(mBitmap, "snail_temp" + System.currentTimeMillis());
			File imageFile = new File(cachePath);
			TypedFile typedFile = new TypedFile("application/octet-stream",
					imageFile);
			service.uploadPic(typedFile, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT, "png",
					new retrofit.Callback<UploadPicResult>() {
						@Override
						public void success(UploadPicResult result,
								Response response) {
							Log.e("TEST", "result: " + result.toString());
							LoadingDialog.dismiss(mContext);
							// A reply without an image id only dismisses the dialog, so the
							// profile is not saved and the screen stays open.
							if (result.getImgGid() != null) {
								updateUserInfo(result.getImgGid());
							}
						}

						@Override
						public void failure(RetrofitError error) {
							LoadingDialog.dismiss(mContext);
							// The Retrofit error message is shown to the user, and mImageUri stays
							// set so the next save tries the upload again.
							showToast(error.getMessage());
						}
					});
		}
	}
	
	/**
	 * Fills width and height only when the returned array has at least two entries.
	 */
	private void getImageWH(Uri imageUri) {
		int[] wh = ImageUtils.getBitmapSize(mContext,imageUri);
		if (wh != null && wh.length >= 2) {
			 width = wh[0];
			 height = wh[1];
		}
	}

	/**
	 * Sends the whole profile, not only the edited parts, by filling each empty field from
	 * userInfo. For example, if only the age was changed to "30", the stored name, height and
	 * weight are sent with it. These fallbacks are also written into the fields themselves.
	 */
	private void updateUserInfo(final String avatarGId) {
		LoadingDialog.showInView(mContext,
				getString(R.string.net_request_running), true);
		if (TextUtils.isEmpty(mName)) {
			mName = userInfo.name;
		}
		if (TextUtils.isEmpty(mAge)) {
			mAge = userInfo.age;
		}
		if (TextUtils.isEmpty(mGender)) {
			mGender = userInfo.sex;
		}
		if (TextUtils.isEmpty(mHeight)) {
			mHeight = userInfo.height;
		}
		if (TextUtils.isEmpty(mWeight)) {
			mWeight = userInfo.weight;
		}
		UserManager.getInstance().updateUserInfo(avatarGId, mName, mAge,
				mGender, mHeight, mWeight, new HttpCallBack() {

					@Override
					public void success(ServiceResult result) {
						LoadingDialog.dismiss(mContext);
						// The saved profile keeps the old user id and takes the avatar id that was
						// just sent.
						User user = new User(userInfo.Id,avatarGId, mName, mAge, mGender,mHeight, mWeight);
						AuthManager.getInstance().saveObjectToLocal("userInfo.dat",user);
						finish();
					}

					@Override
					public void failure(ServiceError error) {
						// On failure only the dialog is dismissed, so the edits remain and the
						// user can save again.
						LoadingDialog.dismiss(mContext);
					}
				});
	}
}

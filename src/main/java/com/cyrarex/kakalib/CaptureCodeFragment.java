/*
 * Shows a full-screen camera preview beneath the scan layout's buttons and hands preview frames,
 * one at a time, to the KakaLibScanController given through setScanController. onResume opens the
 * camera and onPause closes it and stops decoding. The SurfaceHolder callbacks track whether a
 * drawing surface exists, and startPreview goes ahead only once both the camera and the surface
 * are ready, whichever comes last. Frames are pulled rather than streamed: each preview start asks
 * for a single frame, and the controller calls requestPreviewFrame again when a frame gives no
 * result. The torch button switches the flash through the same open camera.
 */
package com.cyrarex.kakalib;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrarex.kakalib.util.KakaLibLog;
import com.cyrarex.kakalib.util.ToastUtil;
import com.sytenia.bonedict.patient.R;

import java.io.IOException;
import java.util.List;

/**
 * 扫码界面：用摄像头预览，预览帧交给扫码控制器（setScanController）识别。
 * 界面显示时打开摄像头，预览面准备好后开始预览；界面离开时关闭摄像头。
 */
public class CaptureCodeFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureCodeFragment";

	private KakaLibScanController mScanController;
	private SurfaceView mSurfaceView;
	private ImageButton mTorchButton;
	private View mAlbumButton;
	/**
	 * Kept in fields so that setters called before onCreateView still take effect once the buttons
	 * are found.
	 */
	private boolean mTorchButtonShow = true;
	private boolean mAlbumButtonShow = true;

	private Camera mCamera;
	/**
	 * Set by surfaceCreated and surfaceChanged and cleared by surfaceDestroyed; startPreview waits
	 * for this to be true.
	 */
	private boolean mHasSurface = false;
	/**
	 * Stops startPreview from running twice, because onResume, surfaceCreated and surfaceChanged
	 * all call it.
	 */
	private boolean mPreviewing = false;
	private boolean mTorchOn = false;
	/**
	 * The camera's preview frame size, sent with each frame. It is not swapped in portrait because
	 * only the on-screen drawing is rotated.
	 */
	private int mPreviewWidth;
	private int mPreviewHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.kakalib_capture_fragment, container, false);
		// 预览面放在最下层，按钮在它上面
		mSurfaceView = new SurfaceView(getActivity());
		// Index 0 puts the surface behind the layout's existing children, so the buttons are drawn
		// on top of the preview.
		v.addView(mSurfaceView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// surfaceCreated may come before or after onResume, so both paths call startPreview.
		mSurfaceView.getHolder().addCallback(this);

		mTorchButton = (ImageButton) v.findViewById(R.id.imageButtonScanTorch);
		mTorchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTorch(!mTorchOn);
			}
		});
		mAlbumButton = v.findViewById(R.id.buttonQRDecodeGetPhotoFromAlbum);
		// Applies any show flags that were set before the views existed.
		updateButtons();
		return v;
	}

	/**
	 * 设置是否显示从相册获取按钮
	 */
	public void setGetImageFromAlbumButtonVisibility(boolean visible) {
		mAlbumButtonShow = visible;
		updateButtons();
	}

	/**
	 * 设置是否显示手电按钮
	 */
	public void setTorchButtonShow(boolean show) {
		mTorchButtonShow = show;
		updateButtons();
	}

	/**
	 * 预览帧交给这个控制器识别
	 */
	public void setScanController(KakaLibScanController scanController) {
		mScanController = scanController;
	}

	private void updateButtons() {
		if (mTorchButton != null) {
			mTorchButton.setVisibility(mTorchButtonShow ? View.VISIBLE : View.GONE);
		}
		if (mAlbumButton != null) {
			mAlbumButton.setVisibility(mAlbumButtonShow ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the surface is not ready yet, startPreview returns at once and surfaceCreated starts
		// the preview later.
		openCamera();
		startPreview();
	}

	@Override
	public void onPause() {
		// Closing the camera first clears the one-shot callback, so no new frame reaches the
		// controller after its decode thread is ended.
		closeCamera();
		if (mScanController != null) {
			mScanController.stopDecode();
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// While the preview is running, mPreviewing turns this call into a no-op, so a size change
		// does not restart the preview.
		mHasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; the preview itself is stopped in closeCamera.
		mHasSurface = false;
	}

	private void openCamera() {
		// Returns early so that a repeated onResume does not open a second camera.
		if (mCamera != null) {
			return;
		}
		try {
			// Camera.open() with no argument opens the first back-facing camera. It returns null
			// when there is none and throws when the camera cannot be opened.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			KakaLibLog.Loge(TAG, "open camera failed: " + e.getMessage());
			mCamera = null;
		}
		// 打不开或没有后置摄像头
		if (mCamera == null) {
			// With mCamera null, startPreview and setTorch return early, so the screen stays
			// without a preview.
			ToastUtil.toastShortMsg(getActivity(), R.string.kakalib_msg_camera_framework_bug);
		}
	}

	/**
	 * 摄像头已打开、预览面已准备好时开始预览，并要第一帧。
	 */
	private void startPreview() {
		if (mCamera == null || !mHasSurface || mPreviewing) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
		} catch (IOException e) {
			KakaLibLog.Loge(TAG, "setPreviewDisplay failed: " + e.getMessage());
			// mPreviewing stays false, so a later surfaceChanged or onResume tries again.
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous focus is set only when the device lists it; otherwise the parameters are left
		// as they were.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		// The preview size is the camera's current setting and is not changed here. For example, a
		// 640x480 setting sends 640 and 480 with every frame, even in portrait.
		Camera.Size previewSize = parameters.getPreviewSize();
		mPreviewWidth = previewSize.width;
		mPreviewHeight = previewSize.height;
		// 竖屏时预览画面转90度；预览帧本身的方向不变
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The display orientation rotates only what is drawn. The frame bytes keep the
			// camera's landscape layout.
			mCamera.setDisplayOrientation(90);
		}
		mCamera.startPreview();
		// Must be set before requestPreviewFrame, which does nothing while mPreviewing is false.
		mPreviewing = true;
		requestPreviewFrame();
	}

	/**
	 * 要下一帧预览图，它到onPreviewFrame
	 */
	void requestPreviewFrame() {
		// A one-shot callback delivers at most one frame per call, so without a new request no
		// further frames arrive.
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mScanController != null) {
			// The preview callback runs on the main thread because the camera was opened there in
			// onResume.
			mScanController.decodePreviewFrame(data, mPreviewWidth, mPreviewHeight);
		}
	}

	private void setTorch(boolean on) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		// On a device without torch mode, the tap changes nothing, and mTorchOn and the icon stay
		// as they were.
		if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			return;
		}
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
		// State and icon change only after setParameters returns without throwing.
		mTorchOn = on;
		mTorchButton.setImageResource(on ? R.drawable.kakalib_scan_flashlight_effect
				: R.drawable.kakalib_scan_flashlight_normal);
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping and releasing the camera, so no frame is
			// delivered against a released camera.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Reset even when no camera was open, so the next onResume starts from a stopped preview
		// with the torch state off.
		mPreviewing = false;
		mTorchOn = false;
		if (mTorchButton != null) {
			mTorchButton.setImageResource(R.drawable.kakalib_scan_flashlight_normal);
		}
	}
}

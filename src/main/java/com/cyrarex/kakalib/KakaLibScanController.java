/*
 * Runs the current decode flow on a background HandlerThread, one frame at a time, and posts each
 * result back to the main thread. The thread is started lazily on the first frame and again after
 * stopDecode ends it. A result goes to the registered processors in order, and the first one that
 * returns true sets mDecoded, which ends decoding for this controller. A null result, or one that
 * no processor takes, asks the fragment for the next preview frame, which closes the pull loop
 * with CaptureCodeFragment.
 */
package com.cyrarex.kakalib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.business.decodeflow.KakaLibAbsDecodeFlow;
import com.cyrarex.kakalib.util.KakaLibLog;

import java.util.ArrayList;

/**
 * 扫码控制器：把预览帧交给当前的识别流程在解码线程中识别，识别出的结果回到主线程，
 * 依次交给注册的结果处理流程。识别出结果后不再识别；没有识别出时向预览要下一帧。
 */
public class KakaLibScanController {

	private static final String TAG = "KakaLibScanController";

	private CaptureCodeFragment mCaptureCodeFragment;
	private FragmentActivity mFragmentActivity;
	/**
	 * Registration order is the order in which results are offered. Registering the same flow
	 * twice has no effect.
	 */
	private ArrayList<KakaLibAbsDecodeFlow> mResultProcessers = new ArrayList<KakaLibAbsDecodeFlow>();
	private KakaLibAbsDecodeFlow mCurrentPreviewDecodeFlow;

	/**
	 * Bound to the main looper, so onDecodeFinished always runs on the main thread whichever
	 * thread decodes.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/** 正在识别一帧，期间来的帧丢掉 */
	private boolean mDecoding = false;
	/** 已识别出结果 */
	private boolean mDecoded = false;

	public KakaLibScanController(CaptureCodeFragment captureCodeFragment, FragmentActivity fragmentActivity) {
		mCaptureCodeFragment = captureCodeFragment;
		mFragmentActivity = fragmentActivity;
	}

	/**
	 * 注册结果处理流程：识别出的结果按注册的顺序交给它们，直到有一个处理了。
	 */
	public void registerDecodeResultProcesser(KakaLibAbsDecodeFlow decodeFlow) {
		if (!mResultProcessers.contains(decodeFlow)) {
			mResultProcessers.add(decodeFlow);
		}
	}

	/**
	 * 设置识别预览帧的流程
	 */
	public void setCurrentPreviewDecodeFlow(KakaLibAbsDecodeFlow decodeFlow) {
		mCurrentPreviewDecodeFlow = decodeFlow;
	}

	/**
	 * 一帧预览图（NV21）。在主线程中调用。
	 */
	void decodePreviewFrame(final byte[] data, final int width, final int height) {
		final KakaLibAbsDecodeFlow decodeFlow = mCurrentPreviewDecodeFlow;
		// Frames that arrive while one is being decoded, or after a result was handled, are
		// dropped.
		if (decodeFlow == null || mDecoding || mDecoded) {
			return;
		}
		mDecoding = true;
		// Also runs after stopDecode set the thread to null, so the next frame starts a fresh
		// thread.
		if (mDecodeThread == null) {
			mDecodeThread = new HandlerThread("kakalib-decode");
			mDecodeThread.start();
			mDecodeHandler = new Handler(mDecodeThread.getLooper());
		}
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the decode thread. Null means nothing was recognized in this frame.
				final DecodeResult result = decodeFlow.decode(data, width, height);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onDecodeFinished(result);
					}
				});
			}
		});
	}

	private void onDecodeFinished(DecodeResult result) {
		mDecoding = false;
		// 界面已经离开时，结果不再处理
		if (mDecodeThread == null || mFragmentActivity.isFinishing()) {
			return;
		}
		if (result != null) {
			KakaLibLog.Logd(TAG, "decoded: " + result.strCode);
			for (KakaLibAbsDecodeFlow processer : mResultProcessers) {
				if (processer.handleDecodeResult(result)) {
					// Nothing in this class clears mDecoded, so once it is set this controller
					// decodes no further frames.
					mDecoded = true;
					return;
				}
			}
		}
		// Reached for a null result or when no processor returned true.
		mCaptureCodeFragment.requestPreviewFrame();
	}

	/**
	 * 停止识别，结束解码线程。预览停止时调用。
	 */
	void stopDecode() {
		if (mDecodeThread != null) {
			// quit drops queued messages. A decode that is already running still finishes and
			// posts, and onDecodeFinished then drops that result.
			mDecodeThread.quit();
			mDecodeThread = null;
			mDecodeHandler = null;
		}
		mDecoding = false;
	}
}

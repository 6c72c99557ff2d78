/*
 * Base class for result handlers. processDecodeResult dispatches on the result type, so subclasses
 * only implement the two typed hooks. The controller and activity passed to the constructor are
 * kept as protected fields for subclasses to use.
 */
package com.cyrarex.kakalib.business.resultprocesser;

import android.support.v4.app.FragmentActivity;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kakalib.KakaLibScanController;

/**
 * 识别结果的处理：二维码交给handleQRCodeDecodeResult，一维条码交给handleBarCodeDecodeResult，
 * 使用方继承此类实现这两个方法。
 */
public abstract class KakaLibDecodeResultAccessMtopProcesser {

	protected KakaLibScanController mScanController;
	protected FragmentActivity mFragmentActivity;

	public KakaLibDecodeResultAccessMtopProcesser(KakaLibScanController scanController,
			FragmentActivity fragmentActivity) {
		mScanController = scanController;
		mFragmentActivity = fragmentActivity;
	}

	/**
	 * 按结果的类型分给两个处理方法。在主线程中调用。
	 */
	public void processDecodeResult(DecodeResult result) {
		// Every type other than TYPE_QRCODE, including unknown ones, goes to the barcode handler.
		// result must not be null; the scan controller only passes non-null results.
		if (result.type == DecodeResult.TYPE_QRCODE) {
			handleQRCodeDecodeResult(result);
		} else {
			handleBarCodeDecodeResult(result);
		}
	}

	/** 处理二维码 */
	protected abstract void handleQRCodeDecodeResult(DecodeResult rawResult);

	/** 处理一维条码 */
	protected abstract void handleBarCodeDecodeResult(DecodeResult rawResult);
}

/*
 * Builds a decode flow that passes each preview frame to KakaDecoder and hands every recognized
 * code to the given result processor. The scanController argument is not used by the flow it
 * returns.
 */
package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kaka.decode.DecodeResult;
import com.cyrarex.kaka.decode.KakaDecoder;
import com.cyrarex.kakalib.KakaLibScanController;
import com.cyrarex.kakalib.business.resultprocesser.KakaLibDecodeResultAccessMtopProcesser;

/**
 * 创建识别流程
 */
public class KakaLibDecodeFlowBuilder {

	/**
	 * 识别二维码和一维条码的流程，识别出的结果交给resultProcesser处理。
	 */
	public static KakaLibAbsDecodeFlow buildDecodeQRAndBarCodeFlow(KakaLibScanController scanController,
			final KakaLibDecodeResultAccessMtopProcesser resultProcesser) {
		return new KakaLibAbsDecodeFlow() {
			@Override
			public DecodeResult decode(byte[] data, int width, int height) {
				// Runs on the decode thread. A null return makes the controller request another
				// frame.
				return KakaDecoder.decode(data, width, height);
			}

			@Override
			public boolean handleDecodeResult(DecodeResult result) {
				resultProcesser.processDecodeResult(result);
				// Always returns true, so the controller stops scanning after the first recognized
				// code of any type.
				return true;
			}
		};
	}
}

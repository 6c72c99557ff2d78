package com.cyrarex.kakalib.business.decodeflow;

import com.cyrarex.kaka.decode.DecodeResult;

/**
 * 识别流程：decode在解码线程中识别一帧预览图，handleDecodeResult在主线程中处理识别出的结果。
 */
public abstract class KakaLibAbsDecodeFlow {

	/**
	 * 识别一帧NV21格式的预览图（前width*height个字节是亮度），没有识别出时返回null。在解码线程中调用。
	 */
	public abstract DecodeResult decode(byte[] data, int width, int height);

	/**
	 * 处理识别结果，处理了返回true。在主线程中调用。
	 */
	public abstract boolean handleDecodeResult(DecodeResult result);
}

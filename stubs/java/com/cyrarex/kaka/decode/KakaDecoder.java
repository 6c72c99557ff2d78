/*
 * Stand-in for the Kaka scanner's native decoder, handed on to ZXing: decode(frame, width, height) reads a camera
 * preview frame (NV21/YUV: its first width*height bytes are the luminance) and finds a QR code or a 1-D barcode
 * (EAN-13, EAN-8, UPC-A, UPC-E, Code 128, Code 39, Code 93, Codabar, ITF) in it; null when there is none.
 * Safe to call from several threads.
 */
package com.cyrarex.kaka.decode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class KakaDecoder {

	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	static {
		HINTS.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128,
				BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF));
	}

	public static DecodeResult decode(byte[] frame, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height,
				false);
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(HINTS);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			return null;
		}
		int type = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? DecodeResult.TYPE_QRCODE
				: DecodeResult.TYPE_BARCODE;
		return new DecodeResult(result.getText(), type);
	}
}

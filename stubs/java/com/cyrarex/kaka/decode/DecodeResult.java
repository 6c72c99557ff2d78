/* Stand-in for the Kaka scanner's native decoder result: the decoded text and whether it came from a QR code or a 1-D barcode. */
package com.cyrarex.kaka.decode;

public class DecodeResult {

	public static final int TYPE_QRCODE = 0;
	public static final int TYPE_BARCODE = 1;

	/** The decoded text, unchanged. */
	public String strCode;
	/** TYPE_QRCODE or TYPE_BARCODE. */
	public int type;

	public DecodeResult(String strCode, int type) {
		this.strCode = strCode;
		this.type = type;
	}
}

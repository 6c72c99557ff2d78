/*
 * Serializable, read-only barcode lookup result. Its offline and online prices are text with
 * units, unlike the float prices in ProductInfo.
 */
package com.cyrarex.kakalib.api.beans;

import java.io.Serializable;

/**
 * 条码查询结果：价格是带单位的文字，如"25.5元"
 */
public class TBBarcodeResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyword;
	private String pic;
	private String offline;
	private String online;

	public String getKeyword() {
		return keyword;
	}

	public String getPic() {
		return pic;
	}

	public String getOffline() {
		return offline;
	}

	public String getOnline() {
		return online;
	}
}

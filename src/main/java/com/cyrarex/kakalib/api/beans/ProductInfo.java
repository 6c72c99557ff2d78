/*
 * Serializable, read-only holder for a product found by barcode: code, title, keyword, picture
 * address and numeric offline and online prices. Nothing in the class sets these fields.
 */
package com.cyrarex.kakalib.api.beans;

import java.io.Serializable;

/**
 * 条码对应的商品信息
 */
public class ProductInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String barcode;
	private String title;
	private String keyword;
	private String pic;
	private float offLinePrice;
	private float onLinePrice;

	public String getBarcode() {
		return barcode;
	}

	public String getTitle() {
		return title;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getPic() {
		return pic;
	}

	public float getOffLinePrice() {
		return offLinePrice;
	}

	public float getOnLinePrice() {
		return onLinePrice;
	}
}

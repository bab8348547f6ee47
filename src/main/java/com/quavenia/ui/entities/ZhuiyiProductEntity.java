/*
 * Holds one product line in fields set once by the constructor and read through getters. Being
 * Serializable, it can be written with Java serialization, which needs every field to be
 * serializable; all five are String or int.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;

/**
 * Serializable product line of a shop order. The price is kept as text, as received.
 */
public class ZhuiyiProductEntity implements Serializable {
	private final String productName;
	private final String productdescription;
	private final String productPrice;
	/**
	 * The quantity is a count, while the price stays text, so any total needs the price parsed
	 * first.
	 */
	private final int productNum;
	private final String productImgUrl;

	public ZhuiyiProductEntity(String productName, String productdescription, String productPrice,
			int productNum, String productImgUrl) {
		this.productName = productName;
		this.productdescription = productdescription;
		this.productPrice = productPrice;
		this.productNum = productNum;
		this.productImgUrl = productImgUrl;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductdescription() {
		return productdescription;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public int getProductNum() {
		return productNum;
	}

	public String getProductImgUrl() {
		return productImgUrl;
	}
}

/*
 * Serializable holder for one shop's product order, with its products, order, payment and signing
 * times, status and trade type. Status is a string meant to match an ORDER_STATUS_ constant, and
 * trade type is an int meant to match an ORDER_TRADE_TYPE_ constant; neither is checked on set.
 * All accessors are plain except getProductList, which never hands callers a null list.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZhuiyiProductOrderEntity implements Serializable {
	/**
	 * 已关闭
	 */
	public static final String ORDER_STATUS_TRADE_CLOSED = "TRADE_CLOSED";
	/**
	 * 待收货
	 */
	public static final String ORDER_STATUS_WAIT_BUYER_CONFIRM_GOODS = "WAIT_BUYER_CONFIRM_GOODS";
	/**
	 * 待发货
	 */
	public static final String ORDER_STATUS_WAIT_SELLER_SEND_GOODS = "WAIT_SELLER_SEND_GOODS";
	/**
	 * 已签收
	 */
	public static final String ORDER_STATUS_TRADE_BUYER_SIGNED = "TRADE_BUYER_SIGNED";
	/**
	 * 待付款
	 */
	public static final String ORDER_STATUS_WAIT_BUYER_PAY = "WAIT_BUYER_PAY";

	private String shopId;
	private String shopName;
	private String orderId;
	private String orderTime;
	/**
	 * TRADE_CLOSED,已关闭
	 * WAIT_BUYER_CONFIRM_GOODS,待收货
	 * WAIT_SELLER_SEND_GOODS,待发货
	 * WAIT_BUYER_PAY,待付款
	 */
	private String orderStatus;
	/**
	 * Trade type codes 1 to 5; an orderTradeType that is never set stays 0, which matches none of
	 * them.
	 */
	public static final int ORDER_TRADE_TYPE_VIRTUAL = 1;/**	虚拟类型*/ //服务
	public static final int ORDER_TRADE_TYPE_HAITAO = 2; /**海淘类型*/ //国际
	public static final int ORDER_TRADE_TYPE_MERCHANT = 3;/**	商家类型 */ //普通
	public static final int ORDER_TRADE_TYPE_SELF_OPERATED = 4;/**自营类型*/ //自营
	public static final int ORDER_TRADE_TYPE_JD = 5;/**九州通类型*/ //9州通


	private int orderTradeType;
	private String orderPayTime;
	private String orderSignTime;
	private List<ZhuiyiProductEntity> productList;
	/**
	 * The total is kept as text, like the time fields, so no parsing or formatting happens here.
	 */
	private String orderTotalPay;
	/**
	 * Stored apart from productList and not computed from its size, so the two can disagree if
	 * only one is set.
	 */
	private int productTotalNum;

	/**
	 * Leaves every field at its default: strings and the list null, the ints 0.
	 */
	public ZhuiyiProductOrderEntity() {
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getOrderPayTime() {
		return orderPayTime;
	}

	public void setOrderPayTime(String orderPayTime) {
		this.orderPayTime = orderPayTime;
	}

	public String getOrderSignTime() {
		return orderSignTime;
	}

	public void setOrderSignTime(String orderSignTime) {
		this.orderSignTime = orderSignTime;
	}

	public int getOrderTradeType() {
		return orderTradeType;
	}

	public void setOrderTradeType(int orderTradeType) {
		this.orderTradeType = orderTradeType;
	}

	public String getOrderTotalPay() {
		return orderTotalPay;
	}

	public void setOrderTotalPay(String orderTotalPay) {
		this.orderTotalPay = orderTotalPay;
	}

	public List<ZhuiyiProductEntity> getProductList() {
		// A null list yields a fresh empty ArrayList that is not stored, so items added to it are
		// lost; setProductList attaches a list the entity keeps.
		if(productList == null){
			return new ArrayList<>();
		}
		return productList;
	}

	public void setProductList(List<ZhuiyiProductEntity> productList) {
		this.productList = productList;
	}

	@Override
	public String toString() {
		return "ZhuiyiProductOrderEntity{" +
				"shopId=" + shopId +
				", shopName=" + shopName +
				", orderId=" + orderId +
				", orderTime=" + orderTime +
				", orderStatus=" + orderStatus +
				", orderTradeType=" + orderTradeType +
				", orderPayTime=" + orderPayTime +
				", orderSignTime=" + orderSignTime +
				", productList=" + productList +
				", orderTotalPay=" + orderTotalPay +
				", productTotalNum=" + productTotalNum +
				'}';
	}

	/**
	 * Returns the count as last set, 0 by default.
	 */
	public int getProductTotalNum() {
		return productTotalNum;
	}

	public void setProductTotalNum(int productTotalNum) {
		this.productTotalNum = productTotalNum;
	}
}

/*
 * Serializable holder for one loan order: id, type code, reason, time, status code and amount,
 * read and written through plain accessors. Type and status are stored as bare ints, so nothing
 * here checks that a value matches one of the declared constants; callers compare against them.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;

public class ZhuiyiLoanOrderEntity implements Serializable {
	private String orderId;
	private int loanType;
	/**
	 * Known loanType codes; a loanType that is never set stays 0, which matches none of them.
	 */
	public final static int ORDER_LOAN_TYPE_BAOMIHUA = 202060;
	public final static int ORDER_LOAN_TYPE_HAIHUA = 202007;
	public final static int ORDER_LOAN_TYPE_QUDIANHUA = 202009;
	private String loanReason;
	private String orderTime;


	/**
	 * Status codes run from 1 to 12: 1 to 3 are shared, 4 to 6 form the planA group and 7 to 12
	 * the planB group.
	 */
	public final static int ORDER_STATUS_WAIT_REVIEW = 1;//待审核
	public final static int ORDER_STATUS_PASSED = 2;//审核通过
	public final static int ORDER_STATUS_REJECT = 3;//驳回

	//planA
	public final static int ORDER_STATUS_CASH_WITHDRAWAL = 4;//出借中
	public final static int ORDER_STATUS_ALREAD_CASH_WITHDRAWAL = 5;//成功出借
	public final static int ORDER_STATUS_CASH_WITHDRAWAL_FAILED = 6;//出借失败

	//planB
	public final static int ORDER_STATUS_PAID = 7;//已支付
	public final static int ORDER_STATUS_LENDING_FAILURE_WAIT_TO_TRY_AGAIN = 8;//出借失败等待重试
	public final static int ORDER_STATUS_REFUNDED = 9;//已退款
	public final static int ORDER_STATUS_LENDING_FAILURE_TRY_TO_CANCEL = 10;//出借失败尝试退款
	public final static int ORDER_STATUS_WAIT_TO_FACE_SIGN = 11;//等待面签
	public final static int ORDER_STATUS_LOANNING = 12;//出借中

	private int orderStatus;
	/**
	 * The amount is kept as text, so this class does no numeric parsing or rounding.
	 */
	private String loanAmt;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getLoanType() {
		return loanType;
	}

	public void setLoanType(int loanType) {
		this.loanType = loanType;
	}

	public String getLoanReason() {
		return loanReason;
	}

	public void setLoanReason(String loanReason) {
		this.loanReason = loanReason;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getLoanAmt() {
		return loanAmt;
	}

	public void setLoanAmt(String loanAmt) {
		this.loanAmt = loanAmt;
	}

	@Override
	public String toString() {
		return "ZhuiyiLoanOrderEntity{" +
				"orderId='" + orderId +
				", loanType=" + loanType +
				", loanReason='" + loanReason +
				", orderTime='" + orderTime +
				", orderStatus=" + orderStatus +
				", loanAmt='" + loanAmt +
				'}';
	}
}

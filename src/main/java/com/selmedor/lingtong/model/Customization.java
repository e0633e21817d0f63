/*
 * Bean pairing a customization category name with whether it is checked. The no-argument
 * constructor leaves null and false.
 */
package com.selmedor.lingtong.model;

public class Customization {

	private String custName;// 定制分类名称
	private boolean isCheck;

	public Customization() {
		super();
	}

	public Customization(String custName, boolean isCheck) {
		super();
		this.custName = custName;
		this.isCheck = isCheck;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

}

/*
 * Single-field bean holding a member type name.
 */
package com.selmedor.lingtong.model;

/**
 * 会员类型名称。
 */
public class MemberType {

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}

/*
 * Bean for the data of a getSystemData reply, which GetDataUtil parses as Result<SystemData> for
 * request code 7.
 */
package com.selmedor.lingtong.model;

/**
 * 系统参数：名称、值与图片地址。
 */
public class SystemData {

	private String name;
	private String value;
	private String image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}

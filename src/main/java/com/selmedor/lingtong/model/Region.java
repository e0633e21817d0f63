/*
 * Single-field bean holding a region name.
 */
package com.selmedor.lingtong.model;

/**
 * 地区名称。
 */
public class Region {

	private String region;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

}

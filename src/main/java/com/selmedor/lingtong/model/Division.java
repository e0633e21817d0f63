/*
 * Bean pairing a division id with its name. Fill it through setters after the no-argument
 * constructor, or pass both values to the two-argument one.
 */
package com.selmedor.lingtong.model;

/**
 * 行业；id 为 null 表示“全部”。
 */
public class Division {

	private Integer id;
	private String division;

	public Division() {
	}

	public Division(Integer id, String division) {
		this.id = id;
		this.division = division;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDivision() {
		return division;
	}

	public void setDivision(String division) {
		this.division = division;
	}

}

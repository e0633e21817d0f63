/*
 * Bean for one channel: a boxed id, a name and the owning division id, each null until set, so
 * callers must handle null.
 */
package com.selmedor.lingtong.model;

/**
 * 频道（分类）及其所属行业 id。
 */
public class Cate {

	private Integer id;
	private String cate;
	private Integer division_id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	public Integer getDivision_id() {
		return division_id;
	}

	public void setDivision_id(Integer division_id) {
		this.division_id = division_id;
	}

}

/*
 * Bean for the data of a login reply (request code 1) and for the application's current user.
 * SettingActivity edits its Config in place.
 */
package com.selmedor.lingtong.model;

/**
 * 登录用户：id、会员类型与配置。
 */
public class UserData {

	private String id;
	private String type;
	private Config config;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

}

/*
 * Per-user settings bean that SettingActivity saves with Gson, so the field names are the keys of
 * the stored JSON. Renaming a field leaves earlier saved values unread.
 */
package com.selmedor.lingtong.model;

import java.util.List;

/**
 * 用户配置：订阅频道、字体大小（1..4）、推送声音（0 关 / 1 开）。
 */
public class Config {

	private List<String> channels;
	private int size;
	private int voice;

	public List<String> getChannels() {
		return channels;
	}

	public void setChannels(List<String> channels) {
		this.channels = channels;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getVoice() {
		return voice;
	}

	public void setVoice(int voice) {
		this.voice = voice;
	}

}

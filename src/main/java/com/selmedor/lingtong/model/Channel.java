/*
 * Plain holder for one channel entry: a title, a channel number and a checked flag. The
 * no-argument constructor leaves false, null and 0.
 */
package com.selmedor.lingtong.model;

public class Channel {

	private boolean checked;
	private String tilte;
	private int channelNum;

	public Channel(boolean checked, String tilte, int channelNum) {
		this.checked = checked;
		this.tilte = tilte;
		this.channelNum = channelNum;
	}

	public Channel() {
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getTilte() {
		return tilte;
	}

	public void setTilte(String tilte) {
		this.tilte = tilte;
	}

	public int getChannelNum() {
		return channelNum;
	}

	public void setChannelNum(int channelNum) {
		this.channelNum = channelNum;
	}

}

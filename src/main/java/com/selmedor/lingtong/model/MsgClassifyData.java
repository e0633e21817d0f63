/*
 * Bean for a message category: its name and its on/off state, kept as a string.
 */
package com.selmedor.lingtong.model;

public class MsgClassifyData {
	/* 分类名字 */
	private String Msgname;
	/* 开启关闭状态 */
	private String open;

	public String getMsgname() {
		return Msgname;
	}

	public void setMsgname(String msgname) {
		Msgname = msgname;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

}

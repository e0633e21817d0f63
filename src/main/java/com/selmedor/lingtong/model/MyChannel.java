/*
 * Bean for one of a user's channels. The int fields start at 0, so a fresh object reads as
 * cancelled with no subscriptions.
 */
package com.selmedor.lingtong.model;

/**
 * 用户的频道：status 1 为订阅中，0 为已取消；subscriptionTimes 为订阅次数。
 */
public class MyChannel {

	private String channel;
	private int status;
	private int subscriptionTimes;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSubscriptionTimes() {
		return subscriptionTimes;
	}

	public void setSubscriptionTimes(int subscriptionTimes) {
		this.subscriptionTimes = subscriptionTimes;
	}

}

/*
 * Holds the nickname that TWeiboApi.getTUser gets from the Tencent Weibo user info.
 */
package com.chen.example.oauth.bean;

public class TUser {
	private String nick_name;

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}
}

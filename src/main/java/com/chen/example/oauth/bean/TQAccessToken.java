/*
 * Holds the Tencent Weibo token fields that TWeiboApi.getTengxunT reads from preferences. It is a
 * plain bean with no checks: unset strings stay null, and numbers keep whatever the caller set,
 * which is -1 when nothing was stored.
 */
package com.chen.example.oauth.bean;

/**
 * 腾讯微博 token: expires_in in seconds, oauth_time in milliseconds.
 */
public class TQAccessToken {
	private String access_token;
	private int expires_in;
	private String openid;
	private String openkey;
	private long oauth_time;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public int getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(int expires_in) {
		this.expires_in = expires_in;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenkey() {
		return openkey;
	}

	public void setOpenkey(String openkey) {
		this.openkey = openkey;
	}

	public long getOauth_time() {
		return oauth_time;
	}

	public void setOauth_time(long oauth_time) {
		this.oauth_time = oauth_time;
	}
}

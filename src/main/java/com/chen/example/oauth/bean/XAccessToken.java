/*
 * Plain bean for the Sina Weibo token: the access token, its lifetime, the user's uid and when it
 * was obtained. It has the same shape as TQAccessToken, with uid in place of openid and openkey.
 */
package com.chen.example.oauth.bean;

/**
 * 新浪微博 token: expires_in in seconds, oauth_time in milliseconds.
 */
public class XAccessToken {
	private String access_token;
	private int expires_in;
	private String uid;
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getOauth_time() {
		return oauth_time;
	}

	public void setOauth_time(long oauth_time) {
		this.oauth_time = oauth_time;
	}
}

/*
 * Holds the screen name of a Sina Weibo user; a plain bean with one field.
 */
package com.chen.example.oauth.bean;

public class XUser {
	private String screen_name;

	public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}
}

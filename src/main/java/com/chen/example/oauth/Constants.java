/*
 * Names the SharedPreferences keys for Tencent (T_) and Sina (X_) login data, and the three
 * results isEffective returns to OauthFactory.onCreate.
 */
package com.chen.example.oauth;

public class Constants {
    public static final String OAUTH = "oauth";
    
	/* 腾讯微博 */
    public static final String T_TOKEN = "T_token";
    public static final String T_EXPIRES_IN= "T_expires_in";
    public static final String T_NIKE_NAME= "t_nike_name";
    public static final String T_OAUTH_TIME = "T_oauth_time";
    public static final String T_OPEN_ID = "T_openid";
    public static final String T_OPEN_KEY = "T_openkey";
    /* 新浪微博 */
    public static final String X_TOKEN = "x_token";
    public static final String X_EXPIRES_IN= "x_expires_in";
    public static final String X_UID= "x_uid";
    public static final String X_SCREEN_NAME = "x_screen_name";
    public static final String X_OAUTH_TIME = "x_oauth_time";
    
    /**
     * OK means the stored token is still valid and the dialog closes; PAST makes onCreate call
     * refresh(); FORCE loads the web login page.
     */
    public final static int OK = 1;
    public final static int PAST = 2;
    public final static int FORCE =0;
    
}

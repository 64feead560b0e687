package com.chen.example.oauth.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.chen.example.oauth.bean.XAccessToken;

/**
 * ClassName: OauthTools <br/>
 * Description: Oauth存储相关工具类.
 */

public class OauthTools {

	/**
	 * Writes to the "oauth" preferences with x_ keys. The stored time is the oauth_time argument,
	 * not the one held in accessToken.
	 */
	public static void putXinlang(Context context, XAccessToken accessToken, long oauth_time) {
		SharedPreferences preference = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("x_token", accessToken.getAccess_token());
		editor.putInt("x_expires_in", accessToken.getExpires_in());
		editor.putString("x_uid", accessToken.getUid());
		editor.putLong("x_oauth_time", oauth_time);
		editor.commit();
	}

	/**
	 * Same "oauth" file but T_ keys, so both logins are kept side by side. commit() writes
	 * synchronously.
	 */
	public static void putXTengxunT(Context context, String t_token, int t_expires_in, String t_openid, String t_openkey,
			long oauth_time) {
		SharedPreferences preference = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("T_token", t_token);
		editor.putInt("T_expires_in", t_expires_in);
		editor.putString("T_openid", t_openid);
		editor.putString("T_openkey", t_openkey);
		editor.putLong("T_oauth_time", oauth_time);
		editor.commit();
	}

}

/*
 * Saves authorization results into the private preference file named by Constants.OAUTH. The two
 * writers use separate key sets, so each call overwrites only its own provider's earlier values.
 */
package com.chen.example.oauth.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.chen.example.oauth.Constants;
import com.chen.example.oauth.bean.XAccessToken;

/**
 * ClassName: OauthTools <br/>
 * Description: Oauth存储相关工具类.
 */

public class OauthTools {

	/**
	 * The stored time comes from the oauth_time argument, not from the token's own oauth_time
	 * field.
	 */
	public static void putXinlang(Context context, XAccessToken accessToken, long oauth_time) {
		SharedPreferences preference = context.getSharedPreferences(Constants.OAUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Constants.X_TOKEN, accessToken.getAccess_token());
		editor.putInt(Constants.X_EXPIRES_IN, accessToken.getExpires_in());
		editor.putString(Constants.X_UID, accessToken.getUid());
		editor.putLong(Constants.X_OAUTH_TIME, oauth_time);
		// commit writes synchronously, so the values are on disk when the method returns, and it
		// blocks the calling thread until then.
		editor.commit();
	}

	public static void putTengxunT(Context context, String t_token, int t_expires_in, String t_openid, String t_openkey,
			long oauth_time) {
		SharedPreferences preference = context.getSharedPreferences(Constants.OAUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(Constants.T_TOKEN, t_token);
		editor.putInt(Constants.T_EXPIRES_IN, t_expires_in);
		editor.putString(Constants.T_OPEN_ID, t_openid);
		editor.putString(Constants.T_OPEN_KEY, t_openkey);
		editor.putLong(Constants.T_OAUTH_TIME, oauth_time);
		// This is the same synchronous commit, and the expiry is stored exactly as the caller
		// passed it.
		editor.commit();
	}

}

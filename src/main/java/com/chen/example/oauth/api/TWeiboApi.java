/*
 * Reads the Tencent Weibo token back from the private "oauth" preferences and fetches the
 * logged-in user's profile over HTTP. getTengxunT only reads what an earlier login wrote. getTUser
 * needs the access_token and openid from such a token and sends them with OauthTQQ.client_id as a
 * GET request. It then parses the JSON answer into a TUser and writes the nick back into the same
 * preferences.
 */
package com.chen.example.oauth.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.chen.example.oauth.Constants;
import com.chen.example.oauth.OauthTQQ;
import com.chen.example.oauth.bean.TQAccessToken;
import com.chen.example.oauth.bean.TUser;
import com.chen.example.oauth.tools.JsonAnalysis;
import com.chen.example.oauth.tools.NetConnect;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Calls to the Tencent Weibo API; its token sits in the "oauth" preferences under the T_ keys.
 */
public class TWeiboApi {

	/**
	 * 获取腾讯微博access_token. With nothing stored, strings are null and numbers -1.
	 */
	public static TQAccessToken getTengxunT(Context context) {
		TQAccessToken tqAccessToken = new TQAccessToken();
		SharedPreferences oauth = context.getSharedPreferences(
				Constants.OAUTH, Context.MODE_PRIVATE);
		tqAccessToken.setAccess_token(oauth.getString(Constants.T_TOKEN, null));
		tqAccessToken.setExpires_in(oauth.getInt(Constants.T_EXPIRES_IN, -1));
		tqAccessToken.setOpenid(oauth.getString(Constants.T_OPEN_ID, null));
		tqAccessToken.setOpenkey(oauth.getString(Constants.T_OPEN_KEY, null));
		tqAccessToken.setOauth_time(oauth.getLong(Constants.T_OAUTH_TIME, -1));
		return tqAccessToken;
	}

	/**
	 * 获取腾讯微博用户信息, and stores the nick under T_NIKE_NAME.
	 */
	public static TUser getTUser(Context context, String access_token, String openid)
			throws ClientProtocolException, IOException, JSONException {
		String url = "https://open.t.qq.com/api/user/info?format=json&oauth_consumer_key=%s&access_token=%s&openid=%s&oauth_version=2.a";
		// The three %s are filled in order with the consumer key, the token and the openid;
		// network and parse failures propagate to the caller.
		String result = NetConnect.GetUrl(String.format(url,
				OauthTQQ.client_id, access_token, openid), context);
		TUser tUser = JsonAnalysis.jsonToTUser(result);
		SharedPreferences oauth = context.getSharedPreferences(Constants.OAUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = oauth.edit();
		editor.putString(Constants.T_NIKE_NAME, tUser.getNick_name());
		// commit writes synchronously, so the nick is stored before the user is returned.
		editor.commit();
		return tUser;
	}
}

/*
 * Turns JSON response bodies into token and user beans using org.json. Each method parses one
 * string and copies the fields it needs. A JSONException escapes when the text is not a JSON
 * object, or when a required key is missing or has the wrong type.
 */
package com.chen.example.oauth.tools;

import com.chen.example.oauth.bean.TUser;
import com.chen.example.oauth.bean.XAccessToken;
import com.chen.example.oauth.bean.XUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: JsonAnalysis <br/>
 * Description: json解析.
 */

public class JsonAnalysis {

	public static XAccessToken x_jsonToAccessToken(String json) throws JSONException {
		XAccessToken accessToken = new XAccessToken();
		JSONObject job = new JSONObject(json);
		accessToken.setAccess_token(job.getString("access_token"));
		accessToken.setExpires_in(job.getInt("expires_in"));
		accessToken.setUid(job.getString("uid"));
		// The token's oauth_time is the device clock at parse time, not a value taken from the
		// response.
		accessToken.setOauth_time(System.currentTimeMillis());
		return accessToken;
	}

	public static XUser jsonToXUser(String json) throws JSONException {
		XUser xUser = new XUser();
		JSONObject job = new JSONObject(json);
		xUser.setScreen_name(job.getString("screen_name"));
		return xUser;
	}
	
	public static TUser jsonToTUser(String json) throws JSONException {
		TUser tUser = new TUser();
		JSONObject job = new JSONObject(json);
		// The nickname is nested one level down, under the "data" object.
		tUser.setNick_name(job.getJSONObject("data").getString("nick"));
		return tUser;
	}
}

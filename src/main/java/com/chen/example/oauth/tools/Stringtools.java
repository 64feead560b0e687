/*
 * Pulls token fields out of a redirect URL's fragment. The text after "#" is split on "&", each
 * piece is split on "=", and known keys are copied into a new bean stamped with the current time.
 * Any exception is printed and swallowed, so callers get null (for example, for a null url) or a
 * partly filled bean.
 */
package com.chen.example.oauth.tools;

import com.chen.example.oauth.bean.TQAccessToken;
import com.chen.example.oauth.bean.XAccessToken;

/**
 * ClassName: Stringtools <br/>
 * Description: 字符串提取token工具类.
 */

public class Stringtools {
	public static XAccessToken getXinLangAuthorize(String url) {
		XAccessToken authorizeBean = null;
		try {
			// With no "#", indexOf returns -1 and the whole URL is parsed. For example,
			// "x#access_token=a&expires_in=3600&uid=7" yields the pairs access_token/a,
			// expires_in/3600 and uid/7.
			String[] auth_arr = url.substring(url.indexOf("#") + 1, url.length()).split("&");

			authorizeBean = new XAccessToken();
			for (String p : auth_arr) {
				// A piece without "=" has no element 1, so reading a known key's value throws.
				// That ends the loop and leaves oauth_time unset. Unknown keys are ignored.
				String[] key_value = p.split("=");
				if ("access_token".equals(key_value[0]))
					authorizeBean.setAccess_token(key_value[1]);
				else if ("expires_in".equals(key_value[0])) {
					int expires_in = Integer.valueOf(key_value[1]);
					authorizeBean.setExpires_in(expires_in);
				} else if ("uid".equals(key_value[0])) {
					authorizeBean.setUid(key_value[1]);
				}
			}
			authorizeBean.setOauth_time(System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authorizeBean;
	}

	public static TQAccessToken getTQAuthorize(String url) {

		TQAccessToken tqAccessToken = null;
		try {
			// Same fragment parsing as getXinLangAuthorize, but it reads openid and openkey
			// instead of uid.
			String[] auth_arr = url.substring(url.indexOf("#") + 1, url.length()).split("&");

			tqAccessToken = new TQAccessToken();
			for (String p : auth_arr) {
				String[] key_value = p.split("=");
				if ("access_token".equals(key_value[0]))
					tqAccessToken.setAccess_token(key_value[1]);
				else if ("expires_in".equals(key_value[0])) {
					int expires_in = Integer.valueOf(key_value[1]);
					tqAccessToken.setExpires_in(expires_in);
				} else if ("openid".equals(key_value[0])) {
					tqAccessToken.setOpenid(key_value[1]);
				} else if ("openkey".equals(key_value[0])) {
					tqAccessToken.setOpenkey(key_value[1]);
				}
			}
			tqAccessToken.setOauth_time(System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tqAccessToken;
	}

}

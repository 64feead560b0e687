/*
 * Tencent weibo login dialog. initData reads the T_ settings from assets/config.properties and
 * builds the authorize URL. isEffective checks the stored token's age against its lifetime and
 * only ever answers OK or FORCE, so onCreate never reaches the empty refresh. When the WebView
 * lands on redirect_uri, oauthEnd parses the token from the URL, stores it with the current time,
 * notifies the listener and closes the dialog, while a background thread fetches the nickname.
 */
package com.chen.example.oauth;

import android.content.Context;
import android.util.Log;

import com.chen.example.oauth.api.TWeiboApi;
import com.chen.example.oauth.bean.TQAccessToken;
import com.chen.example.oauth.tools.OauthListener;
import com.chen.example.oauth.tools.OauthTools;
import com.chen.example.oauth.tools.Stringtools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class OauthTQQ extends OauthFactory {
	public static final String TAG = "OauthTQQ";
	/** 腾讯微博的 client_id, kept apart from Sina's. */
	public static String client_id = null;

	public OauthTQQ(Context context, int from, boolean restart,
			OauthListener oauthListener) {
		super(context, from, restart, oauthListener);
	}

	@Override
	protected void initData(Context context,int from,boolean restart,
			OauthListener oauthListener) {
		this.context = context;
		this.oauthListener = oauthListener;
		from_flag = from;
		isRestart =restart;
		
		Properties props = new Properties();
		try {
			// If the asset can't be read, the error is only printed and props stays empty, so
			// every value below becomes null.
			InputStream in = getContext().getResources().getAssets()
					.open("config.properties");
			props.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		authhorize_url = props.getProperty("T_AUTHORIZE_URL");
		client_id = props.getProperty("T_client_id");
		response_type = props.getProperty("T_response_type");
		redirect_uri = props.getProperty("T_redirect_uri");
		display = props.getProperty("T_display");
		client_secret = props.getProperty("T_client_secret");
		// T_AUTHORIZE_URL is used as a format pattern whose placeholders take client_id, then
		// redirect_uri.
		url = String.format(authhorize_url, client_id,
				redirect_uri);
		Log.i(TAG, url);

	}

	@Override
	protected int isEffective(boolean isRestart) {
		int oauthResult = Constants.FORCE;
		if(isRestart){
			finish();
		}else{
			TQAccessToken authorizeBean = TWeiboApi
					.getTengxunT(context);
			if (authorizeBean.getExpires_in() > 0) {
				int exp = authorizeBean.getExpires_in();
				long oauthTime = authorizeBean.getOauth_time();
				// Milliseconds become whole seconds: a token stored 600,000 ms ago with expires_in
				// 3600 gives past 600, which is below 3600, so the result is OK.
				long past = (System.currentTimeMillis() - oauthTime) / 1000;
				if (past < exp) {
					oauthResult = Constants.OK;
				}
			}
		}
		return oauthResult;
		
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public void oauthEnd(String url) {
		// Only a URL that starts with redirect_uri and carries more after it is parsed; other
		// pages leave the dialog open.
		if (url.startsWith(redirect_uri) && url.length() > redirect_uri.length()) {
			final TQAccessToken tqAccessToken = Stringtools
					.getTQAuthorize(url);
			Log.i(TAG, "accessToken" + (tqAccessToken.getAccess_token() != null));
			if (tqAccessToken.getAccess_token() != null) {
				Log.i(TAG, "腾讯微博认证成功！");
				OauthTools.putTengxunT(context, tqAccessToken
						.getAccess_token(), tqAccessToken.getExpires_in(),
						tqAccessToken.getOpenid(),tqAccessToken.getOpenkey(),
						System.currentTimeMillis());
				oauthListener.succedOauth(from_flag);
				// The user lookup runs off the calling thread, and its result is only logged.
				new Thread(){
					public void run(){
						try {
							Log.i(TAG, TWeiboApi.getTUser(context, tqAccessToken.getAccess_token(),
									tqAccessToken.getOpenid()).getNick_name());
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
				finish();
			}
		}
	}

}

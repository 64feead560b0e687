/*
 * Sina weibo login dialog, built like the Tencent one. initData reads the X_ settings and formats
 * the authorize URL, and isEffective compares the age of the token stored by
 * XWeiboApi.getXAccessToken with its expires_in. oauthEnd stores a token parsed from the redirect
 * and closes the dialog. On a background thread it then fetches the user, which also caches the
 * screen name, before posting the listener call. refresh, when called, replaces this dialog with a
 * new one in restart mode unless its background step yields a token.
 */
package com.chen.example.oauth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.chen.example.oauth.api.XWeiboApi;
import com.chen.example.oauth.bean.XAccessToken;
import com.chen.example.oauth.bean.XUser;
import com.chen.example.oauth.tools.OauthListener;
import com.chen.example.oauth.tools.OauthTools;
import com.chen.example.oauth.tools.Stringtools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OauthXinlang extends OauthFactory {
	/** 新浪微博的 client_id (appkey), kept apart from Tencent's. */
	public static String client_id = null;

	public OauthXinlang(Context context, int from, boolean restart,
			OauthListener oauthListener) {
		super(context, from, restart, oauthListener);
	}

	@Override
	protected void initData(final Context context,int from,boolean restart,
			OauthListener oauthListener) {
		InputStream in;
		this.context = context;
		from_flag = from;
		isRestart = restart;
		this.oauthListener = oauthListener;
		Properties props = new Properties();
		
		try {
			in = getContext().getResources().getAssets()
					.open("config.properties");
			props.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		authhorize_url = props.getProperty("X_AUTHORIZE_URL");
		client_id = props.getProperty("X_client_id");
		response_type = props.getProperty("X_response_type");
		redirect_uri = props.getProperty("X_redirect_uri");
		display = props.getProperty("X_display");
		client_secret = props.getProperty("X_client_secret");
		
		// X_AUTHORIZE_URL is a format pattern taking client_id, response_type, redirect_uri,
		// display and isRestart in that order; the boolean appears as true or false.
		url = String.format(authhorize_url, client_id,
				response_type, redirect_uri, display, isRestart);
		
	}

	@Override
	protected int isEffective(boolean isRestart) {
		int oauthResult = Constants.FORCE;
		if(isRestart){
			finish();
		}else{
			XAccessToken xAccessToken = XWeiboApi
					.getXAccessToken(context);
			// A missing token reads back as expires_in -1, so it fails this test and the result
			// stays FORCE.
			if (xAccessToken.getExpires_in() > 0) {
				int exp = xAccessToken.getExpires_in();
				long oauthTime = xAccessToken.getOauth_time();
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
		new AsyncTask<Void, Void, XAccessToken>() {

			@Override
			protected XAccessToken doInBackground(Void... params) {
				XAccessToken xAccessToken = null;
				return xAccessToken;
			}

			@Override
			protected void onPostExecute(XAccessToken result) {
				super.onPostExecute(result);
				// A null result, which the background step above produces, opens a new Sina dialog
				// with restart true and then closes this one.
				if (result != null) {
					OauthTools.putXinlang(context, result,
							System.currentTimeMillis());
					oauthListener.succedOauth(from_flag);
				} else {
					OauthFactory setUpOauthFactory = OauthFactory.getInstance(context, FROM_XINLANG, true,oauthListener);
					setUpOauthFactory.show();
				}
				finish();
			}
		}.execute();
	}
	
	/**
	 * 结束
	 * 
	 * @param url
	 */
	@Override
	public void oauthEnd(String url) {
		// This is checked before the redirect prefix, so a URL carrying this error code closes the
		// dialog wherever it points.
		if(url.contains("error_code=21330")){
			finish();
		}else if (url.startsWith(redirect_uri) && url.length() > redirect_uri.length()) {
			final XAccessToken authorizeBean = Stringtools.getXinLangAuthorize(url);
			if (authorizeBean.getAccess_token() != null) {
				OauthTools.putXinlang(context, authorizeBean,
						System.currentTimeMillis());
				// new Handler() binds to the Looper of the thread calling oauthEnd, so that thread
				// must have one.
				final Handler handler = new Handler();
				new Thread(){
					public void run(){
						try {
							XUser xUser = XWeiboApi.getXUser(context, authorizeBean.getAccess_token(),authorizeBean.getUid());
							Log.i("user",xUser.getScreen_name());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Posted after the user fetch, whether it succeeded or not, so the listener
						// runs on the main thread, as on the Tencent path.
						handler.post(new Runnable() {
							public void run() {
								oauthListener.succedOauth(from_flag);
							}
						});
					}
				}.start();
				// The dialog closes right away; the listener runs later, after the user fetch
				// ends.
				finish();
			}
		}
	}

}

/*
 * Dialog base class that runs a browser login for one of two weibo services. getInstance picks the
 * subclass from the from code, and the constructor calls initData, which each subclass uses to
 * fill the public fields below, including url. When the dialog is created, isEffective chooses
 * between three paths: report success at once, load url in a WebView whose client is handed this
 * dialog, or call refresh. oauthEnd and finish are how a subclass ends the flow.
 */
package com.chen.example.oauth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.chen.example.oauth.tools.OauthListener;
import com.chen.example.oauth.tools.OauthWebViewClient;
import com.obtavel.diy.R;

public abstract class OauthFactory extends Dialog {
	
	/**
	 * Any other from value makes getInstance return null.
	 */
	public static final int FROM_XINLANG = 0;
	public static final int FROM_T_QQ = 1;
	public static final String FROM = "from";
	
	public Context context;
	public String url;
	public String authhorize_url = null;
	public String response_type = null;
	public  String redirect_uri = null;
	public String display = null;
	/**
	 * client_secret is static, so constructing either subclass overwrites it for every instance.
	 * Each subclass keeps its own static client_id, so that each service keeps its own key.
	 */
	public static String client_secret = null;
	public OauthListener oauthListener;
	public boolean isRestart;
	public int from_flag;


	protected abstract void initData(Context context,int from,boolean restart,
			OauthListener oauthListener);
	protected abstract int isEffective(boolean isRestart);
	public abstract void refresh();
	public abstract void oauthEnd(String url);

	public OauthFactory(Context context,int from,boolean restart,OauthListener oauthListener) {
		super(context, R.style.OauthDialog);
		// Runs inside the superclass constructor, before any subclass field initializer, so a
		// subclass instance field with an initializer would overwrite what initData set.
		initData(context, from, restart, oauthListener);
	}
	
	/**
	 *  根据不同类型生产不同类型微博oauth
	 * @param context
	 * @param from   oauth类型
	 * @param isrefresh   是否为刷新
	 * @param listener 监听器
	 * @return
	 */
	public static OauthFactory getInstance(Context context,int from,
			boolean isrefresh,OauthListener listener) {
		OauthFactory factory =null;
		switch(from){
		case FROM_XINLANG:
			factory = new OauthXinlang(context, from, isrefresh,listener);
			break;
		case FROM_T_QQ:
			factory = new OauthTQQ(context, from, isrefresh, listener);
			break;
		}
		return factory;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xoauth);
		switch(isEffective(isRestart)){
		case Constants.OK:
			// The listener is called before the dialog closes.
			oauthListener.succedOauth(from_flag);
			finish();
			break;
		case Constants.FORCE:
			WebView outhWeb =(WebView) findViewById(R.id.outhweb);
	    	//开启javascript 支持
	    	outhWeb.getSettings().setJavaScriptEnabled(true);
	    	outhWeb.setWebViewClient(new OauthWebViewClient(this));
	    	outhWeb.loadUrl(url);		
			break;
		case Constants.PAST:
			refresh();
			break;
		}
	}

	
	/**
	 * Closes through Dialog's back-press handling, which cancels the dialog if it is cancelable.
	 */
	protected void finish(){
		super.onBackPressed();
	}

}

/*
 * Routes WebView events back to an OauthFactory. Every page start hands its URL to the factory's
 * oauthEnd, and a load error shows a short network toast and then dismisses the factory.
 */
package com.chen.example.oauth.tools;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.chen.example.oauth.OauthFactory;

/**
 * ClassName: OauthWebViewClient <br/>
 * Description: Oauth自定义Client.
 */

public class OauthWebViewClient extends WebViewClient
{
	private OauthFactory factory;

	public OauthWebViewClient(OauthFactory factory)
	{
		this.factory = factory;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// This runs for each navigation, including the first, so oauthEnd receives every URL and
		// not only the final redirect.
		factory.oauthEnd(url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl)
	{
		Toast.makeText(factory.context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
		factory.dismiss();

	}
}

/*
 * Sends the HTTP requests of the Weibo calls, each through a fresh DefaultHttpClient, and returns
 * the response body decoded as UTF-8. GetUrl and postFileExecute let IOException reach the caller.
 * postUrlExecute catches it and returns null instead, so callers of that method must check for
 * null.
 */
package com.chen.example.oauth.tools;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.chen.example.oauth.api.XWeiboApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ClassName: NetConnect <br/>
 * Description: 微博接口的网络请求. Each method returns the body whatever the status, since Weibo
 * answers errors with status 400 and a JSON body carrying error_code. The context is not used.
 */
public class NetConnect {

	public static String GetUrl(String url, Context context)
			throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResp = httpClient.execute(new HttpGet(url));
		return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
	}

	/**
	 * 表单POST; returns null when the request fails.
	 */
	public static String postUrlExecute(String url, List<NameValuePair> params,
			List<Header> headers, Context context) throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost(url);
		// headers must not be null; pass an empty list to send none.
		for (Header header : headers) {
			httpPost.addHeader(header);
		}
		// The form is encoded before the try block, so an unsupported charset throws out of the
		// method instead of being caught below.
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpPost);
			return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * multipart/form-data POST: the params, then the picture at fileDir as the "pic" part.
	 */
	public static String postFileExecute(String url, List<NameValuePair> params,
			String fileDir, Context context) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole multipart body is built in memory: XWeiboApi writes the text parts first, then
		// the image part.
		XWeiboApi.paramToUpload(out, params);
		XWeiboApi.imageContentToUpload(out, BitmapFactory.decodeFile(fileDir));
		HttpPost httpPost = new HttpPost(url);
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		// The boundary in the content type must be the same XWeiboApi.BOUNDARY used to write the
		// parts, or the body cannot be split into them.
		entity.setContentType("multipart/form-data; boundary=" + XWeiboApi.BOUNDARY);
		httpPost.setEntity(entity);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResp = httpClient.execute(httpPost);
		return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
	}
}

/*
 * Calls the Sina weibo REST API and manages the Sina entries in the oauth SharedPreferences.
 * upload and update post a status through NetConnect, then showXinLangresult reads the JSON reply
 * and reports it with a Toast posted through the caller's Handler. The static multipart helpers
 * write form fields and a PNG image between the BOUNDARY lines. getXUser fetches the profile and
 * caches the screen name, while getXAccessToken and cleanXinlangInfo read and reset the same X_
 * keys with matching defaults.
 */
package com.chen.example.oauth.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.chen.example.oauth.Constants;
import com.chen.example.oauth.OauthXinlang;
import com.chen.example.oauth.bean.XAccessToken;
import com.chen.example.oauth.bean.XUser;
import com.chen.example.oauth.tools.JsonAnalysis;
import com.chen.example.oauth.tools.NetConnect;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class XWeiboApi {

	private static final String TAG = "XWeiboApi";
	private static final String X_BASE_URL = "https://api.weibo.com/2/";
	private static final String X_UPLOAD = "statuses/upload.json";
	private static final String X_UPDATE = "statuses/update.json";
	//使用了特殊分割线路，防止内容分割线发生冲突
	public static final String BOUNDARY = "7cd4a6d158c";
	/**
	 * Each part opens with MP_BOUNDARY; END_MP_BOUNDARY, with its trailing dashes, closes the
	 * whole multipart/form-data body.
	 */
	public static final String END_MP_BOUNDARY = "--"+BOUNDARY+"--";
	public static final String MP_BOUNDARY = "--"+BOUNDARY;

	/**
	 * 新浪微博上传图片，文件大小不可超过5M
	 * 
	 * @param status
	 *            内容
	 * @param fileDir
	 *            图片地址
	 * @param access_token
	 *            token
	 * @param appkey
	 *            应用appkey
	 * @param handler
	 *            发布结果信息回调
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	 public boolean upload(Context context,String status,String fileDir,
	 String access_token,String appkey,Handler handler)throws
	 JSONException,IOException{
	 boolean isSucess =false;
	 // f is only built for a non-null path, so the checks below never call isFile on null.
	 File f = fileDir == null ? null : new File(fileDir);
	 if(fileDir == null){
		  showInfo(context,"文件不存在",Toast.LENGTH_LONG,handler);
	 }else if(!f.isFile()){
		 showInfo(context, "发送的不是文件",Toast.LENGTH_LONG,handler);
	 }else if(f.length()>5120000){
		 showInfo(context, "文件超过5M",Toast.LENGTH_LONG,handler);
	 }else{
	 Log.i(TAG,fileDir);
	 List<NameValuePair> params = new ArrayList<NameValuePair>();
	 params.add(new BasicNameValuePair("source",appkey));
	 params.add(new BasicNameValuePair("status",status));
	 Log.i(TAG,fileDir);
	 // The token goes in the query string, while source and status are handed to postFileExecute
	 // together with the file path.
	 String requestUrl = X_BASE_URL+X_UPLOAD+"?access_token="+access_token;
	 String result = NetConnect.postFileExecute(requestUrl,params,fileDir,context);
	 Log.i(TAG,String.valueOf(result));
	 // A null reply returns false without any Toast, unlike update.
	 if(result != null){
	 isSucess = showXinLangresult(context, result, handler);
	 }
	 }
	 return isSucess;
	 }

	/**
	 * 发布内容
	 * 
	 * @param status
	 *            内容
	 * @param access_token
	 *            token
	 * @return
	 * @throws JSONException
	 * @throws UnsupportedEncodingException 
	 */
	public boolean update(Context context,String status,String access_token,Handler handler)
			throws JSONException, UnsupportedEncodingException {
		
		boolean isSuccess = false;
		List<Header> headers = new ArrayList<Header>();
		// Form-encoded post that carries the token in the body rather than the URL.
		headers.add(new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", access_token));
		params.add(new BasicNameValuePair("status", status));
		String url = X_BASE_URL+X_UPDATE;
		String result = NetConnect.postUrlExecute(url, params,headers,context);
		if (result != null) {
			isSuccess = showXinLangresult(context, result, handler);
		} else {
			showInfo(context, "网络故障，请稍后再试", Toast.LENGTH_LONG, handler);
		}
		return isSuccess;
	}

	/**
	 * 发布状态处理
	 * @param handler 
	 * 
	 * @throws JSONException
	 */
	private boolean showXinLangresult(Context context,String result,Handler handler) throws JSONException {
		// A reply that isn't JSON throws JSONException out to the caller of upload or update.
		JSONObject jb = new JSONObject(result);
		boolean isSuccess = true;
		// A created_at field in the reply means the status was published.
		if (jb.has("created_at")) {
			showInfo(context, "发布成功", Toast.LENGTH_LONG,handler);
		} else {
			// A reply with neither created_at nor error_code shows no Toast but still returns
			// false.
			if (jb.has("error_code")) {
			switch (jb.getInt("error_code")) {
			
			case 20016:
				showInfo(context, "发布失败,发布内容过于频繁", Toast.LENGTH_LONG,handler);
				break;
			case 20017:
				showInfo(context, "发布失败,提交相似的信息", Toast.LENGTH_LONG,handler);
				break;
			case 20018:
				showInfo(context, "发布失败,包含非法网址", Toast.LENGTH_LONG,handler);
				break;
			case 20019:
				showInfo(context, "发布失败,提交相同的信息", Toast.LENGTH_LONG,handler);
				break;
			case 20020:
				showInfo(context, "发布失败,包含广告信息", Toast.LENGTH_LONG,handler);
				break;
			case 20021:
				showInfo(context, "发布失败,包含非法内容", Toast.LENGTH_LONG,handler);
				break;
			case 20022:
				showInfo(context, "发布失败,此IP地址上的行为异常", Toast.LENGTH_LONG,handler);
				break;
			case 100024:
				showInfo(context, "发布失败,请求频次超过上限", Toast.LENGTH_LONG, handler);
				break;
			default:
				showInfo(context, "发布失败", Toast.LENGTH_LONG, handler);
			}
			}
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Posts the Toast to the Handler's thread, so this may be called from a background thread;
	 * handler must not be null.
	 */
	private synchronized void showInfo(final Context context,final String content, final int time,Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, content, time).show();
			}
		});

	}

	/**
	 * Writes each pair as one part: boundary line, content-disposition header, blank line, value,
	 * CRLF. No closing boundary is written, so a later part such as imageContentToUpload must end
	 * the body.
	 */
	public static void paramToUpload(OutputStream baos, List<NameValuePair> params) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			NameValuePair param = params.get(i);
			String key = param.getName();

			StringBuilder temp = new StringBuilder(10);
			temp.append(MP_BOUNDARY).append("\r\n");
			temp.append("content-disposition: form-data; name=\"").append(key).append("\"\r\n")
					.append("\r\n");
			temp.append(param.getValue()).append("\r\n");
			Log.i(TAG, temp.toString());
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] res = temp.toString().getBytes();
			baos.write(res);
		}
	}
	
	/**
	 * Writes the last part, named pic with filename news_image, as image/png, then the closing
	 * boundary, so it must follow paramToUpload.
	 */
	public static void imageContentToUpload(OutputStream out, Bitmap bitmap) throws IOException {
		StringBuilder temp = new StringBuilder();
		temp.append(MP_BOUNDARY).append("\r\n");
		temp.append("Content-Disposition: form-data; name="+"\"pic\"" +"; filename=\"")
				.append("news_image").append("\"\r\n");
		String filetype = "image/png";
		temp.append("Content-Type: ").append(filetype).append("\r\n\r\n");
		
		Log.i(TAG, temp.toString());
		byte[] res = temp.toString().getBytes();
		out.write(res);
		// PNG is lossless, so Bitmap.compress ignores the quality 75.
		bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
		out.write("\r\n".getBytes());
		String foot = "\r\n" + END_MP_BOUNDARY;
		out.write(foot.getBytes());
	}
	
	public static  XUser getXUser(Context context,String access_token,String uid) throws ClientProtocolException, IOException, JSONException{
		String url = "https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s";
		// Blocks on the network; OauthXinlang runs it on a background thread.
		String result = NetConnect.GetUrl(String.format(url, access_token, uid),context);
		XUser xuser = JsonAnalysis.jsonToXUser(result);
		// Only a parsed user updates the cached screen name; a null user is returned as is.
		if(xuser != null){
			SharedPreferences oauth = context.getSharedPreferences(Constants.OAUTH, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = oauth.edit();
			editor.putString(Constants.X_SCREEN_NAME, xuser.getScreen_name());
			editor.commit();
		}
		return xuser;
	} 
	
	/**
	 * 获取新浪微博access_token
	 * @param context
	 * @return
	 */
	public static XAccessToken getXAccessToken(Context context) {
		XAccessToken xAccessToken = new XAccessToken();
		SharedPreferences oauth = context.getSharedPreferences(
				Constants.OAUTH, Context.MODE_PRIVATE);
		xAccessToken.setAccess_token(oauth.getString(Constants.X_TOKEN, null));
		// With nothing stored, expires_in and oauth_time read as -1 and token and uid as null,
		// which isEffective treats as not logged in.
		xAccessToken.setExpires_in(oauth.getInt(Constants.X_EXPIRES_IN, -1));
		xAccessToken.setUid(oauth.getString(Constants.X_UID, null));
		xAccessToken.setOauth_time(oauth.getLong(Constants.X_OAUTH_TIME, -1));
		return xAccessToken;
	}

	public static String getXinScreen_name(Context context) {
		SharedPreferences oauth = context.getSharedPreferences(
				Constants.OAUTH, Context.MODE_PRIVATE);
		return oauth.getString(Constants.X_SCREEN_NAME,
				null);	
	}

	/**
	 * 清除授权信息
	 * 
	 * @param context
	 */
	public static void cleanXinlangInfo(Context context) {
		SharedPreferences oauth = context.getSharedPreferences(
				Constants.OAUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = oauth.edit();
		// Writes the same defaults getXAccessToken falls back to; putString with null removes the
		// key.
		editor.putString(Constants.X_TOKEN, null);
		editor.putInt(Constants.X_EXPIRES_IN, -1);
		editor.putString(Constants.X_UID, null);
		editor.putString(Constants.X_SCREEN_NAME, null);
		editor.putLong(Constants.X_OAUTH_TIME, -1);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Returns Sina's client_id, loaded when an OauthXinlang was constructed.
	 */
	public static String getAppkey(){
		return OauthXinlang.client_id;
	}
}

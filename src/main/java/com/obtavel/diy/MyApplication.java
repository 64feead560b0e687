/*
 * Holds process-wide login state. On start it reads a saved user name and auto-login flag from the
 * "ZOLDIY" preferences, and a Weibo identity through XWeiboApi. Both are then exposed through
 * getters and setters. The setters change memory only; nothing here writes back to preferences.
 */
package com.obtavel.diy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.chen.example.oauth.api.XWeiboApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MyApplication extends Application {
	/**
	 * Static, so it is shared by every component in the process; it starts null and is not filled
	 * here.
	 */
	public static LinkedHashMap<String, ArrayList<HashMap<String, String>>> hotConfig = null;
	public static ArrayList<HashMap<String, String>> cityList = null;
	private String  userName;
	private boolean isZOLLogin;
	private String  weiboName;
	private boolean isWeiboLogin;

	@Override
	public void onCreate() {
		super.onCreate();
		

		// 得到我的配置信息
		SharedPreferences pref = MyApplication.this.getSharedPreferences("ZOLDIY", Context.MODE_PRIVATE);
		userName=pref.getString("userName", "");
		isZOLLogin=pref.getBoolean("isAutoLogin", false);
		// Login counts only when a name is stored and the flag is set, so an empty name with the
		// flag true gives false.
		if(userName.length()>0&&isZOLLogin){
			isZOLLogin=true;
		}else{
			isZOLLogin=false;
		}
		
		
		weiboName=XWeiboApi.getXinScreen_name(MyApplication.this);
		// When no screen name is saved, this falls back to the stored token's uid. A non-empty uid
		// becomes the displayed name and marks the user as logged in.
		if(weiboName==null||weiboName.length()<=0){
			String id=XWeiboApi.getXAccessToken(this).getUid();
			if(id!=null&&id.length()>0){
				weiboName=id;
				isWeiboLogin=true;
			}else{
				isWeiboLogin=false;
			}
		}else{
			isWeiboLogin=true;
		}
	}

	/**
	 * 取得用户名（ZOL登录用户名）
	 * @return
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置用户名（ZOL登录用户名）
	 * @param userid
	 */
	public void setUserName(String userid) {
		this.userName = userid;
	}

	
	/**
	 * 是否已经登录
	 * @return
	 */
	public boolean isZOLLogin() {
		return isZOLLogin;
	}

	public void setZOLLogin(boolean isLogined) {
		this.isZOLLogin = isLogined;
	}
	
	/**
	 * 取得用户名（微博登录用户名）
	 * @return
	 */
	public String getWeiboName() {
		return weiboName;
	}

	/**
	 * 设置用户名（微博登录用户名）
	 * @param weiboName
	 */
	public void setWeiboName(String weiboName) {
		this.weiboName = weiboName;
	}

	
	/**
	 * 是否已经登录
	 * @return
	 */
	public boolean isWeiboLogin() {
		return isWeiboLogin;
	}

	public void setWeiboLogin(boolean isWeiboLogin) {
		this.isWeiboLogin = isWeiboLogin;
	}
	/**
	 * Plain in-memory values that reset to false and 0 whenever the process starts.
	 */
	private boolean isMoveTab=false;
	private int moveTabId=0;
	public boolean isMoveTab() {
		return isMoveTab;
	}

	public void setMoveTab(boolean isMoveTab) {
		this.isMoveTab = isMoveTab;
	}

	public int getMoveTabId() {
		return moveTabId;
	}

	public void setMoveTabId(int moveTabId) {
		this.moveTabId = moveTabId;
	}
	
	@Override
	public void onLowMemory() {
		System.out.println("onLowMemory");		
		super.onLowMemory();
		// Ends the whole process right after the base callback returns, discarding all of the
		// state above.
		System.exit(0);
	}
}

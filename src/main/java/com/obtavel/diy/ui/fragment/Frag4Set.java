/*
 * Settings tab showing login state for two accounts, a ZOL account and a Weibo account, with rows
 * leading to feedback and about screens. Each account row opens a logout screen when MyApplication
 * reports that account logged in, and otherwise a login step. Weibo login runs through an OAuth
 * dialog whose success callback stores the name and login flag on MyApplication and then messages
 * the handler, which redraws the labels on its own thread. The labels are also redrawn on every
 * resume, so changes made in the login and logout activities show on return.
 */
package com.obtavel.diy.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chen.example.oauth.OauthFactory;
import com.chen.example.oauth.OauthXinlang;
import com.chen.example.oauth.api.XWeiboApi;
import com.chen.example.oauth.tools.OauthListener;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.ui.set.AboutActivity;
import com.obtavel.diy.ui.set.FeedbackActivity;
import com.obtavel.diy.ui.set.XWbLogoutActivity;
import com.obtavel.diy.ui.set.ZOLLoginActivity;
import com.obtavel.diy.ui.set.ZOLLogoutActivity;

public class Frag4Set extends Fragment implements View.OnClickListener{
	
	private LinearLayout rootView;
	private LinearLayout login_zol,login_weibo,feedback,about;
	private TextView login_zol_name,login_weibo_name;
	
	MyApplication myApp;
	
	/**
	 * The message content is ignored; any message redraws both labels.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			updateViews();
		}
	};
	
	OauthListener oauthListener = new OauthListener() {
		private static final long serialVersionUID = 4995756403755919389L;

		@Override
		public void succedOauth(int from) {
			// The screen name is shown when present; when it is null, the uid from the access
			// token is stored as the name instead.
			String weiboName = XWeiboApi.getXinScreen_name(getActivity());
			if(weiboName!=null)
				myApp.setWeiboName(XWeiboApi.getXinScreen_name(getActivity()));
			else
				myApp.setWeiboName(XWeiboApi.getXAccessToken(getActivity()).getUid());
			myApp.setWeiboLogin(true);
			// Posting through the handler makes updateViews run on the handler's looper, whatever
			// thread made the callback.
			handler.obtainMessage().sendToTarget();
		}
		@Override
		public void startOauth() {
		}
	};
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// myApp is set before initViews, because updateViews later relies on it.
		myApp = (MyApplication) getActivity().getApplication();
		initViews();
	}

	private void initViews() {
		rootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.frag4_set,null);
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText("设置");
		
		login_zol = (LinearLayout) rootView.findViewById(R.id.login_zol);
		login_weibo = (LinearLayout) rootView.findViewById(R.id.login_weibo);
		feedback = (LinearLayout) rootView.findViewById(R.id.feedback);
		about = (LinearLayout) rootView.findViewById(R.id.about);
		login_zol_name = (TextView) rootView.findViewById(R.id.login_zol_name);
		login_weibo_name = (TextView) rootView.findViewById(R.id.login_weibo_name);
		
		login_zol.setOnClickListener(this);
		login_weibo.setOnClickListener(this);
		feedback.setOnClickListener(this);
		about.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}
	
	/**
	 * Each label shows the account name in the login color, or the hint string in the hint color
	 * when logged out.
	 */
	private void updateViews() {
		if (myApp.isZOLLogin()){
			login_zol_name.setTextColor(getResources().getColor(R.color.set_login_name));
			login_zol_name.setText(myApp.getUserName());
		} else {
			login_zol_name.setText(R.string.set_login_hint);
			login_zol_name.setTextColor(getResources().getColor(R.color.color_text_hint));
		}
		if (myApp.isWeiboLogin()){
			login_weibo_name.setTextColor(getResources().getColor(R.color.set_login_name));
			login_weibo_name.setText(myApp.getWeiboName());
		} else {
			login_weibo_name.setText(R.string.set_login_hint);
			login_weibo_name.setTextColor(getResources().getColor(R.color.color_text_hint));
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_zol:
			if(myApp.isZOLLogin())
				startActivity(new Intent(getActivity(),ZOLLogoutActivity.class));
			else
				startActivity(new Intent(getActivity(),ZOLLoginActivity.class));
			break;
		case R.id.login_weibo:
			if(myApp.isWeiboLogin())
				startActivity(new Intent(getActivity(),XWbLogoutActivity.class));
			else{
				// Opens the Weibo OAuth dialog; success comes back through oauthListener, not
				// through a result here.
				OauthFactory oauth_wb = new OauthXinlang(getActivity(),
						OauthFactory.FROM_XINLANG,
						true,
						oauthListener);
				oauth_wb.show();
			}
			break;
		case R.id.feedback:
			startActivity(new Intent(getActivity(),FeedbackActivity.class));
			break;
		case R.id.about:
			startActivity(new Intent(getActivity(),AboutActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view built in onAttach; the given inflater and container are not used.
		return rootView;
	}
}

/*
 * Confirms logging out of Sina Weibo. OK clears the stored Weibo data through
 * XWeiboApi.cleanXinlangInfo and marks the application as logged out; Cancel only closes the
 * screen.
 */
package com.obtavel.diy.ui.set;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.chen.example.oauth.api.XWeiboApi;
import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;

/**
 * Asks before logging out of Weibo; the settings row shows the hint again when this closes.
 */
public class XWbLogoutActivity extends MyActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xwb_logout_view);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The stored data is cleared before the flag, and finish comes last, so whatever shows
			// next sees the logged-out state.
			XWeiboApi.cleanXinlangInfo(this);
			((MyApplication) getApplication()).setWeiboLogin(false);
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}
}

/*
 * Confirms logging out of the site account; both buttons close the screen, and only OK changes any
 * state.
 */
package com.obtavel.diy.ui.set;

import android.os.Bundle;
import android.view.View;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;

/**
 * Asks before logging the site user out; logging out also drops the saved auto-login, so the next
 * start is logged out too.
 */
public class ZOLLogoutActivity extends MyActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zol_logout_view);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			// commit writes the flag at once, before the in-memory login state is cleared.
			getSharedPreferences("ZOLDIY", MODE_PRIVATE).edit()
					.putBoolean("isAutoLogin", false).commit();
			((MyApplication) getApplication()).setZOLLogin(false);
		}
		finish();
	}
}

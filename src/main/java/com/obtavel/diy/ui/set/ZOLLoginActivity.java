/*
 * Logs the user in through DataCapture.zolLogin and stores the result in the "ZOLDIY" preferences
 * and in MyApplication. On success it sets the user name and the login flag that PublishActivity
 * reads when this screen returns. onResume fills the fields and checkboxes from preferences, and
 * onPause stores only the checkbox states. The credentials are written only after a successful
 * login. The login request runs on a worker thread and reports back through a Handler made on the
 * main thread.
 */
package com.obtavel.diy.ui.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;

import java.util.Timer;
import java.util.TimerTask;

public class ZOLLoginActivity extends MyActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private EditText et_userName, et_userPass;
	private CheckBox isSavePass, isAutoLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zol_login_view);
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);
		title.setText("用户登录");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("登录");
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		et_userName = (EditText) findViewById(R.id.userName);
		et_userPass = (EditText) findViewById(R.id.userPass);
		isSavePass = (CheckBox) findViewById(R.id.isSavePass);
		isAutoLogin = (CheckBox) findViewById(R.id.isAutoLogin);
		et_userName.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_userName, InputMethodManager.SHOW_IMPLICIT);
				timer.cancel();

			}
		}, 300);
		isSavePass.setOnCheckedChangeListener(this);
		isAutoLogin.setOnCheckedChangeListener(this);
	}

	/**
	 * Both checkboxes default to checked when nothing has been stored, and the fields are empty
	 * when no name or password is stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences("ZOLDIY",
				MODE_PRIVATE);
		String userName = preferences.getString("userName", "");
		String userPass = preferences.getString("userPass", "");
		boolean isSavePassChecked = preferences.getBoolean("isSavePassChecked",
				true);
		boolean isAutoLoginChecked = preferences.getBoolean(
				"isAutoLoginChecked", true);
		et_userName.setText(userName);
		et_userPass.setText(userPass);
		isSavePass.setChecked(isSavePassChecked);
		isAutoLogin.setChecked(isAutoLoginChecked);
	}

	/**
	 * Only the checkbox states are kept here; the name and password are written only in the
	 * successful login branch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences("ZOLDIY",
				MODE_PRIVATE).edit();
		editor.putBoolean("isSavePassChecked", isSavePass.isChecked());
		editor.putBoolean("isAutoLoginChecked", isAutoLogin.isChecked());
		editor.commit();
	}

	/**
	 * These two rules keep auto-login from being on while saving the password is off: clearing
	 * save-password clears auto-login, and checking auto-login checks save-password.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.isSavePass: {
			if (!isChecked) {
				isAutoLogin.setChecked(false);
			}
			break;
		}
		case R.id.isAutoLogin: {
			if (isChecked) {
				isSavePass.setChecked(true);
			}
			break;
		}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn: {
			finish();
			break;
		}
		case R.id.right_btn: {
			login();
			break;
		}
		}
	}

	private void login() {
		final String userName = et_userName.getText().toString();
		if (userName.length() == 0) {
			Toast.makeText(this, "请输入登录名", Toast.LENGTH_SHORT).show();
		} else {
			final String userPass = et_userPass.getText().toString();
			if (userPass.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				// This handler is created in login, which runs on the main thread, so
				// handleMessage can show toasts and finish the activity.
				final Handler loginHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						String result = (String)msg.obj;
						if (result == null) {
							Toast.makeText(ZOLLoginActivity.this, "网络故障，请稍后再试",
									Toast.LENGTH_SHORT).show();
						} else {
							// "0" means the credentials were rejected; any other non-null reply is
							// treated as success.
							if (result.equals("0")) {
								Toast.makeText(ZOLLoginActivity.this,
										"登录失败，登录名或密码错误", Toast.LENGTH_SHORT)
										.show();
							} else {
								SharedPreferences.Editor editor = getSharedPreferences(
										"ZOLDIY", MODE_PRIVATE).edit();
								// The name is always stored. The password is stored only when
								// save-password is checked and is removed otherwise. The
								// "isAutoLogin" key is set to true only when both boxes are
								// checked, and is never cleared here.
								editor.putString("userName", userName);
								if (isSavePass.isChecked()) {
									editor.putString("userPass", userPass);
									if (isAutoLogin.isChecked()) {
										editor.putBoolean("isAutoLogin", true);
									}
								} else {
									editor.remove("userPass");
								}
								editor.commit();
								// These values are what PublishActivity checks in onStart and
								// onActivityResult.
								MyApplication myApp = (MyApplication) getApplication();
								myApp.setUserName(userName);
								myApp.setZOLLogin(true);
								Toast.makeText(ZOLLoginActivity.this,
										"登录成功", Toast.LENGTH_SHORT).show();
								finish();
							}
						}

					}

				};
				new Thread() {

					@Override
					public void run() {
						Message msg = loginHandler.obtainMessage();
						// The reply, or null on a network failure, travels in msg.obj to
						// loginHandler.
						msg.obj = DataCapture.zolLogin(userName, userPass);
						msg.sendToTarget();
					}
				}.start();
			}
		}
	}

}

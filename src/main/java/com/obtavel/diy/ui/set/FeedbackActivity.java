/*
 * Collects a feedback text and a contact mail address, checks them, and sends them with the device
 * id and the app version to the server through DataCapture.feedBack. The submit button runs
 * feedback, which checks the fields on the main thread and then sends the request from a worker
 * thread. The outcome is posted back through handler so the toasts and finish run on the UI
 * thread.
 */
package com.obtavel.diy.ui.set;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 在线反馈
 */

public class FeedbackActivity extends MyActivity implements View.OnClickListener {
	private EditText et_content, et_mail;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_feedback_view);
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);
		title.setText("建议反馈");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		left_btn.setOnClickListener(this);
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("提交");
		right_btn.setOnClickListener(this);
		et_content = (EditText) findViewById(R.id.et_content);
		et_mail = (EditText) findViewById(R.id.et_mail);
		et_content.requestFocus();
		// The task cancels its own Timer after showing the keyboard once, so the timer thread does
		// not stay alive.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_content, InputMethodManager.SHOW_IMPLICIT);
				timer.cancel();

			}
		}, 300);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn: {
			finish();
			break;
		}
		case R.id.right_btn: {
			feedback();
			break;
		}
		}
	}

	private void feedback() {
		// The fields are checked in order, and only the first failing check shows its toast.
		if (et_content.getText().length() == 0) {
			Toast.makeText(this, "请输入建议或问题", Toast.LENGTH_SHORT).show();
		} else if (et_mail.getText().length() == 0) {
			Toast.makeText(this, "请输入邮箱，以便我们与您联系", Toast.LENGTH_SHORT)
					.show();
		} else {
			final String content = et_content.getText().toString();
			final String mail = et_mail.getText().toString();
			final String mailPattern = "^(([0-9a-zA-Z]+)|([0-9a-zA-Z]+[_.0-9a-zA-Z-]*[0-9a-zA-Z-]+))@([a-zA-Z0-9-]+[.])+([a-zA-Z]{2}|net|NET|asia|ASIA|com|COM|gov|GOV|mil|MIL|org|ORG|edu|EDU|int|INT|cn|CN|cc|CC)$";
			if (!mail.matches(mailPattern)) {
				Toast.makeText(this, "请输入正确邮箱，以便我们与您联系",
						Toast.LENGTH_SHORT).show();
			} else {
				new Thread() {

					@Override
					public void run() {
						// 获取手机识别码
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						final String imei = tm.getDeviceId();
						// The version falls back to "1.0.0" when the package lookup throws.
						String versions = "1.0.0";
						try {
							PackageInfo pi = getPackageManager().getPackageInfo(
									getPackageName(), 0);
							versions = pi.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						final String result = DataCapture.feedBack(imei, mail,
								content, versions);
						handler.post(new Runnable() {
							public void run() {
								if (result == null) {
									Toast.makeText(FeedbackActivity.this,
											"网络故障，请稍后再试", Toast.LENGTH_SHORT)
											.show();
								} else if (result.equals("1")) {
									Toast.makeText(FeedbackActivity.this,
											"提交成功", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(FeedbackActivity.this,
											"提交失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();

			}
		}
	}

}

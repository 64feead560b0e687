/*
 * Lets the user edit and post a weibo message about a configuration whose id, owner and title come
 * from the intent extras. The text is prefilled from one of two string templates, chosen by
 * whether the logged-in user's name equals the configuration's userId. Submitting calls share(),
 * which rejects text over 140 characters and opens an OAuth dialog when not yet logged in to
 * weibo. Otherwise it posts on a background thread and finishes on success. The OAuth listener
 * records the weibo name and login, then messages the handler, whose handleMessage calls share()
 * again so the post goes ahead once login succeeds.
 */
package com.obtavel.diy.ui.hot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chen.example.oauth.OauthFactory;
import com.chen.example.oauth.OauthXinlang;
import com.chen.example.oauth.api.XWeiboApi;
import com.chen.example.oauth.tools.OauthListener;
import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;

import java.util.Timer;
import java.util.TimerTask;

public class ConfigShareActivity extends MyActivity implements View.OnClickListener {

	MyApplication myApp;
	private TextView login_state, word_count;
	private EditText share_detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_share_view);

		myApp = (MyApplication) getApplication();

		initViews();

		String id = getIntent().getStringExtra("id");
		String userId = getIntent().getStringExtra("userId");
		String title = getIntent().getStringExtra("title");
		// The ZOL login is checked first; both templates take the title and then the id.
		if (myApp.isZOLLogin() && myApp.getUserName().equals(userId))
			share_detail.setText(getResources().getString(R.string.weibo_my,
					title, id));
		else
			share_detail.setText(getResources().getString(R.string.weibo_other,
					title, id));
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);

		title.setText("分享到微博");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("提交");
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);

		share_detail = (EditText) findViewById(R.id.share_detail);
		login_state = (TextView) findViewById(R.id.login_state);
		word_count = (TextView) findViewById(R.id.word_count);

		share_detail.requestFocus();
		// The keyboard is requested 300 ms later on the timer's own thread, and the task cancels
		// the timer so that thread ends after one run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(share_detail,
						InputMethodManager.SHOW_IMPLICIT);
				timer.cancel();
			}
		}, 300);

		share_detail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only displays the count, e.g. 25 characters gives "25/140"; the limit itself is
				// enforced in share().
				word_count.setText(share_detail.getText().length() + "/140");
			}
		});
	}

	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so the login label follows the current login
		// state.
		if (myApp.isWeiboLogin()) {
			login_state.setVisibility(View.VISIBLE);
			login_state.setText(myApp.getWeiboName());
		} else
			login_state.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			share();
			break;
		}
	}

	/**
	 * Its handleMessage calls share() on any message; the OAuth listener uses it to resume the
	 * post after login, and the same handler is passed into XWeiboApi.update.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			share();
		};
	};
	OauthListener oauthListener = new OauthListener() {
		private static final long serialVersionUID = 4995756403755919389L;

		@Override
		public void succedOauth(int from) {
			// The screen name is preferred; when it is null, the access token's uid is stored as
			// the display name instead.
			String weiboName = XWeiboApi.getXinScreen_name(ConfigShareActivity.this);
			if(weiboName != null) {
				myApp.setWeiboName(XWeiboApi.getXinScreen_name(ConfigShareActivity.this));
			} else {
				myApp.setWeiboName(XWeiboApi.getXAccessToken(ConfigShareActivity.this).getUid());
			}
			myApp.setWeiboLogin(true);
			// Sending a message instead of calling share() directly runs the retry on the
			// handler's main thread.
			handler.obtainMessage().sendToTarget();
		};

		@Override
		public void startOauth() {
		};
	};

	private void share() {
		// 判断字数 进行分享
		if (share_detail.getText().length() > 140) { // 不符合要求
			Toast.makeText(this, "微博字数过多，请重新填写", Toast.LENGTH_SHORT).show();
		} else if (!myApp.isWeiboLogin()) { // 还没登陆 进行登陆
			OauthFactory oauthFactory = new OauthXinlang(
					ConfigShareActivity.this, OauthFactory.FROM_XINLANG, true, oauthListener);
			oauthFactory.show();
		} else {
			// 已登录，直接分享
			new Thread() {
				public void run() {
					XWeiboApi xb = new XWeiboApi();
					// Stays false when update throws, so the screen closes only after update
					// returns true.
					boolean isShare = false;
					try {
						isShare = xb.update(ConfigShareActivity.this, share_detail
								.getText().toString(), XWeiboApi
								.getXAccessToken(ConfigShareActivity.this)
								.getAccess_token(), handler);
					} catch (Exception e) {
						e.printStackTrace();
						// The error toast is posted to the handler, since the worker thread is not
						// the UI thread.
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(ConfigShareActivity.this, "网络故障，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					if(isShare)
					handler.post(new Runnable() {
						public void run() {
							finish();
						}
					});
				}
			}.start();
		}
	}
}

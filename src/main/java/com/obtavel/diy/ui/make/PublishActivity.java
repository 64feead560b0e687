/*
 * Lets the user name, describe and categorise the parts list passed in as the "config" extra, then
 * publish it to the server or store it in the local database. onCreate builds the category list,
 * and initViews binds it to the spinner. The submit button runs publish, which checks the fields,
 * copies them into config and asks how to save. Publishing needs a login: saveServer opens
 * ZOLLoginActivity for a result and runs again from onActivityResult once the login has succeeded.
 * Both save paths return config to the caller as a bundle under Frag2Make.PUBLISH_CONFIG_CODE and
 * then finish.
 */
package com.obtavel.diy.ui.make;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.api.DatabaseCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.ui.fragment.Frag2Make;
import com.obtavel.diy.ui.fragment.Frag3My;
import com.obtavel.diy.ui.set.ZOLLoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 提交装机单
 */

public class PublishActivity extends MyActivity implements View.OnClickListener {
	/**
	 * Request code for the login screen; onActivityResult uses it to tell the login return apart
	 * from other results.
	 */
	public static final int LOGIN_CODE = 1;
	/**
	 * Spinner data, as maps with "cateId" and "cateName" keys; spinner positions index straight
	 * into this list.
	 */
	private ArrayList<HashMap<String, String>> diyCate;
	private Spinner diy_cate;
	private EditText diy_comments, diy_detail;
	/**
	 * Shared formatter that stamps the time on local saves.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Arrives from the launching screen and is filled in by publish before either save path uses
	 * it.
	 */
	private ConfigEntity config;
	private TextView login_state;
	MyApplication myApp;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_view);
		config = (ConfigEntity) getIntent().getSerializableExtra("config");
		// The placeholder goes first so that position 0 means no type was chosen; the real
		// categories from MyApplication.hotConfig follow from position 1.
		diyCate = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("cateId", "-1");
		item.put("cateName", "选择配置单类型");
		diyCate.add(item);
		diyCate.addAll(MyApplication.hotConfig.get("diyCate"));
		myApp = (MyApplication) getApplication();
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);
		title.setText("提交装机配置单");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("提交");
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		diy_comments = (EditText) findViewById(R.id.diy_comments);
		diy_detail = (EditText) findViewById(R.id.diy_detail);
		login_state = (TextView) findViewById(R.id.login_state);
		// Focus is requested at once, but the soft keyboard is asked for from a Timer task after
		// 300 ms.
		diy_comments.requestFocus();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(diy_comments, InputMethodManager.SHOW_IMPLICIT);

			}
		}, 300);
		diy_cate = (Spinner) findViewById(R.id.diy_cate);
		// 创建SimpleAdapter对象
		SimpleAdapter adapter = new SimpleAdapter(this, diyCate,
				R.layout.publish_cate_item, new String[] { "cateName" },
				new int[] { R.id.cateName });
		// SimpleAdapter returns the position as the item id, which is what the zero check in
		// publish relies on.
		diy_cate.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs in onStart, so the label is refreshed when the user comes back from the login
		// screen.
		if (myApp.isZOLLogin()) {
			login_state.setVisibility(View.VISIBLE);
			login_state.setText(myApp.getUserName() + "已登录");
		} else {
			login_state.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn: {
			finish();
			break;
		}
		case R.id.right_btn: {
			publish();
			break;
		}
		}
	}

	private void publish() {
		// Id 0 is the placeholder entry, so this rejects a form with no type chosen.
		if (diy_cate.getSelectedItemId() == 0) {
			Toast.makeText(this, "请选择配置单类型", Toast.LENGTH_SHORT).show();
		} else if (diy_comments.getText().length() == 0) {
			Toast.makeText(this, "请输入配置单名称", Toast.LENGTH_SHORT).show();
		} else if (diy_detail.getText().length() == 0) {
			Toast.makeText(this, "请输入配置单说明", Toast.LENGTH_SHORT).show();
		} else {
			// The position maps directly to diyCate; for example, position 2 gives the second
			// category from hotConfig.
			HashMap<String, String> item = diyCate.get(diy_cate
					.getSelectedItemPosition());
			config.setCateId(item.get("cateId"));
			config.setCateName(item.get("cateName"));
			config.setTitle(diy_comments.getText().toString());
			config.setDetail(diy_detail.getText().toString());
			new AlertDialog.Builder(this)
					.setTitle("请选择保存方式")
					.setItems(
							new String[] { "发布", "保存到本地", "取消" },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Choice 0 publishes and 1 saves locally; choice 2 ("cancel")
									// matches no case, so the dialog just closes.
									switch (which) {
									case 0: {
										saveServer();
										break;
									}
									case 1: {
										saveLoca();
										break;
									}
									}
								}
							}).show();
		}

	}

	private void saveServer() {
		// Without a login, the login screen is opened for a result, and onActivityResult calls
		// this method again.
		if (!myApp.isZOLLogin()) {
			startActivityForResult(
					new Intent(this, ZOLLoginActivity.class),
					LOGIN_CODE);
		} else {
			// The network call runs off the main thread, and its result is posted back through
			// handler so the toasts and finish run on the UI thread.
			new Thread() {
				public void run() {
					final String userId = myApp.getUserName();
					final String cateId = config.getCateId();
					final String comments = config.getTitle();
					final String detail = config.getDetail();
					final String postStr = config.getPostStr();
					config.setLocal(false);
					final String result = DataCapture.publishConfig(userId,
							cateId, comments, detail, postStr);
					handler.post(new Runnable() {
						public void run() {
							if (result == null) {
								Toast.makeText(PublishActivity.this, "网络故障，请稍后再试",
										Toast.LENGTH_SHORT).show();
							} else {
								// A reply is treated as "id-message": exactly two parts count as
								// success. For example, "57-ok" sets the id to 57 and shows "ok".
								// Any other form, including a message that contains a dash, is
								// shown whole as an error.
								String[] res = result.split("-");
								if (res.length == 2) {
									Toast.makeText(PublishActivity.this,
											res[1], Toast.LENGTH_SHORT).show();
									config.setId(res[0]);
									Intent intent = new Intent();
									intent.putExtras(config.saveBundle());
									setResult(Frag2Make.PUBLISH_CONFIG_CODE, intent);
									finish();
								} else {
									Toast.makeText(PublishActivity.this,
											result, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			}.start();
		}
	}

	private void saveLoca() {
		DatabaseCapture dbCapture = new DatabaseCapture(this);
		// Local saves are limited by Frag3My.MAX_LOCAL_COUNT; once the stored count reaches it,
		// only the warning toast is shown.
		if (dbCapture.getConfigCount() < Frag3My.MAX_LOCAL_COUNT) {
			config.setLocal(true);
			config.setTime(dateFormat.format(System.currentTimeMillis()));
			dbCapture.saveConfig(config);
			Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtras(config.saveBundle());
			setResult(Frag2Make.PUBLISH_CONFIG_CODE, intent);
			finish();
		} else {
			Toast.makeText(
					this,
					"抱歉，你的装机单已经达到上限20条，无法保存。建议您注册Example帐号，发布装机单不限制。",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_CODE) {
			// The save is retried only if the login succeeded; backing out of the login leaves the
			// form open for another try.
			if (myApp.isZOLLogin()) {
				saveServer();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}

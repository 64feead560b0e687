/*
 * Hosts four tabs in a TabHost whose contents are fragment containers, switched by a RadioGroup.
 * Checking a radio button selects the matching tab index and the group background. MyApplication
 * can request a tab switch, which is applied on the next onStart through moveTo. Checking the
 * button there goes through onCheckedChanged like a user tap. Back asks for confirmation and then
 * exits the process.
 */
package com.obtavel.diy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.MyFragmentActivity;
import com.obtavel.diy.R;

public class MainTabActivity extends MyFragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	private TabHost tabHost;
	private RadioGroup main_radio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_view);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Required before addTab because the TabHost comes from the layout rather than a
		// TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("tab0")
				.setContent(R.id.fragment1));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("tab1")
				.setContent(R.id.fragment2));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("tab2")
				.setContent(R.id.fragment3));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("tab3")
				.setContent(R.id.fragment4));
		main_radio = (RadioGroup) this.findViewById(R.id.main_radio);
		main_radio.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication myApp = (MyApplication) this.getApplication();
		// The request is one-shot: clearing the flag keeps a later restart from switching tabs
		// again.
		if (myApp.isMoveTab()) {
			this.moveTo(myApp.getMoveTabId());
			myApp.setMoveTab(false);
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button0:
			tabHost.setCurrentTab(0);
			main_radio.setBackgroundResource(R.drawable.tab_bg_1_hot);
			break;
		case R.id.radio_button1:
			tabHost.setCurrentTab(1);
			main_radio.setBackgroundResource(R.drawable.tab_bg_2_make);
			break;
		case R.id.radio_button2:
			tabHost.setCurrentTab(2);
			main_radio.setBackgroundResource(R.drawable.tab_bg_3_my);
			break;
		case R.id.radio_button3:
			tabHost.setCurrentTab(3);
			main_radio.setBackgroundResource(R.drawable.tab_bg_4_set);
			break;
		}
	}

	/**
	 * tabId is a child index within the RadioGroup, and that child must be a RadioButton or the
	 * cast fails. Example: moveTo(2) checks the third child, which fires onCheckedChanged.
	 */
	public void moveTo(int tabId) {
		RadioButton rb = (RadioButton) main_radio.getChildAt(tabId);
		rb.setChecked(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MainTabActivity.this)
					.setIcon(R.drawable.loginicon).setTitle("退出模拟攒机？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.exit(0);
								}
							}).setNegativeButton("取消", null).show();
			// Consuming back keeps the activity from finishing; cancelling the dialog leaves the
			// app where it was.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

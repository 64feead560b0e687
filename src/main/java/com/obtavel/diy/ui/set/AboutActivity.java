/*
 * Shows an about page loaded into a WebView under a title bar, with a back button that closes the
 * screen.
 */
package com.obtavel.diy.ui.set;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.R;

public class AboutActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about_view);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("http://app.example/ipj/xg_about1.php?sys=android_diy");
		TextView title = (TextView) findViewById(R.id.title);
		Button left_btn = (Button) findViewById(R.id.left_btn);
		title.setText("关于我们");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		// The back button only finishes the activity; the WebView keeps no state that needs
		// saving.
		left_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}

}

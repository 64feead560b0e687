package com.obtavel.diy;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

public class MyFragmentActivity extends FragmentActivity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Same rule as MyActivity: every change reaches FragmentActivity; landscape gets no handling
		// of its own.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			// 横屏时不处理
			super.onConfigurationChanged(newConfig);
		}else{
			super.onConfigurationChanged(newConfig);
		}
		
	}
}

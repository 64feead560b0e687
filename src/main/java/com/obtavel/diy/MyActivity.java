package com.obtavel.diy;

import android.app.Activity;
import android.content.res.Configuration;

public class MyActivity extends Activity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Every change reaches the base Activity, as the framework requires; landscape gets no
		// handling of its own.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			// 横屏时不处理
			super.onConfigurationChanged(newConfig);
		}else{
			super.onConfigurationChanged(newConfig);
		}
		
	}
}

package com.obtavel.diy;

import android.app.Activity;
import android.content.res.Configuration;

public class MyActivity extends Activity {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape changes are left unhandled; other orientations go to the base Activity.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			// 横屏时不处理
		}else{
			super.onConfigurationChanged(newConfig);
		}
		
	}
}

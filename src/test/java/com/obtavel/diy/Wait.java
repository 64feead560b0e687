/*
 * Test helpers that poll a condition while driving Robolectric's paused main looper, and that fill
 * MyApplication's static data before screens need it.
 */
package com.obtavel.diy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtavel.diy.api.DataCapture;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper until a worker thread's posted result makes the condition true. */
public final class Wait {
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idles before each check so results posted since the last pass run first; the
			// deadline is tested after the condition, so a condition met at the very end still
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What FirstActivity fetches before the tabs open, held in MyApplication's static fields. */
	public static void forAppData() {
		// Each field is fetched only while null and skipped once set.
		if (MyApplication.hotConfig == null)
			MyApplication.hotConfig = DataCapture.getHotConfig();
		if (MyApplication.cityList == null)
			MyApplication.cityList = DataCapture.getCityList();
	}
}

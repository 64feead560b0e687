/*
 * Exercises the launcher and what follows it: FirstActivity's update offer and the per-version
 * records it keeps in the Settings preferences, the install report, the update download, the tab
 * screen's start-up tab and back dialog, and configuration changes. start() builds FirstActivity
 * and polls until it either finishes or shows the update dialog. next() idles the looper before
 * reading the activity that was started, so navigation is read only after posted work has run.
 */
package com.obtavel.diy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.Wait;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.ui.set.ZOLLogoutActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import qoo.qiyigoo.tools.FileUtils;
import qoo.qiyigoo.tools.download.FileDownloader;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private SharedPreferences settings() {
		return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	/** Starts the launcher as the system would and waits until it shows the update dialog or leaves. */
	private FirstActivity start() {
		// Cleared so a dialog from an earlier start() is not mistaken for this one's.
		ShadowAlertDialog.reset();
		final FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
		Wait.until(() -> first.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return first;
	}

	private String next(FirstActivity first) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent intent = shadowOf(first).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	@Test
	public void launchReachesGuideThenTabs() {
		// Read before launching; a deferral must record this code under no_up_the.
		int newest = Integer.parseInt(DataCapture.getVersionCode()[0]);
		FirstActivity first = start();
		assertNotNull(MyApplication.hotConfig);
		assertFalse(MyApplication.cityList.isEmpty());
		// the stand-in holds a newer version than the manifest's 1: the update is offered
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(GuideActivity.class.getName(), next(first));
		// Declining on the first launch goes to the guide and marks the version's first run with 1
		// under 1.0.0, after which later starts reach MainTabActivity.
		assertEquals(1, settings().getInt("1.0.0", 0));

		// deferred: this version is not offered again, and a later start goes to the tabs
		first = start();
		// The neutral button defers this version: it stores the newest code and, with the guide
		// already seen, goes to the tabs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(MainTabActivity.class.getName(), next(first));
		assertEquals(newest, settings().getInt("no_up_the", -1));
		first = start();
		// With the stored deferral equal to the newest code no dialog appears, so start() returned
		// because the launcher finished by itself.
		assertTrue(first.isFinishing());
		String reached = next(first);
		assertEquals(MainTabActivity.class.getName(), reached);
		System.out.println("reached: " + reached);

		// a tab another screen asked for opens on start, once
		MyApplication myApp = (MyApplication) app;
		// The request is consumed on start: tab 2 opens and isMoveTab turns false, so it applies
		// once.
		myApp.setMoveTab(true);
		myApp.setMoveTabId(2);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		RadioGroup radio = (RadioGroup) tabs.findViewById(R.id.main_radio);
		assertEquals(4, radio.getChildCount());
		assertEquals(2, host.getCurrentTab());
		assertFalse(myApp.isMoveTab());
		((RadioButton) tabs.findViewById(R.id.radio_button3)).performClick();
		// The fourth radio button selects tab index 3, whose content is fragment4.
		assertEquals(3, host.getCurrentTab());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.fragment4).getVisibility());
		System.out.println("reached: MainTabActivity, tab " + host.getCurrentTab());
		// Back asks before quitting
		ShadowAlertDialog.reset();
		// Back is consumed and opens a confirmation dialog rather than finishing.
		assertTrue(tabs.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		assertEquals("退出模拟攒机？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void installIsReportedOncePerVersion() throws Exception {
		// A device id unique to this run gives the server a fresh count for this version and
		// device.
		String imei = "imei-" + System.nanoTime();
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(imei);
		// Two launches with the same id must not add a second report from the app.
		start();
		start();
		// the stand-in answers how many reports it holds for this version and device: the app's one, then ours
		assertEquals("2", DataCapture.countInstallNum("1.0.0", imei, 100).trim());
	}

	@Test
	public void confirmedUpdateIsDownloadedAndRefusedUnsigned() {
		FirstActivity first = start();
		// Confirming the update starts the download and still leads on to the guide.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(GuideActivity.class.getName(), next(first));
		String newest = DataCapture.getVersionCode()[0];
		final File apk = new File(new FileUtils().getSDPATH() + "zol/DIY" + newest + ".apk");
		final boolean[] seen = { false };
		// the file appears, then fails the signature check and is deleted
		Wait.until(() -> (seen[0] |= apk.exists()) && !apk.exists());
	}

	@Test
	public void downloaderJoinsItsPartsIntoTheWholeFile() throws Exception {
		String[] info = DataCapture.getVersionCode();
		byte[] whole;
		// The whole file read in one stream is the reference the joined parts must match.
		try (InputStream in = new URL(info[1]).openStream()) {
			whole = in.readAllBytes();
		}
		File out = new File(app.getCacheDir(), "parts/DIY.apk");
		// -1 while pending, 0 on failure, otherwise the size reported at completion.
		final int[] done = { -1 };
		FileDownloader fd = new FileDownloader(app, info[1], out.getPath(), 3);
		fd.setDownloadListener(new FileDownloader.DownloadListener() {
			public void onDownloadComplete(int fileSize) {
				done[0] = fileSize;
			}
			public void onDownloadFail(int downloadSize) {
				done[0] = 0;
			}
			public void onDownloadStart(boolean isContinue, int downloadSize) {}
			public void onDownloadSize(int downloadSize) {}
			public void onDownloadStop(int downloadSize) {}
			public void onDownloadCancel(int downloadSize) {}
			public void onDownloadContinue(boolean isSuccess) {}
		});
		fd.startDown();
		Wait.until(() -> done[0] >= 0);
		assertEquals(whole.length, done[0]);
		byte[] got = new byte[whole.length];
		try (RandomAccessFile raf = new RandomAccessFile(out, "r")) {
			assertEquals(whole.length, raf.length());
			raf.readFully(got);
		}
		// Same reported size, same file length and same bytes together show every part was written
		// at its offset with no gap or overlap.
		assertTrue(Arrays.equals(whole, got));
	}

	@Test
	public void landscapeReachesTheBaseClasses() {
		for (ActivityController<? extends Activity> c : Arrays.asList(
				Robolectric.buildActivity(MainTabActivity.class).setup(),
				Robolectric.buildActivity(ZOLLogoutActivity.class).setup())) {
			Configuration land = new Configuration(c.get().getResources().getConfiguration());
			land.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// as the framework does: a change that never reaches Activity's own method is an error
			ReflectionHelpers.setField(Activity.class, c.get(), "mCalled", false);
			c.configurationChange(land);
			assertTrue(c.get().getClass().getName(), ReflectionHelpers.getField(c.get(), "mCalled"));
		}
	}
}

/*
 * A splash screen that, on each start, loads the hot config and the city list into MyApplication's
 * static fields on a worker thread, reports the install once per version name, and then checks the
 * server's version code. The worker thread reaches the UI only through the handler. Message arg1 0
 * hides the progress bar and shows the network tip, and arg1 1 moves on to the guide or the main
 * tabs. When a newer version is offered, an update dialog replaces that message and each of its
 * buttons moves on itself. The "Settings" preferences hold the per-version install flag, the
 * skipped update and the last version that showed the guide.
 */
package com.obtavel.diy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import qoo.qiyigoo.tools.FileUtils;
import qoo.qiyigoo.tools.download.FileDownloader;

public class FirstActivity extends MyActivity
{
	/**
	 * Preference key for the versionCode that last opened GuideActivity; showGuideImage compares
	 * the current versionCode against it.
	 */
	public static final String TAG_START_VERSION = "start_version";
	public static final String TAG_CHOOSE_VIEW = "first_choose_view";
	public static final String TAG_MY_CONFIG = "first_my_config";
	/**
	 * Preference key for the server version code the user chose to skip; the dialog stays hidden
	 * for that code, but a higher code shows it again.
	 */
	private static final String TAG_NO_UPDATE = "no_up_the";
	private ProgressBar pBar;
	private TextView tip;
	/**
	 * Static, so it outlives this activity instance. It is set by the download button and cleared
	 * on complete, cancel or fail. While it is true, checkUpdate skips the server query and moves
	 * on directly.
	 */
	static boolean isDownload = false;
	/**
	 * Keeps a second onStart from launching another loading thread; handleMessage clears it.
	 */
	boolean isLoading = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_view);
		pBar = (ProgressBar) findViewById(R.id.progress_bar);
		tip = (TextView) findViewById(R.id.network_tip);
	}
	
	/**
	 * Runs on every start, so coming back after a failed load retries it.
	 */
	protected void onStart()
	{
		super.onStart();
		initData();
	}
	
	private void initData(){
		if(!isLoading){
			isLoading = true;
			new Thread(){
				public void run(){
					// Sent only on the failure path below; checkUpdate obtains its own message for
					// success.
					Message msg = handler.obtainMessage();
					// Each list is fetched only while still null, so a retry refetches only what
					// failed before.
					if (MyApplication.hotConfig == null) {
						MyApplication.hotConfig = DataCapture.getHotConfig();
					}
					if (MyApplication.cityList == null) {
						MyApplication.cityList = DataCapture.getCityList();
					}
					// Runs before the null check, so the install report is tried even when loading
					// failed.
					sendInstall();
					if (MyApplication.hotConfig == null || MyApplication.cityList == null) {
						msg.arg1 = 0;
						msg.sendToTarget();
					} else {
						checkUpdate();
					}
				}
			}.start();
		}
	}
	
	/**
	 * 统计安装
	 */
	private void sendInstall()
	{
		SharedPreferences spf = getSharedPreferences("Settings",
				MODE_PRIVATE);
		String versionName = "1.0.0";
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
					0);
			versionName = pi.versionName;
		} catch (NameNotFoundException e)
		{
		}
		// The key is the version name and the value 1 means reported. Example: the first run of
		// "2.1" reads 0 and reports, a success stores 1, and later starts skip; a new version name
		// starts at 0 again.
		int sendInstall = spf.getInt(versionName, 0);
		if (sendInstall == 0)
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			int channelID = 100;
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				// Read from the manifest meta-data; it stays 100 if the package lookup throws.
				channelID = appInfo.metaData.getInt("ChannelID");
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			// A non-null result counts as success; null stores 0 so the next start retries.
			String result = DataCapture.countInstallNum(versionName, imei,channelID);
			if (result != null)
			{
				spf.edit().putInt(versionName, 1).commit();
			} else
			{
				spf.edit().putInt(versionName, 0).commit();
			}
		}
	}
	
	private void checkUpdate()
	{
		if (!isDownload)
		{
			// Index 0 is parsed as the server version code, index 1 is used as the download URL
			// and index 2 is passed as the dialog tip.
			String[] versionInfo = DataCapture.getVersionCode();
			if (versionInfo != null)
			{
				final int netVC = Integer.parseInt(versionInfo[0]);
				int vCode = 1;
				try
				{
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
							0);
					vCode = pi.versionCode;
				} catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
				SharedPreferences spf = getSharedPreferences(
						"Settings", MODE_PRIVATE);
				// Example: installed code 5, server 7, nothing stored (-1) shows the dialog. After
				// "skip" stores 7, the dialog stays hidden until the server reports 8.
				if (vCode < netVC && spf.getInt(TAG_NO_UPDATE, -1) != netVC)
				{
					showUpdateDialog(versionInfo[1], versionInfo[2], netVC);
					// Returning skips the arg1 1 message; every dialog button calls showGuideImage
					// instead.
					return;
				}
			}
		}
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		msg.sendToTarget();
	}
	
	/**
	 * Called from the worker thread, so building the dialog is posted to the handler's main
	 * thread.
	 */
	private void showUpdateDialog(final String url, String tip,final int netVC)
	{
		handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(FirstActivity.this).setTitle("软件有升级，现在更新?").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(FirstActivity.this, "开始下载",
								Toast.LENGTH_SHORT).show();
						isDownload = true;
						// The file name carries the server version code, so each version downloads
						// to its own path.
						String path = new FileUtils().getSDPATH() + "zol/DIY"+netVC+".apk";
						final File file = new File(path);
						FileDownloader fd = new FileDownloader(
								FirstActivity.this, url,
								path, 3);
						fd.setDownloadListener(new FileDownloader.DownloadListener() {

							public void onDownloadComplete(int fileSize) {
								isDownload = false;
								// The downloaded package opens the system installer only if its
								// signatures match this app; otherwise the file is deleted.
								if (!isSignedLikeThisApp(file)) {
									file.delete();
									return;
								}
								Intent intent = new Intent("android.intent.action.VIEW");
								intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
								startActivity(intent);
							}

							public void onDownloadCancel(int downloadSize) {
								isDownload = false;
							}

							public void onDownloadContinue(boolean isSuccess) {

							}

							public void onDownloadFail(int downloadSize) {
								isDownload = false;
							}

							public void onDownloadSize(int downloadSize) {

							}

							public void onDownloadStart(boolean isContinue,
									int downloadSize) {

							}

							public void onDownloadStop(int downloadSize) {

							}
						});
						fd.startDown();
						// The activity finishes while the download keeps running; the listener
						// still uses FirstActivity.this to start the installer.
						showGuideImage();
					}
				}).setNeutralButton("暂不升级",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences spf = getSharedPreferences(
								"Settings", MODE_PRIVATE);
						spf.edit().putInt(TAG_NO_UPDATE, netVC).commit();
						showGuideImage();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showGuideImage();
                    }
                }).show();
            }
        });
	}
	
	/**
	 * Returns true only when the archive parses, carries signatures and has this package name, and
	 * its signature set equals the installed one. The sets are compared as sets, so order does not
	 * matter.
	 */
	private boolean isSignedLikeThisApp(File apk)
	{
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null)
			{
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (NameNotFoundException e)
		{
			return false;
		}
	}
	
	/**
	 * Example: nothing stored (-1) with vCode 5 opens GuideActivity and stores 5; the next start
	 * finds 5, which is not below 5, and opens MainTabActivity. Either way this activity finishes.
	 */
	private void showGuideImage()
	{
		int vCode = 1;
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
					0);
			vCode = pi.versionCode;
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		SharedPreferences spf = getSharedPreferences("Settings",
				MODE_PRIVATE);
		int stv = spf.getInt(TAG_START_VERSION, -1);
		if (stv < vCode)
		{
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			spf.edit().putInt(TAG_START_VERSION, vCode).commit();
		} else {
			Intent intent = new Intent(this, MainTabActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
		this.finish();
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage touches the views
	 * there.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			isLoading = false;
			if (msg.arg1 == 0) {
				pBar.setVisibility(View.GONE);
				tip.setVisibility(View.VISIBLE);
			} else if (msg.arg1 == 1) {
				showGuideImage();
			}
		}
	};

	/**
	 * Back kills the process; every other key is consumed by returning true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
		}
		return true;
	}
}

/*
 * Drives the app's FROM_XINLANG and FROM_T_QQ logins and its posting screens under Robolectric,
 * answering each OAuth page the way a browser would. play() takes the URL that the latest OAuth
 * dialog's WebView loaded and fetches it through location() with redirects switched off. It then
 * reports the redirect target to the dialog's WebViewClient as a page start. The tests idle the
 * main looper through Wait until the app's result arrives, and the shared listener records in
 * heard and onMain which login reported and on which thread.
 */
package com.chen.example.oauth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.chen.example.oauth.api.TWeiboApi;
import com.chen.example.oauth.api.XWeiboApi;
import com.chen.example.oauth.bean.TQAccessToken;
import com.chen.example.oauth.bean.XAccessToken;
import com.chen.example.oauth.tools.OauthListener;
import com.chen.example.oauth.tools.OauthTools;
import com.chen.example.oauth.tools.Stringtools;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.Wait;
import com.obtavel.diy.ui.MainTabActivity;
import com.obtavel.diy.ui.hot.ConfigShareActivity;
import com.obtavel.diy.ui.set.XWbLogoutActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * One-element array so the anonymous listener can write it; -1 means no login has reported,
	 * and the expiry test resets it to -1 before each case.
	 */
	private final int[] heard = { -1 };
	/**
	 * Set inside succedOauth, so it shows whether the app delivered the login result on the main
	 * looper's thread.
	 */
	private final boolean[] onMain = { false };
	private final OauthListener listener = new OauthListener() {
		public void succedOauth(int from) {
			onMain[0] = Looper.myLooper() == Looper.getMainLooper();
			heard[0] = from;
		}
		public void startOauth() {}
	};

	@Before
	public void data() {
		// Runs before every test so MainTabActivity can open with the application's static hot
		// configuration and city list already present.
		Wait.forAppData();
	}

	private static String location(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects off, the response's Location header (the callback URL carrying the token)
		// is returned instead of followed; getHeaderField sends the request, and a response
		// without Location yields null.
		c.setInstanceFollowRedirects(false);
		return c.getHeaderField("Location");
	}

	private static WebView web() {
		return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.outhweb);
	}

	/** Plays the browser on the latest OAuth dialog's page; returns the page's URL. */
	private static String play() throws Exception {
		WebView w = web();
		String url = shadowOf(w).getLastLoadedUrl();
		// The redirect is reported to onPageStarted as a WebView would on following it, so the
		// client sees the callback URL without loading any page; the authorize URL itself is
		// returned for the caller's checks.
		shadowOf(w).getWebViewClient().onPageStarted(w, location(url), null);
		return url;
	}

	private String text(int res) {
		return app.getString(res);
	}

	@Test
	public void weiboLoginThenLogoutFromSettings() throws Exception {
		ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
		View set = c.get().getSupportFragmentManager().findFragmentById(R.id.fragment4).getView();
		TextView name = (TextView) set.findViewById(R.id.login_weibo_name);
		assertEquals(text(R.string.set_login_hint), name.getText().toString());
		set.findViewById(R.id.login_weibo).performClick();
		assertTrue(play().startsWith("https://api.weibo.com/oauth2/authorize?client_id=1000000001&"));
		// The name arrives after the login's user lookup posts back to the main looper, so it is
		// polled rather than read at once.
		Wait.until(() -> "攒机小助手".equals(name.getText().toString()));
		assertNotNull(XWeiboApi.getXAccessToken(app).getAccess_token());
		assertTrue(app.isWeiboLogin());

		// The same row, clicked while logged in, starts XWbLogoutActivity instead of opening the
		// OAuth dialog.
		set.findViewById(R.id.login_weibo).performClick();
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(XWbLogoutActivity.class.getName(), i.getComponent().getClassName());
		XWbLogoutActivity out = Robolectric.buildActivity(XWbLogoutActivity.class, i).setup().get();
		out.findViewById(R.id.btn_ok).performClick();
		assertTrue(out.isFinishing());
		assertNull(XWeiboApi.getXAccessToken(app).getAccess_token());
		assertFalse(app.isWeiboLogin());
		// A pause and resume lets the settings fragment redraw the row from the cleared login
		// state.
		c.pause().resume();
		assertEquals(text(R.string.set_login_hint), name.getText().toString());
	}

	private ConfigShareActivity share(String user, String title) {
		// The author id picks the draft text: an id other than the logged-in user name gives
		// weibo_other, a match gives weibo_my, each formatted with the title and the id 7.
		Intent i = new Intent(app, ConfigShareActivity.class).putExtra("id", "7").putExtra("userId", user)
				.putExtra("title", title);
		return Robolectric.buildActivity(ConfigShareActivity.class, i).setup().get();
	}

	private static void submit(ConfigShareActivity a) {
		a.findViewById(R.id.right_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitToast(String t) {
		Wait.until(() -> t.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareLogsInFirstThenPostsAndRefusesTheSameTextTwice() throws Exception {
		// A title unique to this run keeps the first post from repeating an earlier run's text;
		// the second post repeats it on purpose.
		String title = "t" + System.nanoTime();
		ConfigShareActivity a = share("other", title);
		EditText detail = (EditText) a.findViewById(R.id.share_detail);
		assertEquals(app.getString(R.string.weibo_other, title, "7"), detail.getText().toString());
		// With no login yet, submitting opens the OAuth dialog first; play logs in and the post
		// goes out after it.
		submit(a);
		play();
		waitToast("发布成功");
		Wait.until(a::isFinishing);

		// Cleared so waitToast cannot match the success toast left by the first post.
		ShadowToast.reset();
		a = share("other", title);
		submit(a);
		waitToast("发布失败,提交相同的信息");
		// The pause and idle give any delayed finish a chance to run; the screen must stay open
		// after a refused post.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
	}

	@Test
	public void shareTextRulesAndLimit() {
		// setZOLLogin(true) with a user name equal to the author id makes the draft use weibo_my.
		app.setZOLLogin(true);
		app.setUserName("diyuser");
		String title = "t" + System.nanoTime();
		ConfigShareActivity a = share("diyuser", title);
		EditText detail = (EditText) a.findViewById(R.id.share_detail);
		assertEquals(app.getString(R.string.weibo_my, title, "7"), detail.getText().toString());
		String s140 = "字".repeat(140);
		detail.setText(s140 + "!");
		assertEquals("141/140", ((TextView) a.findViewById(R.id.word_count)).getText().toString());
		submit(a);
		// Refused before any login: the toast shows and no OAuth dialog is created.
		assertEquals("微博字数过多，请重新填写", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		detail.setText(s140);
		submit(a);
		// Exactly 140 characters passes the check and, with no Weibo login yet, opens the OAuth
		// dialog whose WebView web() returns.
		assertNotNull(web());
	}

	@Test
	public void uploadRefusalsThenPicturePosted() throws Exception {
		// Gets a token by requesting the authorize URL directly and parsing its redirect with the
		// app's own parser, with no dialog involved.
		String token = Stringtools.getXinLangAuthorize(
				location("https://api.weibo.com/oauth2/authorize?client_id=1&redirect_uri=http://a/")).getAccess_token();
		Handler h = new Handler(Looper.getMainLooper());
		XWeiboApi api = new XWeiboApi();
		File big = new File(app.getCacheDir(), "big.png");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 5,120,001 bytes, one more than 5,120,000, for the over-size case.
			f.setLength(5120001);
		}
		// A null path, a directory and the oversized file: each upload must return false and show
		// exactly one toast with the paired text.
		String[][] cases = { { null, "文件不存在" }, { app.getCacheDir().getPath(), "发送的不是文件" },
				{ big.getPath(), "文件超过5M" } };
		for (String[] k : cases) {
			ShadowToast.reset();
			assertFalse(api.upload(app, "u" + System.nanoTime(), k[0], token, "1", h));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals(k[1], ShadowToast.getTextOfLatestToast());
		}
		File pic = new File(app.getCacheDir(), "pic.png");
		Files.copy(new File("stubs/pic.png").toPath(), pic.toPath());
		assertTrue(api.upload(app, "u" + System.nanoTime(), pic.getPath(), token, "1", h));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// an error_code the app does not name gets the plain failure text
		assertFalse(api.update(app, "u" + System.nanoTime(), "bad" + token, h));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("发布失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothLoginsReportOnTheMainThreadAndKeepTheirOwnKeys() throws Exception {
		OauthFactory.getInstance(app, OauthFactory.FROM_XINLANG, false, listener).show();
		play();
		Wait.until(() -> heard[0] == OauthFactory.FROM_XINLANG);
		assertTrue(onMain[0]);
		OauthFactory.getInstance(app, OauthFactory.FROM_T_QQ, false, listener).show();
		String url = play();
		assertTrue(url, url.startsWith("https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=2000000002&"));
		assertTrue(url, url.contains("redirect_uri=http://app.example/oauth/tqq"));
		TQAccessToken t = TWeiboApi.getTengxunT(app);
		// Checked with no wait: the token is stored and the listener called by the time play's
		// onPageStarted call returns.
		assertNotNull(t.getAccess_token());
		assertEquals("5D8A0C3F7B2E4A6190C1D3E5F7A9B2C4", t.getOpenid());
		assertTrue(t.getExpires_in() > 0);
		assertEquals(OauthFactory.FROM_T_QQ, heard[0]);
		assertTrue(onMain[0]);
		// The second login must leave the first login's app key untouched.
		assertEquals("1000000001", XWeiboApi.getAppkey());
		Wait.until(() -> "攒机达人".equals(app.getSharedPreferences(Constants.OAUTH, Context.MODE_PRIVATE)
				.getString(Constants.T_NIKE_NAME, null)));
	}

	@Test
	public void expiredTokenOpensThePageFreshOneSkipsIt() {
		long now = System.currentTimeMillis();
		XAccessToken x = new XAccessToken();
		x.setAccess_token("x");
		x.setUid("1");
		x.setExpires_in(3600);
		for (int from = 0; from < 2; from++)
			for (long age : new long[] { 3600, 3590 }) {
				heard[0] = -1;
				if (from == 0)
					OauthTools.putXinlang(app, x, now - age * 1000);
				else
					OauthTools.putTengxunT(app, "t", 3600, "o", "k", now - age * 1000);
				OauthFactory.getInstance(app, from, false, listener).show();
				// Expired once the whole lifetime has passed: saved 3600 s ago with 3600 s to live
				// opens the page, while 3590 s ago leaves 10 s and reports at once.
				boolean fresh = age < 3600;
				// A fresh token makes show() call the listener synchronously with its from; an
				// expired one leaves heard at -1.
				assertEquals(fresh ? from : -1, heard[0]);
				assertEquals(fresh, shadowOf(web()).getLastLoadedUrl() == null);
			}
	}

	@Test
	public void redirectParsing() {
		XAccessToken x = Stringtools.getXinLangAuthorize(
				"http://app.example/oauth/weibo?uid=9&expires_in=5#state=s&access_token=abc&expires_in=100&uid=42");
		assertEquals("abc", x.getAccess_token());
		assertEquals(100, x.getExpires_in());
		assertEquals("42", x.getUid());
		x = Stringtools.getXinLangAuthorize("http://app.example/oauth/weibo#access_token=abc&remind_in=7");
		// With no expires_in the lifetime is 0, remind_in is not taken for it, and a missing uid
		// stays null.
		assertEquals(0, x.getExpires_in());
		assertNull(x.getUid());
		TQAccessToken t = Stringtools.getTQAuthorize(
				"http://app.example/oauth/tqq#access_token=q&expires_in=60&openid=O&name=n&openkey=K");
		assertEquals("q", t.getAccess_token());
		assertEquals(60, t.getExpires_in());
		assertEquals("O", t.getOpenid());
		assertEquals("K", t.getOpenkey());
	}
}

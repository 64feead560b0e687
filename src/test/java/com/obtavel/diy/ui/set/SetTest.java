package com.obtavel.diy.ui.set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.Wait;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.ui.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SetTest {
	/** The site account's password (stubs/accounts.tsv), not all Latin. */
	public static final String PASS = "diy攒机123456";
	private static final String ABOUT = "http://app.example/ipj/xg_about1.php?sys=android_diy";
	private ActivityController<MainTabActivity> tabs;

	@Before
	public void setUp() {
		Wait.forAppData();
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
	}

	@Test
	public void loginShowsNameAndAutoLoginHoldsAtNextStart() {
		assertEquals("点击登录", row());
		ZOLLoginActivity a = login(true, true);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals("diyuser", row());
		MyApplication next = restart();
		assertTrue(next.isZOLLogin());
		assertEquals("diyuser", next.getUserName());
	}

	@Test
	public void loginRefusesEmptyAndWrongAndForgetsWithoutAutoLogin() {
		ZOLLoginActivity a = tap(R.id.login_zol, ZOLLoginActivity.class);
		CheckBox save = (CheckBox) a.findViewById(R.id.isSavePass), auto = (CheckBox) a.findViewById(R.id.isAutoLogin);
		save.setChecked(false);
		assertFalse(auto.isChecked());
		auto.setChecked(true);
		assertTrue(save.isChecked());
		set(a, R.id.userName, "");
		assertEquals("请输入登录名", click(a, R.id.right_btn));
		set(a, R.id.userName, "diyuser");
		set(a, R.id.userPass, "");
		assertEquals("请输入密码", click(a, R.id.right_btn));
		set(a, R.id.userPass, "diy12345");
		assertEquals("登录失败，登录名或密码错误", click(a, R.id.right_btn));
		assertFalse(a.isFinishing());
		assertFalse(app().isZOLLogin());
		assertFalse(restart().isZOLLogin());
		assertEquals("点击登录", row());

		a = login(true, false);
		assertTrue(a.isFinishing());
		assertTrue(app().isZOLLogin());
		assertFalse(restart().isZOLLogin());
	}

	@Test
	public void logoutClearsRowAndNextStartCancelKeeps() {
		login(true, true);
		ZOLLogoutActivity out = tap(R.id.login_zol, ZOLLogoutActivity.class);
		out.findViewById(R.id.btn_cancel).performClick();
		assertTrue(out.isFinishing());
		assertEquals("diyuser", row());
		assertTrue(restart().isZOLLogin());

		out = tap(R.id.login_zol, ZOLLogoutActivity.class);
		out.findViewById(R.id.btn_ok).performClick();
		assertTrue(out.isFinishing());
		assertFalse(app().isZOLLogin());
		assertEquals("点击登录", row());
		assertFalse(restart().isZOLLogin());
		tap(R.id.login_zol, ZOLLoginActivity.class);
	}

	@Test
	public void passwordIsKeptOnlyWhileChecked() {
		login(true, false);
		tap(R.id.login_zol, ZOLLogoutActivity.class).findViewById(R.id.btn_ok).performClick();
		ZOLLoginActivity a = tap(R.id.login_zol, ZOLLoginActivity.class);
		assertEquals("diyuser", text(a, R.id.userName));
		assertEquals(PASS, text(a, R.id.userPass));
		login(false, false);
		tap(R.id.login_zol, ZOLLogoutActivity.class).findViewById(R.id.btn_ok).performClick();
		assertEquals("", text(tap(R.id.login_zol, ZOLLoginActivity.class), R.id.userPass));
	}

	@Test
	public void feedbackIsPosted() {
		FeedbackActivity f = tap(R.id.feedback, FeedbackActivity.class);
		set(f, R.id.et_content, "反馈 " + System.nanoTime());
		set(f, R.id.et_mail, "a@b.com");
		assertEquals("提交成功", click(f, R.id.right_btn));
		assertTrue(f.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyContentEmptyAndMalformedMail() {
		FeedbackActivity f = tap(R.id.feedback, FeedbackActivity.class);
		set(f, R.id.et_mail, "a@b.com");
		assertEquals("请输入建议或问题", click(f, R.id.right_btn));
		set(f, R.id.et_content, "慢");
		set(f, R.id.et_mail, "");
		assertEquals("请输入邮箱，以便我们与您联系", click(f, R.id.right_btn));
		for (String mail : new String[] { "a@b", "a b@c.com", "@b.com", "a@.com", "a.@b.com", "a@b.c0m" }) {
			set(f, R.id.et_mail, mail);
			assertEquals(mail, "请输入正确邮箱，以便我们与您联系", click(f, R.id.right_btn));
		}
		assertFalse(f.isFinishing());
	}

	@Test
	public void aboutLoadsTheAboutPage() {
		AboutActivity a = tap(R.id.about, AboutActivity.class);
		assertEquals(ABOUT, shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(DataCapture.doGet(ABOUT).contains("模拟攒机"));
	}

	/** Taps a settings row and builds the screen it starts. */
	private <T extends Activity> T tap(int row, Class<T> cls) {
		tabs.get().findViewById(row).performClick();
		Intent i = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private String row() {
		tabs.pause().resume();
		return text(tabs.get(), R.id.login_zol_name);
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks and returns the toast it leads to, waiting for a worker's answer. */
	private static String click(Activity a, int id) {
		int n = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		Wait.until(() -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ZOLLoginActivity login(boolean save, boolean auto) {
		ZOLLoginActivity a = tap(R.id.login_zol, ZOLLoginActivity.class);
		set(a, R.id.userName, "diyuser");
		set(a, R.id.userPass, PASS);
		((CheckBox) a.findViewById(R.id.isSavePass)).setChecked(save);
		((CheckBox) a.findViewById(R.id.isAutoLogin)).setChecked(auto);
		click(a, R.id.right_btn);
		return a;
	}

	/** The application as the next start of the app creates it, on this test's preferences. */
	private static MyApplication restart() {
		MyApplication app = new MyApplication();
		ReflectionHelpers.callInstanceMethod(app, "attachBaseContext", ClassParameter.from(Context.class,
				RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		return app;
	}

	private static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}
}

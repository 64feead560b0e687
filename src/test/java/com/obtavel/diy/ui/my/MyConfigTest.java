package com.obtavel.diy.ui.my;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.Wait;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.api.DatabaseCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.model.ProductEntity;
import com.obtavel.diy.ui.MainTabActivity;
import com.obtavel.diy.ui.fragment.Frag3My;
import com.obtavel.diy.ui.hot.ConfigDetailActivity;
import com.obtavel.diy.ui.make.PublishActivity;
import com.obtavel.diy.ui.set.SetTest;
import com.obtavel.diy.ui.set.ZOLLoginActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyConfigTest {
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private final DatabaseCapture db = new DatabaseCapture(app);
	private MainTabActivity tabs;
	private Frag3My frag;
	private View root;

	@Before
	public void data() {
		Wait.forAppData();
	}

	/** A configuration as Frag2Make.publishConfig makes it: CPU, 主板, 内存, 硬盘 at 北京's prices. */
	private static ConfigEntity config(String title) {
		ConfigEntity c = new ConfigEntity();
		for (String p : "28,1001,549 5,2001,799 3,3001,299 2,4001,299".split(" ")) {
			String[] f = p.split(",");
			ProductEntity e = new ProductEntity();
			e.setSubcateId(f[0]);
			e.setProId(f[1]);
			e.setNum("1");
			e.setPrice(f[2]);
			e.setSubcateName(DataCapture.PRODUCT_CATE.get(f[0]));
			c.getProductList().add(e);
		}
		c.setPrice("¥1946");
		c.setTitle(title);
		c.setTime("2024-05-01 10:00:00");
		c.setLocal(true);
		return c;
	}

	/** PublishActivity as Frag2Make starts it; picks the spinner's position, fills both fields, presses 提交. */
	private PublishActivity submit(int type, String name, String detail) {
		Intent in = new Intent(app, PublishActivity.class).putExtra("config", config(null));
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, in).setup().get();
		((Spinner) p.findViewById(R.id.diy_cate)).setSelection(type);
		((EditText) p.findViewById(R.id.diy_comments)).setText(name);
		((EditText) p.findViewById(R.id.diy_detail)).setText(detail);
		p.findViewById(R.id.right_btn).performClick();
		return p;
	}

	private void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** MainTabActivity moved to the my-configurations tab. */
	private void open() {
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		tabs.moveTo(2);
		shadowOf(Looper.getMainLooper()).idle();
		frag = (Frag3My) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment3);
		root = frag.getView();
	}

	/** The published list's paging has ended and its last page is shown. */
	private boolean loaded() {
		try {
			Field done = Frag3My.class.getDeclaredField("isLoadComplete"), busy = Frag3My.class.getDeclaredField("isLoading");
			done.setAccessible(true);
			busy.setAccessible(true);
			return done.getBoolean(frag) && !busy.getBoolean(frag);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private View v(int id) {
		return root.findViewById(id);
	}

	private int tab() {
		return ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	private View row(int i) {
		ListView lv = (ListView) v(R.id.listview);
		return lv.getAdapter().getView(i, null, lv);
	}

	private List<String> titles() {
		ListView lv = (ListView) v(R.id.listview);
		List<String> t = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			t.add(((ConfigEntity) lv.getItemAtPosition(i)).getTitle());
		return t;
	}

	/** 编辑, the rows' check boxes clicked, 删除. */
	private void delete(int... rows) {
		v(R.id.left_btn).performClick();
		assertEquals("删除", text(v(R.id.right_btn)));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.isDelete).getVisibility());
		for (int r : rows)
			row(r).findViewById(R.id.isDelete).performClick();
		v(R.id.right_btn).performClick();
		Wait.until(() -> text(v(R.id.right_btn)).equals("攒机"));
		assertEquals("编辑", text(v(R.id.left_btn)));
	}

	@Test
	public void publishLogsInThenOpensTheFetchedDetail() {
		String title = "pub" + System.nanoTime();
		PublishActivity p = submit(3, title, "说明");
		choose(0);
		IntentForResult login = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(ZOLLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(PublishActivity.LOGIN_CODE, login.requestCode);
		ZOLLoginActivity z = Robolectric.buildActivity(ZOLLoginActivity.class, login.intent).setup().get();
		((EditText) z.findViewById(R.id.userName)).setText("diyuser");
		((EditText) z.findViewById(R.id.userPass)).setText(SetTest.PASS);
		z.findViewById(R.id.right_btn).performClick();
		Wait.until(z::isFinishing);
		shadowOf(p).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		Wait.until(p::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, shadowOf(p).getResultCode());
		Intent result = shadowOf(p).getResultIntent();
		ConfigEntity c = ConfigEntity.restore(result.getExtras());
		try { // the site account is shared: its configuration is deleted again
			assertFalse(c.isLocal());
			Intent in = new Intent(app, ConfigDetailActivity.class).putExtras(result.getExtras());
			ConfigDetailActivity d = Robolectric.buildActivity(ConfigDetailActivity.class, in).setup().get();
			Wait.until(() -> title.equals(text(d.findViewById(R.id.detail_title))));
			assertEquals("¥1946", text(d.findViewById(R.id.price)));
			assertTrue(text(d.findViewById(R.id.detail_cate)).endsWith("家用"));
			assertTrue(text(d.findViewById(R.id.detail_user)).contains("diyuser"));
		} finally {
			DataCapture.delMyConfig("diyuser", c.getId());
		}
	}

	@Test
	public void eachMissingFieldIsNamedRefusalsShownAndCancelKeepsThePage() {
		String[][] cases = { { "0", "n", "d", "请选择配置单类型" }, { "1", "", "d", "请输入配置单名称" },
				{ "1", "n", "", "请输入配置单说明" } };
		for (String[] k : cases) {
			submit(Integer.parseInt(k[0]), k[1], k[2]);
			assertEquals(k[3], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		PublishActivity p = submit(1, "n", "d");
		choose(2);
		assertFalse(p.isFinishing());
		assertEquals(0, db.getConfigCount());
		// logged in, but the stand-in refuses a configuration without parts: its answer is shown, the page stays
		String user = "u" + System.nanoTime();
		app.setUserName(user);
		app.setZOLLogin(true);
		Intent in = new Intent(app, PublishActivity.class).putExtra("config", new ConfigEntity());
		PublishActivity q = Robolectric.buildActivity(PublishActivity.class, in).setup().get();
		((Spinner) q.findViewById(R.id.diy_cate)).setSelection(1);
		((EditText) q.findViewById(R.id.diy_comments)).setText("n");
		((EditText) q.findViewById(R.id.diy_detail)).setText("d");
		q.findViewById(R.id.right_btn).performClick();
		int shown = ShadowToast.shownToastCount();
		choose(0);
		Wait.until(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("发布失败，配置单无效", ShadowToast.getTextOfLatestToast());
		assertFalse(q.isFinishing());
		assertTrue(DataCapture.getMyConfigList(user, 1).isEmpty());
	}

	@Test
	public void saveToLocalStoresItAndReturnsToMake() {
		PublishActivity p = submit(1, "loc", "d");
		choose(1);
		assertTrue(p.isFinishing());
		assertEquals(3, shadowOf(p).getResultCode());
		assertTrue(ConfigEntity.restore(shadowOf(p).getResultIntent().getExtras()).isLocal());
		ConfigEntity c = db.getConfigList().get(0);
		assertEquals(Arrays.asList("loc", "¥1946", "游戏", "28,1001,1,549;5,2001,1,799;3,3001,1,299;2,4001,1,299"),
				Arrays.asList(c.getTitle(), c.getPrice(), c.getCateName(), c.getPostStr()));
	}

	@Test
	public void localSavesStopAtTwenty() {
		for (int i = 0; i < 19; i++)
			db.saveConfig(config("l" + i));
		PublishActivity p = submit(1, "20th", "d");
		choose(1);
		assertEquals(3, shadowOf(p).getResultCode());
		p = submit(1, "21st", "d");
		choose(1);
		assertFalse(p.isFinishing());
		assertEquals("抱歉，你的装机单已经达到上限20条，无法保存。建议您注册Example帐号，发布装机单不限制。",
				ShadowToast.getTextOfLatestToast());
		assertEquals(20, db.getConfigCount());
		assertEquals("20th", db.getConfigList().get(0).getTitle());
	}

	@Test
	public void loggedOutTabShowsLocalListAndOpensARow() {
		db.saveConfig(config("a"));
		db.saveConfig(config("b"));
		open();
		assertEquals(View.VISIBLE, v(R.id.img_guide).getVisibility());
		v(R.id.img_guide).performClick();
		assertEquals(View.GONE, v(R.id.img_guide).getVisibility());
		assertEquals("已发布(0)", text(v(R.id.tv_title1)));
		assertEquals("本地保存(2/20)", text(v(R.id.tv_title2)));
		assertEquals(View.VISIBLE, v(R.id.nodataView).getVisibility());
		v(R.id.btn_make).performClick();
		assertEquals(1, tab());
		tabs.moveTo(2);
		v(R.id.tv_title2).performClick();
		assertEquals(View.GONE, v(R.id.nodataView).getVisibility());
		assertEquals(Arrays.asList("b", "a"), titles());
		ListView lv = (ListView) v(R.id.listview);
		lv.performItemClick(row(1), 1, 1);
		Intent detail = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ConfigDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("a", ConfigEntity.restore(detail.getExtras()).getTitle());
		// the blank footer under the last row is no row: a tap on it reaches no listener
		assertFalse(lv.getAdapter().isEnabled(2));
		v(R.id.tv_title1).performClick();
		assertEquals(View.VISIBLE, v(R.id.nodataView).getVisibility());
		v(R.id.right_btn).performClick();
		assertEquals(1, tab());
		open();
		assertEquals(View.GONE, v(R.id.img_guide).getVisibility());
	}

	@Test
	public void publishedListPagesToTheEndAndDeletesOnlyCheckedRows() throws Exception {
		String user = "u" + System.nanoTime();
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			assertTrue(DataCapture.publishConfig(user, "0", user + i, "d", config(null).getPostStr()).endsWith("-发布成功"));
			expected.add(0, user + i);
		}
		app.setUserName(user);
		app.setZOLLogin(true);
		open();
		Wait.until(this::loaded);
		assertEquals("已发布(7)", text(v(R.id.tv_title1)));
		assertEquals(expected, titles());
		// the tab comes back while the second page is on its way: the list is fetched afresh, whole
		frag.onResume();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (titles().size() < 5) // one task at a time, so that the second page's answer waits
			if (main.isIdle())
				Thread.sleep(5);
			else
				main.runOneTask();
		frag.onResume();
		Wait.until(this::loaded);
		assertEquals(expected, titles());
		delete(1, 3, 5, 3);
		expected.remove(5);
		expected.remove(1);
		assertEquals(expected, titles());
		assertEquals("已发布(5)", text(v(R.id.tv_title1)));
		// the tab comes back while the deletions run: every checked row still goes
		v(R.id.left_btn).performClick();
		for (int r = 0; r < 3; r++)
			row(r).findViewById(R.id.isDelete).performClick();
		v(R.id.right_btn).performClick();
		frag.onResume();
		Wait.until(() -> text(v(R.id.right_btn)).equals("攒机"));
		expected.subList(0, 3).clear();
		frag.onResume();
		Wait.until(this::loaded);
		assertEquals(expected, titles());
		List<String> left = new ArrayList<>();
		for (ConfigEntity c : DataCapture.getMyConfigList(user, 1))
			left.add(c.getTitle());
		assertEquals(expected, left);
		assertTrue(DataCapture.getMyConfigList(user, 2).isEmpty());
	}

	@Test
	public void localListDeletesOnlyCheckedRowsThenShowsNoData() {
		for (String t : "a b c".split(" "))
			db.saveConfig(config(t));
		open();
		v(R.id.tv_title2).performClick();
		delete(0, 2);
		assertEquals(Arrays.asList("b"), titles());
		assertEquals("b", db.getConfigList().get(0).getTitle());
		assertEquals(1, db.getConfigCount());
		assertEquals("本地保存(1/20)", text(v(R.id.tv_title2)));
		delete(0);
		assertEquals(0, db.getConfigCount());
		assertEquals(View.VISIBLE, v(R.id.nodataView).getVisibility());
		assertEquals(View.GONE, v(R.id.left_btn).getVisibility());
	}
}

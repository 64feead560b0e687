/*
 * Checks the hot-configuration screens against the data DataCapture serves. The hot tab's groups
 * lead to a ranked list, then to a configuration's detail and share screen. Every group must hold
 * exactly the configurations member() admits, in the order its key requires. A local configuration
 * must survive bundles, parcels and the database, and failed fetches end with a toast. The static
 * helpers read views by id across a window: text() joins TextView texts, shown() reports two
 * visibilities, and next() idles the main looper before taking the started activity.
 */
package com.obtavel.diy.ui.hot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotTest {
	/**
	 * Rank badges: rows 0 to 2 get their own, and every later row shares the fourth through
	 * Math.min(i, 3).
	 */
	static final int[] BADGE = { R.drawable.bg_no_1, R.drawable.bg_no_2, R.drawable.bg_no_3, R.drawable.bg_no_4 };
	/**
	 * Price group g holds totals from BOUND[g] up to but not including BOUND[g + 1]; a total of
	 * 3000 falls in group 1, not group 0.
	 */
	static final int[] BOUND = { 0, 3000, 5000, 8000, 1000000 };
	static final String NET = "网络故障，请稍后再试";

	@Before
	public void data() {
		Wait.forAppData();
	}

	static String text(View v, int... ids) {
		String s = "";
		// Texts are joined by single spaces with none before the first; an id whose view is not a
		// TextView throws ClassCastException.
		for (int id : ids)
			s += (s.isEmpty() ? "" : " ") + ((TextView) v.findViewById(id)).getText();
		return s;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Visibility of the user line and the category line, e.g. "0 8". */
	static String shown(Activity a) {
		// VISIBLE is 0 and GONE is 8, so "8 8" means both lines are folded away.
		return a.findViewById(R.id.detail_user).getVisibility() + " "
				+ a.findViewById(R.id.detail_cate).getVisibility();
	}

	static Intent next(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void drag(View v, int from, int to) {
		// A press at y = from, then a move to y = to, both at x 0; a larger to drags downward.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, from, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, to, 0));
	}

	@Test
	public void hotTabToListToDetail() {
		MainTabActivity tabs = open(MainTabActivity.class, null);
		View hot = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment1).getView();
		ViewGroup content = hot.findViewById(R.id.content);
		assertEquals("电脑配件方案排行", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("AMD平台方案", ((TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(1)).getText().toString());
		// The header's right button switches the tabs to index 1 rather than starting an activity.
		hot.findViewById(R.id.right_btn).performClick();
		assertEquals(1, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
		((ViewGroup) content.getChildAt(7)).getChildAt(0).performClick();
		ConfigListActivity list = open(ConfigListActivity.class, next(tabs));
		assertEquals("最热配置", text(root(list), R.id.title));
		ListView lv = list.findViewById(R.id.listview);
		// The adapter is set only after the list's fetch returns, so it is polled.
		Wait.until(() -> lv.getAdapter() != null);
		Adapter ad = lv.getAdapter();
		int pos = -1;
		assertTrue(ad.getCount() >= 8);
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			assertEquals("" + (i + 1), text(row, R.id.index));
			assertEquals(BADGE[Math.min(i, 3)], shadowOf(row.findViewById(R.id.index).getBackground()).getCreatedFromResId());
			// The target row is found by title, date and price, since its position depends on the
			// served ranking.
			if (text(row, R.id.title, R.id.time, R.id.price).equals("高性价比游戏主机 2026-05-18 ¥4754"))
				pos = i;
		}
		lv.performItemClick(null, pos, pos);

		ConfigDetailActivity d = open(ConfigDetailActivity.class, next(list));
		Wait.until(() -> d.findViewById(R.id.detail).getVisibility() == View.VISIBLE);
		assertEquals("高性价比游戏主机 网友：lisi　　攒机次数：356 时间：2026-05-18 20:30:00　　类型：游戏 ¥4754",
				text(root(d), R.id.detail_title, R.id.detail_user, R.id.detail_cate, R.id.price));
		ListView parts = d.findViewById(R.id.listview);
		assertEquals(7, parts.getAdapter().getCount()); // the blank header, then 6 parts
		assertEquals("CPU AMD 锐龙5 5600 x1 ¥699", text(parts.getAdapter().getView(1, null, parts),
				R.id.subcateName, R.id.simpleProName, R.id.diyNum, R.id.diyPrice));
		// folds and unfolds on a tap, and on a drag that starts at the list's top
		d.findViewById(R.id.detail).performClick();
		// A tap on the header folds both lines (8 8); a 20-pixel downward drag unfolds them and an
		// upward one folds them again.
		assertEquals("8 8", shown(d));
		drag(parts, 200, 220);
		assertEquals("0 0", shown(d));
		drag(parts, 200, 180);
		assertEquals("8 8", shown(d));
		d.findViewById(R.id.detail).performClick();
		assertEquals("0 0", shown(d));

		d.findViewById(R.id.right_btn).performClick();
		Intent share = next(d);
		assertEquals(ConfigShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("2 lisi 高性价比游戏主机", share.getStringExtra("id") + " "
				+ share.getStringExtra("userId") + " " + share.getStringExtra("title"));

		list.findViewById(R.id.right_btn).performClick();
		MyApplication app = (MyApplication) list.getApplication();
		// The list's right button asks the tabs for index 1 through the application and closes
		// itself.
		assertTrue(app.isMoveTab() && app.getMoveTabId() == 1 && list.isFinishing());
	}

	/** Whether the group (type, index g, name) must hold the configuration d; checks d's total too. */
	static boolean member(String type, int g, String name, ConfigEntity d) {
		// Prices and counts carry a leading sign that substring(1) drops ("¥699" and "x1" give 699
		// and 1); the parts' count times price must add up to the total, with the id as the
		// message.
		int total = Integer.parseInt(d.getPrice().substring(1)), sum = 0;
		String cpu = "";
		for (ProductEntity p : d.getProductList()) {
			sum += Integer.parseInt(p.getNum().substring(1)) * Integer.parseInt(p.getPrice().substring(1));
			if (p.getSubcateName().equals("CPU"))
				cpu += p.getName();
		}
		assertEquals(d.getId(), sum, total);
		switch (type) {
		case "planArr":
			// A platform group admits a configuration when the group name's text before 平台 appears
			// in its CPU names; AMD平台方案 needs AMD.
			return cpu.contains(name.substring(0, name.indexOf("平台")));
		case "priceArr":
			return total >= BOUND[g] && total < BOUND[g + 1];
		case "diyCate":
			return d.getCateName().equals(name);
		}
		// Other types, such as hotList, admit every configuration.
		return true;
	}

	@Test
	public void groupsFilterAndRank() {
		// on the edge of two price groups: an AMD configuration of 2 x 1000 + 1000
		String me = "hot" + System.nanoTime();
		// Parts as subcategory, product id, count and price: 2 x 1000 + 1000 = 3000, which equals
		// BOUND[1], so it must sit in price group 1 and not in group 0.
		assertNotNull(DataCapture.publishConfig(me, "0", me, "d", "28,1007,2,1000;5,2005,1,1000"));
		List<ConfigEntity> all = DataCapture.getHotConfigList("hotList", "0");
		// Details are cached by id so each is fetched once however many groups list it; a deleted
		// one returns null, is not stored, and is fetched again when met.
		Map<String, ConfigEntity> det = new HashMap<>();
		for (String type : MyApplication.hotConfig.keySet())
			for (HashMap<String, String> grp : MyApplication.hotConfig.get(type)) {
				int g = Integer.parseInt(grp.get("cateId"));
				ArrayList<ConfigEntity> got = DataCapture.getHotConfigList(type, "" + g);
				List<String> ids = new ArrayList<>();
				long last = Long.MAX_VALUE;
				for (ConfigEntity e : got) {
					ids.add(e.getId());
					ConfigEntity d = det.computeIfAbsent(e.getId(), DataCapture::getConfigDetail);
					if (d == null) // deleted since
						continue;
					assertEquals(d.getTitle() + d.getPrice(), e.getTitle() + e.getPrice());
					// hotList group 1 ranks by time with non-digits removed, so 2026-05-18
					// 20:30:00 becomes 20260518203000; every other group ranks by diyNum, and
					// either key must never rise down the list.
					long key = type.equals("hotList") && g == 1 ? Long.parseLong(d.getTime().replaceAll("\\D", ""))
							: Long.parseLong(d.getDiyNum());
					assertTrue(type + g + " ranks " + e.getId(), key <= last);
					last = key;
				}
				// Every configuration known from the full list or this group must be in the group
				// exactly when member() says so, which catches wrong inclusions and wrong
				// omissions alike.
				List<ConfigEntity> seen = new ArrayList<>(all);
				seen.addAll(got);
				for (ConfigEntity e : seen) {
					ConfigEntity d = det.computeIfAbsent(e.getId(), DataCapture::getConfigDetail);
					if (d != null)
						assertEquals(type + g + " holds " + d.getTitle(), member(type, g, grp.get("cateName"), d),
								ids.contains(e.getId()));
				}
			}
		// The configuration published above must appear in the full list.
		assertTrue(all.stream().anyMatch(e -> e.getTitle().equals(me)));
	}

	@Test
	public void localConfigRoundTripsAndShowsWithoutFetch() {
		String t = "本地" + System.nanoTime();
		ConfigEntity c = new ConfigEntity();
		c.setTitle(t);
		c.setTime("2026-12-01");
		c.setCateName("办公");
		c.setPrice("¥1098");
		c.setLocal(true);
		ProductEntity p = new ProductEntity();
		p.setSubcateName("CPU");
		p.setName("Intel 酷睿i3 12100F");
		p.setNum("2");
		p.setPrice("549");
		c.getProductList().add(p);
		// through an Intent's extras, parcelled as between processes
		Parcel pc = Parcel.obtain();
		// The bundle goes into an Intent, is written to a Parcel and read back from position 0, so
		// only what survives marshalling reaches restore.
		new Intent().putExtras(c.saveBundle()).writeToParcel(pc, 0);
		pc.setDataPosition(0);
		ConfigEntity r = ConfigEntity.restore(Intent.CREATOR.createFromParcel(pc).getExtras());
		assertEquals(t + " true Intel 酷睿i3 12100F", r.getTitle() + " " + r.isLocal() + " " + r.getProductList().get(0).getName());
		// through the blob of the Config table
		DatabaseCapture db = new DatabaseCapture(RuntimeEnvironment.getApplication());
		db.saveConfig(r);
		ConfigEntity s = null;
		for (ConfigEntity e : db.getConfigList())
			if (t.equals(e.getTitle()))
				s = e;
		// Found by its unique title; saving must give it an id and keep it local.
		assertTrue(s.isLocal() && s.getId() != null);

		ConfigDetailActivity d = open(ConfigDetailActivity.class, new Intent().putExtras(s.saveBundle()));
		// shown at once, with no fetch
		assertEquals(View.VISIBLE, d.findViewById(R.id.detail).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.right_btn).getVisibility());
		// Local: no user line, the category line shown, and no share button.
		assertEquals("8 0", shown(d));
		assertEquals(t + " 时间：2026-12-01　　类型：办公 ¥1098", text(root(d), R.id.detail_title, R.id.detail_cate, R.id.price));
		ListView parts = d.findViewById(R.id.listview);
		// The price shows as stored, 549 with no sign.
		assertEquals("CPU Intel 酷睿i3 12100F x2 549", text(parts.getAdapter().getView(1, null, parts),
				R.id.subcateName, R.id.simpleProName, R.id.diyNum, R.id.diyPrice));
		d.findViewById(R.id.detail).performClick();
		d.findViewById(R.id.detail).performClick();
		// Two taps return to the unfolded state, and the title after idling shows that no fetch
		// replaced the content.
		assertEquals("8 0", shown(d));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(t, text(root(d), R.id.detail_title));
	}

	@Test
	public void failedFetchesToastAndClose() {
		ConfigEntity c = new ConfigEntity();
		c.setId("none");
		// No configuration has the id none, so the fetch fails and the screen closes with the
		// network toast; the list does the same for price group 99.
		ConfigDetailActivity d = open(ConfigDetailActivity.class, new Intent().putExtras(c.saveBundle()));
		Wait.until(d::isFinishing);
		assertEquals(NET, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Intent i = new Intent().putExtra("type", "priceArr").putExtra("id", "99");
		ConfigListActivity l = open(ConfigListActivity.class, i);
		Wait.until(l::isFinishing);
		assertEquals(NET, ShadowToast.getTextOfLatestToast());
	}
}

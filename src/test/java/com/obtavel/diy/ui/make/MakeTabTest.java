/*
 * Tests the build tab, where a WebView page lists part categories and the app talks to it in
 * javascript: URLs while the page calls back through the object registered as Android. The Page
 * shadow records every URL loaded, and play() acts as the page on those since its last call. A
 * part selection updates the page map and reports the new total through updateTotalPrice, and a
 * request for the parts is answered through returnTo with the map as JSON. Choosers and the city
 * list are opened from recorded startActivityForResult calls, and their results are handed back
 * with receiveResult before play() runs again. tabs, root, web and js must be set before play() is
 * used.
 */
package com.obtavel.diy.ui.make;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.Wait;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.model.ProductEntity;
import com.obtavel.diy.ui.MainTabActivity;
import com.obtavel.diy.ui.fragment.Frag2Make;

import java.io.File;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import qoo.qiyigoo.tools.FileUtils;
import qoo.qiyigoo.tools.image.AsyncImageLoader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MakeTabTest.Page.class)
public class MakeTabTest {
	/** Keeps every URL the app loads, as the page receives each javascript: call. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static so the test can read it without a shadow reference; it outlives a test, hence the
		 * clear in setUp.
		 */
		static List<String> sent = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			sent.add(url);
			// Passing the call on keeps the shadow's own record, which getLastLoadedUrl reads.
			super.loadUrl(url);
		}
	}

	/**
	 * Groups are subcategory id, product id and price, while the quoted name is matched but not
	 * kept: onAccessoriesSelected(28,1007,'x',999) gives 28, 1007 and 999.
	 */
	private static final Pattern SELECTED = Pattern
			.compile("javascript:onAccessoriesSelected\\((\\d+),(\\d+),'.*',(\\d+)\\)");
	private MainTabActivity tabs;
	private View root;
	private WebView web;
	private Frag2Make.JavaScriptInterface js;
	// what the page holds: subcateId -> {id, price}
	private Map<String, String[]> page = new HashMap<>();
	/**
	 * How many entries of Page.sent play() has already acted on.
	 */
	private int done;

	@Before
	public void setUp() {
		Wait.forAppData();
		Page.sent.clear();
		// as a user's taps leave windows: no selection holds a list's position
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The page's total: the sum of the held prices, 0 when nothing is chosen.
	 */
	private int sum() {
		int s = 0;
		for (String[] v : page.values())
			s += Integer.parseInt(v[1]);
		return s;
	}

	/** Acts as the page on what the app sent since the last call. */
	private void play() throws Exception {
		idle();
		// The size is read on every pass, so URLs the app loads in answer to updateTotalPrice or
		// returnTo are handled in the same call.
		for (; done < Page.sent.size(); done++) {
			String u = Page.sent.get(done);
			Matcher m = SELECTED.matcher(u);
			if (m.matches()) {
				page.put(m.group(1), new String[] { m.group(2), m.group(3) });
				js.updateTotalPrice("" + sum());
			} else if (u.equals("javascript:getAccessoriesAndroid()")) {
				JSONObject o = new JSONObject();
				for (Map.Entry<String, String[]> e : page.entrySet())
					o.put(e.getKey(), new JSONObject().put("id", e.getValue()[0]).put("count", "1")
							.put("price", e.getValue()[1]));
				js.returnTo(o.toString());
			}
		}
		// Idles again so work the callbacks posted runs before the caller checks.
		idle();
	}

	private Intent started(Class<?> c) {
		Intent in = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(c.getName(), in.getComponent().getClassName());
		return in;
	}

	/** The page's link of the category's row, which names it. */
	private String href(String sub) throws Exception {
		String html = new String(tabs.getAssets().open("make").readAllBytes(), "UTF-8");
		// The link must end with |sub and be labelled, past any tags, with the category's name
		// from PRODUCT_CATE, so the row both names and targets its category.
		Matcher m = Pattern.compile("href=\"([^\"]*\\|" + sub + ")\">(<[^>]*>)*"
				+ DataCapture.PRODUCT_CATE.get(sub) + "<").matcher(html);
		assertTrue(sub, m.find());
		return m.group(1);
	}

	/** Taps the page's row of the category. */
	private Intent open(String sub) throws Exception {
		// A tap reaches the app through shouldOverrideUrlLoading, with the link resolved against
		// the asset folder.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + href(sub));
		play();
		return started(ChooseListActivity.class);
	}

	private static ListView list(ChooseListActivity c) {
		ListView lv = (ListView) c.findViewById(R.id.listview);
		// More than one row is needed, because the list's last row is its footer.
		Wait.until(() -> lv.getCount() > 1);
		return lv;
	}

	private ProductEntity choose(String sub, int row) throws Exception {
		Intent in = open(sub);
		// The first choice in a category carries no selected product.
		assertNull(in.getStringExtra("proId_selected"));
		ChooseListActivity c = chooser(in);
		ListView lv = list(c);
		ProductEntity p = (ProductEntity) lv.getItemAtPosition(row);
		lv.performItemClick(null, row, row);
		// The chooser's result is handed back to the tabs as the system would, after which the app
		// sends the selection to the page.
		shadowOf(tabs).receiveResult(in, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		play();
		// The last URL loaded must be the selection call carrying this part's id, name and price.
		assertEquals("javascript:onAccessoriesSelected(" + sub + "," + p.getProId() + ",'" + p.getName() + "',"
				+ p.getPrice() + ")", shadowOf(web).getLastLoadedUrl());
		assertTotal();
		return p;
	}

	private void assertTotal() {
		assertEquals(View.VISIBLE, root.findViewById(R.id.total_price).getVisibility());
		assertEquals("\u00a5" + sum(), ((TextView) root.findViewById(R.id.price)).getText().toString());
	}

	private void click(int id) throws Exception {
		((Button) root.findViewById(id)).performClick();
		play();
	}

	@Test
	public void partsAreChosenRepricedByCityAndPublished() throws Exception {
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		root = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment2).getView();
		web = (WebView) root.findViewById(R.id.webView);
		js = (Frag2Make.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
		assertEquals("北京", ((Button) root.findViewById(R.id.left_btn)).getText().toString());
		// Every category in PRODUCT_ORDER must have a row link, checked by href's own assertion.
		for (String s : DataCapture.PRODUCT_ORDER)
			href(s);
		// The order used for the post string and for the city lookup below.
		String[] subs = { "28", "5", "3", "2" };
		Map<String, ProductEntity> chosen = new HashMap<>();
		chosen.put("28", choose("28", 1));
		chosen.put("3", choose("3", 2));
		chosen.put("2", choose("2", 0));
		// 发表 with 主板 missing names it and publishes nothing
		click(R.id.right_btn);
		assertEquals(tabs.getString(R.string.must_pro_toast, "主板"), ShadowToast.getTextOfLatestToast());
		// The refusal starts no PublishActivity.
		assertNull(shadowOf(tabs).getNextStartedActivityForResult());
		chosen.put("5", choose("5", 3));

		// the city chooser marks the current city and returns 上海
		click(R.id.left_btn);
		Intent ci = started(CityListActivity.class);
		CityListActivity cl = Robolectric.buildActivity(CityListActivity.class, ci).setup().get();
		ListView lv = (ListView) cl.findViewById(R.id.listview);
		int sh = -1;
		for (int i = 0; i < MyApplication.cityList.size(); i++) {
			if (MyApplication.cityList.get(i).get("name").equals("上海"))
				sh = i;
			// Only the current city's row, index 0, shows the selected mark.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE,
					lv.getAdapter().getView(i, null, lv).findViewById(R.id.selectedCity).getVisibility());
		}
		lv.performItemClick(null, sh, sh);
		// The city comes back with CITY_REQUEST_CODE as the result code, and with locationId 2 for
		// 上海.
		assertEquals(Frag2Make.CITY_REQUEST_CODE, shadowOf(cl).getResultCode());
		Intent r = shadowOf(cl).getResultIntent();
		assertEquals("上海", r.getStringExtra("name"));
		assertEquals("2", r.getStringExtra("locationId"));
		shadowOf(tabs).receiveResult(ci, Frag2Make.CITY_REQUEST_CODE, r);
		play();
		// The re-sent selections arrive later, so the test waits for four more URLs, one per
		// chosen part, and then plays them.
		Wait.until(() -> Page.sent.size() >= done + 4);
		play();
		assertEquals("上海", ((Button) root.findViewById(R.id.left_btn)).getText().toString());
		String ids = "";
		for (String s : subs)
			ids += "-" + chosen.get(s).getProId();
		// Product ids joined by dashes in subs order and asked for city 2, to compare with what
		// the page now holds.
		List<ProductEntity> sh2 = DataCapture.getCityProductList("2", ids.substring(1));
		assertEquals(4, sh2.size());
		for (ProductEntity p : sh2) {
			assertEquals(p.getProId(), page.get(p.getSubcateId())[0]);
			assertEquals(p.getPrice(), page.get(p.getSubcateId())[1]);
			// Each part now holds the city's product and price, and that price differs from the
			// one first chosen, so repricing really happened.
			assertNotEquals(chosen.get(p.getSubcateId()).getPrice(), p.getPrice());
		}
		assertTotal();
		// the chooser now gets the new city and the part already chosen
		Intent again = open("28");
		// The chooser now gets city 2 and the product already chosen for 28.
		assertEquals("2", again.getStringExtra("locationId"));
		assertEquals(chosen.get("28").getProId(), again.getStringExtra("proId_selected"));

		// Publishing collects the parts from the page through play() and starts PublishActivity
		// with the configuration.
		click(R.id.right_btn);
		ConfigEntity cfg = (ConfigEntity) started(PublishActivity.class).getSerializableExtra("config");
		String post = "";
		for (String s : subs)
			post += ";" + s + "," + page.get(s)[0] + ",1," + page.get(s)[1];
		assertEquals(post.substring(1), cfg.getPostStr());
		assertEquals("\u00a5" + sum(), cfg.getPrice());
	}

	private static String ids(ListView lv) {
		String s = "";
		// The last row is the footer and is left out; every id is followed by a comma.
		for (int i = 0; i < lv.getCount() - 1; i++)
			s += ((ProductEntity) lv.getItemAtPosition(i)).getProId() + ",";
		return s;
	}

	private static void scroll(ListView lv) {
		// Reports every row as visible from the top, so the end of the list is reached and the
		// chooser fetches its next page.
		shadowOf(lv).getOnScrollListener().onScroll(lv, 0, lv.getCount(), lv.getCount());
	}

	private static ChooseListActivity chooser(Intent in) {
		return Robolectric.buildActivity(ChooseListActivity.class, in).setup().get();
	}

	@Test
	public void chooserPagesSearchesSortsAndFilters() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ChooseListActivity.class)
				.putExtra("subcateId", "28").putExtra("locationId", "1");
		ChooseListActivity c = chooser(in);
		// The touch mode set in setUp holds here, so no row keeps a selection.
		assertTrue(c.findViewById(R.id.listview).isInTouchMode());
		View guide = c.findViewById(R.id.img_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		ListView lv = list(c);
		String page1 = "1001,1002,1003,1004,1005,1006,1007,1008,1009,1010,";
		assertEquals(page1, ids(lv));
		scroll(lv);
		// Twelve products plus the footer.
		Wait.until(() -> lv.getCount() == 13);
		assertEquals(page1 + "1011,1012,", ids(lv));
		View bar = shadowOf(lv).getFooterViews().get(0).findViewById(R.id.progressBar);
		// A further scroll finds no more products and hides the footer's progress bar.
		scroll(lv);
		Wait.until(() -> bar.getVisibility() == View.GONE);

		EditText text = (EditText) c.findViewById(R.id.text_search);
		text.setText("锐龙9 79");
		c.findViewById(R.id.btn_search).performClick();
		// The search keeps only the two products matching the text; clearing it restores the first
		// page and empties the box.
		assertEquals("1011,1012,", ids(list(c)));
		c.findViewById(R.id.btn_search_del).performClick();
		assertEquals(page1, ids(list(c)));
		assertEquals("", text.getText().toString());

		c.findViewById(R.id.btn_sort).performClick();
		assertEquals("1001,1007,1002,1009,1008,1003,1010,1004,1005,1011,", ids(list(c)));
		ShadowAlertDialog.reset();
		c.findViewById(R.id.btn_select).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[全部, Intel, AMD]", Arrays.toString(d.getItems()));
		// The filter's third choice keeps six products, drawn from both loaded pages.
		d.clickOnItem(2);
		assertEquals("1007,1009,1008,1010,1011,1012,", ids(list(c)));
		c.findViewById(R.id.btn_sort).performClick();
		assertEquals("1007,1008,1009,1010,1011,1012,", ids(list(c)));

		// a later visit: no guide, and the part already chosen is marked
		c = chooser(in.putExtra("proId_selected", "1003"));
		assertEquals(View.GONE, c.findViewById(R.id.img_guide).getVisibility());
		ListView l2 = list(c);
		// Only row 2, product 1003, shows the chosen mark.
		for (int i = 0; i < l2.getCount() - 1; i++)
			assertEquals(i == 2 ? View.VISIBLE : View.GONE,
					l2.getAdapter().getView(i, null, l2).findViewById(R.id.imageView).getVisibility());
		// the row's picture opens the part's details
		l2.getAdapter().getView(0, null, l2).findViewById(R.id.icon).performClick();
		Dialog dd = ShadowDialog.getLatestDialog();
		assertEquals("Intel 酷睿i3 12100F", ((TextView) dd.findViewById(R.id.name)).getText().toString());
		assertEquals("核心数:4核", ((TextView) dd.findViewById(R.id.baseParam0)).getText().toString());
		dd.findViewById(R.id.btn_close).performClick();
		assertFalse(dd.isShowing());
	}

	@Test
	public void pictureOnCardIsNotFetchedAgain() {
		// A directory unique to this run, so no file from an earlier run can answer.
		String dir = "zol/t" + System.nanoTime() + "/";
		Bitmap[] got = { null, null };
		AsyncImageLoader loader = new AsyncImageLoader(dir);
		// a second view asks for the picture while it is still on its way: both hear of it
		for (int i = 0; i < 2; i++) {
			int at = i;
			// loadBitmap returns null while the picture is on its way, and the second request must
			// still get its own callback.
			assertNull(loader.loadBitmap("1001.png", "http://lib3.diyapi.example/pic/1001.png",
					new AsyncImageLoader.ImageCallback() {
						public void imageLoadedSuccess(Bitmap b, String url) {
							got[at] = b;
						}

						public void imageLoadedFail(String url) {
							fail(url);
						}
					}));
		}
		Wait.until(() -> got[0] != null && got[1] != null);
		// The fetched picture is saved under the SD path in dir.
		assertTrue(new File(new FileUtils().getSDPATH() + dir + "1001.png").isFile());
		// a fresh loader (empty memory cache) whose URL can't be fetched: the file answers at once
		assertNotNull(new AsyncImageLoader(dir).loadBitmap("1001.png", "http://lib3.diyapi.example/pic/0.png", null));
	}
}

/*
 * Hosts the PC-build page, a local HTML asset in a WebView, and links it to native screens. Native
 * actions never read the page's selection directly: getSelectedFor records the purpose in
 * js_return_for and calls the page's getAccessoriesAndroid function, and the JavaScriptInterface
 * method returnTo, exposed to the page as Android, parses the JSON it is given and dispatches on
 * that stored code to refresh city prices, publish, or open the item chooser. Results from the
 * city, chooser and publish screens return through onActivityResult, which pushes chosen products
 * into the page and fills productCache, keyed by product id, for publishing.
 */
package com.obtavel.diy.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.model.ProductEntity;
import com.obtavel.diy.ui.hot.ConfigDetailActivity;
import com.obtavel.diy.ui.make.ChooseListActivity;
import com.obtavel.diy.ui.make.CityListActivity;
import com.obtavel.diy.ui.make.PublishActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Frag2Make extends Fragment implements View.OnClickListener {

	/* Fragment Result Code */
	public static final int CITY_REQUEST_CODE = 1;
	public static final int CHOOSE_ITEM_CODE = 2;
	public static final int PUBLISH_CONFIG_CODE = 3;

	/* String Return From Js with */
	public static final int JS_RETURN_UPDATE = 1;
	public static final int JS_RETURN_PUBLISH = 2;
	public static final int JS_RETURN_SELECT = 3;

	private LinearLayout rootView;
	private WebView webView;

	private Button left_btn;
	private TextView tv_price;
	private LinearLayout totalPrice;

	/**
	 * Entry page loaded at start and again after a successful publish to reset the build.
	 */
	String MAKE_URL = "file:///android_asset/make";
	private String select_subcateId;
	private String cityName;
	private String cityLocationId;

	/**
	 * Purpose of the pending selection request; -1 means none, and returnTo then does nothing
	 * beyond parsing.
	 */
	private int js_return_for = -1;

	/**
	 * Full product objects by product id, filled from chooser results and city price refreshes;
	 * publishConfig reads it back for every selected id.
	 */
	private HashMap<String, ProductEntity> productCache = new HashMap<String, ProductEntity>();

	Handler handler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The first entry of the shared city list is the default city; an empty list throws here.
		cityName = MyApplication.cityList.get(0).get("name");
		cityLocationId = MyApplication.cityList.get(0).get("locationId");
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		rootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.frag2_make, null);

		webView = (WebView) rootView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new MyWebViewClient());
		webView.loadUrl(MAKE_URL);
		webView.addJavascriptInterface(new JavaScriptInterface(), "Android");

		TextView title = (TextView) rootView.findViewById(R.id.title);
		left_btn = (Button) rootView.findViewById(R.id.left_btn);
		Button right_btn = (Button) rootView.findViewById(R.id.right_btn);
		title.setText("装机配置单");
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setBackgroundResource(R.drawable.btn_all);
		left_btn.setText(cityName);
		left_btn.setOnClickListener(this);
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("发表");
		right_btn.setOnClickListener(this);

		totalPrice = (LinearLayout) rootView.findViewById(R.id.total_price);
		tv_price = (TextView) rootView.findViewById(R.id.price);
	}

	public class JavaScriptInterface {
		/**
		 * Expects a JSON object keyed by subcategory id; which action runs depends on the code
		 * stored by the last getSelectedFor call.
		 */
		public void returnTo(String jsonStr) {
			HashMap<String, HashMap<String, String>> selectedItem = parseSelectedItem(jsonStr);
			switch (js_return_for) {
			case JS_RETURN_UPDATE:// 更新价格
				updateCityPrice(selectedItem);
				break;
			case JS_RETURN_PUBLISH:// 提交配置
				publishConfig(selectedItem);
				break;
			case JS_RETURN_SELECT:// 选择下一步
				selectItem(selectedItem);
				break;

			default:
				break;
			}
		}

		public void updateTotalPrice(final String price) {
			// Bridge methods are not called on the UI thread, so the view change is posted through
			// the handler.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The price must be an integer string; "0" or a negative hides the total bar,
					// and a non-integer throws NumberFormatException.
					if (Integer.parseInt(price) > 0) {
						totalPrice.setVisibility(View.VISIBLE);
						tv_price.setText("\u00a5" + price);
					} else {
						totalPrice.setVisibility(View.GONE);
					}
				}
				
			});
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 链接中 "|" 之后的部分为所点选的分类 id
			select_subcateId = url.substring(url.indexOf("|") + 1);
			getSelectedFor(JS_RETURN_SELECT);
			// True keeps the WebView from navigating; the click only starts the chooser flow.
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			Intent intent = new Intent(getActivity(), CityListActivity.class);
			intent.putExtra("name", cityName);
			intent.putExtra("locationId", cityLocationId);
			// The current city goes along so the list can show it; the reply comes back with
			// CITY_REQUEST_CODE as result code.
			startActivityForResult(intent, CITY_REQUEST_CODE);
			break;
		case R.id.right_btn:
			getSelectedFor(JS_RETURN_PUBLISH);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CITY_REQUEST_CODE && resultCode == CITY_REQUEST_CODE) {
			// Prices are refreshed only when the location id actually changed; choosing the same
			// city does nothing.
			if (!cityLocationId.equals(data.getStringExtra("locationId"))) {
				cityName = data.getStringExtra("name");
				cityLocationId = data.getStringExtra("locationId");
				left_btn.setText(cityName);
				getSelectedFor(JS_RETURN_UPDATE);
			}
		} else if (requestCode == CHOOSE_ITEM_CODE
				&& resultCode == CHOOSE_ITEM_CODE) {
			String subcateId = data.getStringExtra("subcateId");
			Bundle bundle = data.getExtras();
			ProductEntity product = ProductEntity.restore(bundle);
			String proId_selected = product.getProId();
			String name_selected = product.getName();
			String price_selected = product.getPrice();
			// Cached so publishConfig can later find the full product by this id.
			productCache.put(proId_selected, product);// 更新所选取的缓存
			onAccessoriesSelected(subcateId, proId_selected, name_selected,
					price_selected);
		} else if (requestCode == PUBLISH_CONFIG_CODE
				&& resultCode == PUBLISH_CONFIG_CODE) {
			// Reloading the asset clears the page's selection, and the total bar is hidden to
			// match.
			webView.loadUrl(MAKE_URL);
			totalPrice.setVisibility(View.GONE);
			MyApplication myApp = (MyApplication) getActivity()
					.getApplication();
			myApp.setMoveTab(true);
			// Asks the application to switch to tab 2 when control returns to the tab host; the
			// publish result's extras are forwarded unchanged to the detail screen.
			myApp.setMoveTabId(2);
			Intent intent = new Intent(getActivity(), ConfigDetailActivity.class);
			intent.putExtras(data.getExtras());
			startActivity(intent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void onAccessoriesSelected(String subcateId, String proId,
			String name, String price) {
		// 名称放在 JS 单引号字符串中，需转义
		String safeName = name == null ? null : name.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		webView.loadUrl("javascript:onAccessoriesSelected(" + toJsValue(subcateId) + ","
				+ toJsValue(proId) + ",'" + safeName + "'," + toJsValue(price) + ")");
	}

	/**
	 * 数字原样传入 JS，其余内容作为 JS 字符串传入
	 */
	private static String toJsValue(String value) {
		if (value == null) {
			return "null";
		}
		// Plain decimals such as "-3" or "12.5" pass through as JS numbers; "1e5" or "12." do not
		// match and get quoted as strings.
		if (value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}
		return JSONObject.quote(value);
	}

	/**
	 * 城市价格更新
	 * 
	 * @param selectedItem
	 */
	private void updateCityPrice(HashMap<String, HashMap<String, String>> selectedItem) {
		if (selectedItem.size() > 0) {
			// Product ids are joined with "-", e.g. two selections 101 and 202 give "101-202";
			// iteration order follows the HashMap. An empty selection sends no request.
			String productIds = "";
			final String proIdString;
			Iterator<Map.Entry<String, HashMap<String, String>>> iter = selectedItem.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, HashMap<String, String>> entry = iter.next();
				productIds += entry.getValue().get("proId");
				if (iter.hasNext()) {
					productIds += "-";
				}
			}
			proIdString = productIds;

			// The network call runs off the UI thread; its results are posted back through the
			// handler, each one cached and pushed into the page.
			new Thread() {
				public void run() {
					final ArrayList<ProductEntity> cityProductList = DataCapture
							.getCityProductList(cityLocationId,
									proIdString);
					if (cityProductList != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								for (int i = 0, len = cityProductList.size(); i < len; i++) {
									ProductEntity product = cityProductList.get(i);
									String subcateId = product.getSubcateId();
									String proId = product.getProId();
									String name = product.getName();
									String price = product.getPrice();
									productCache.put(proId, product);// 更新城市价格的缓存
									onAccessoriesSelected(subcateId, proId,
											name, price);
								}
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(), "网络故障，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * 攒机结束，发布
	 * 
	 * @param selectedItem
	 */
	private void publishConfig(HashMap<String, HashMap<String, String>> selectedItem) {
		// Stops at the first required subcategory missing from the selection and shows its
		// category name in the toast.
		for (int i = 0; i < DataCapture.MUST_PRODUCT.length; i++) {
			if (!selectedItem.containsKey(DataCapture.MUST_PRODUCT[i])) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.must_pro_toast,
								DataCapture.PRODUCT_CATE
										.get(DataCapture.MUST_PRODUCT[i])),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ArrayList<ProductEntity> productList = new ArrayList<ProductEntity>();
		ConfigEntity config = new ConfigEntity();
		int configPrice = 0;
		// PRODUCT_ORDER fixes the order of products in the published list, independent of the
		// JSON's key order.
		for(int i = 0; i < DataCapture.PRODUCT_ORDER.length; i++){
			String subcateId = DataCapture.PRODUCT_ORDER[i];
			if(selectedItem.containsKey(subcateId)){
				HashMap<String, String> item = selectedItem.get(subcateId);
				String proId = item.get("proId");
				// Relies on the cache already holding every selected proId; the cached object
				// itself is updated with the page's count and price.
				ProductEntity product = productCache.get(proId);
				product.setNum(item.get("count"));
				product.setPrice(item.get("price"));
				product.setSubcateId(subcateId);
				product.setSubcateName(DataCapture.PRODUCT_CATE.get(subcateId));
				productList.add(product);
				// The total adds each item's price string as an int, e.g. 500 and 300 give "¥800";
				// a non-integer price throws NumberFormatException.
				configPrice += Integer.parseInt(item.get("price"));
			}
		}
		config.setPrice("\u00a5"+configPrice);
		config.setProductList(productList);
		Intent intent = new Intent(getActivity(), PublishActivity.class);
		intent.putExtra("config", config);
		startActivityForResult(intent, PUBLISH_CONFIG_CODE);
	}

	/**
	 * 选取一个组件
	 * 
	 * @param selectedItem
	 */
	private void selectItem(HashMap<String, HashMap<String, String>> selectedItem) {
		// Set by the URL click just before this request, so it names the subcategory the user
		// tapped.
		String subcateId = select_subcateId;
		
		Intent intent = new Intent(getActivity(), ChooseListActivity.class);
		intent.putExtra("subcateId", subcateId);
		intent.putExtra("locationId", cityLocationId);
		HashMap<String, String> item = selectedItem.get(subcateId);
		// Passes the product already chosen for this subcategory, if any, so the chooser can mark
		// it.
		if(item != null){
			intent.putExtra("proId_selected", item.get("proId"));
		}

		startActivityForResult(intent, CHOOSE_ITEM_CODE);
	}

	/**
	 * 获取所选的部件信息
	 */
	private void getSelectedFor(int code) {
		js_return_for = code;
		// Only triggers the page function; the selection arrives later and asynchronously through
		// returnTo.
		webView.loadUrl("javascript:getAccessoriesAndroid()");
	}

	/**
	 * 解析数据
	 */
	private HashMap<String, HashMap<String, String>> parseSelectedItem(
			String jsonStr) {
		HashMap<String, HashMap<String, String>> selectedItem = new HashMap<String, HashMap<String, String>>();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// names() is null for an empty object, which leaves the map empty.
			JSONArray subcateIds = jsonObject.names();
			if (subcateIds != null) {
				int len = subcateIds.length();
				for (int i = 0; i < len; i++) {
					String subcateId = subcateIds.getString(i);
					JSONObject info = jsonObject.getJSONObject(subcateId);
					HashMap<String, String> item = new HashMap<String, String>();
					// The page's id field is stored under proId, the key the rest of this class
					// reads.
					item.put("proId", info.getString("id"));
					item.put("count", info.getString("count"));
					item.put("price", info.getString("price"));
					selectedItem.put(subcateId, item);
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the entries parsed so far are still returned, so callers may get a
			// partial or empty map.
			e.printStackTrace();
		}
		return selectedItem;
	}
}

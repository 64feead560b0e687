/*
 * Fetches PC-build configuration data from a remote HTTP JSON service and turns it into maps,
 * lists and ConfigEntity or ProductEntity objects. Every GET goes through doGet, which returns the
 * body only on status 200 and null otherwise. Each parser also returns null on a JSONException, so
 * callers must treat null as "no data" whichever way it failed. getHotConfig produces the four
 * section keys that getHotConfigList takes as its type, and the cateId values it emits are the ids
 * passed back with them. Login, publish and feedback build their own POST requests, and all state
 * is the static URL templates and lookup tables.
 */
package com.obtavel.diy.api;

import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.model.ProductEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCapture {
	private static final String HOT_CONFIG_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_CateManu&noParam=1";
	/**
	 * Ends with "&" so getHotConfigList can append exactly one key=value pair chosen by section
	 * type.
	 */
	private static final String HOT_CONFIG_LIST_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_CateList&noParam=1&";
	private static final String CONFIG_DETAIL_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_Detail&noParam=1&mainId=%s";
	/**
	 * Ends with "userId=" so the id is appended directly; getMyConfigList adds "&page=" and
	 * delMyConfig adds "&deleMainId=" to the same base.
	 */
	private static final String MY_CONFIG_LIST_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_MyList&noParam=1&userId=";
	private static final String LOGIN_URL = "https://lib.diyapi.example/json/login.php";
	private static final String CITY_PRICE_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_CityPrice&noParam=1&locationId=%s&proIdStr=%s";
	private static final String CITY_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_CityList&noParam=1";
	/**
	 * The six placeholders are filled in order: page (%d), locationId, subcateId, queryType,
	 * keyword, and a final fragment that is inserted verbatim as extra query parameters.
	 */
	public static final String PRO_LIST_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_ProList&priceId=noPrice&isiphone=1&retina=1&vs=V1.0&page=%d&locationId=%s&subcateId=%s&queryType=%s&keyword=%s&%s";
	public static final String FILTER_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_ChooseItem&subcateId=";
	public static final String MAKE_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_Index&noParam=1";
	private static final String PUBLISH_URL = "http://lib3.diyapi.example/index.php?c=IphoneDiy_SaveDiy&noParam=1&isiphone=1&retina=2&vs=1.0&userId=";
	public static final String RECOMMEND_URL = "http://lib.diyapi.example/ipj/xg_about1.php?sys=android_diy";
	private static final String FEEDBACK_URL = "http://lib.diyapi.example/json/feedback_log.php";
	private static final String COUNT_INSTALL_NUM = "http://lib.diyapi.example/install_stat.php?vs=%s&UserIMEI=%s&id=%d&type=28";

	/**
	 * Keys are the same four section names that getHotConfig uses as map keys and getHotConfigList
	 * switches on; values are display labels.
	 */
	public static final HashMap<String, String> PROJECTION = new HashMap<String, String>();
	static {
		PROJECTION.put("planArr", "电脑配件方案排行");
		PROJECTION.put("priceArr", "价格方案排行");
		PROJECTION.put("diyCate", "配置类型排行");
		PROJECTION.put("hotList", "热门配置排行");
	}
	/**
	 * Maps category id strings to display labels; PRODUCT_ORDER holds the same ids in display
	 * order.
	 */
	public static final HashMap<String, String> PRODUCT_CATE = new HashMap<String, String>();
	static {
		PRODUCT_CATE.put("28", "CPU");
		PRODUCT_CATE.put("5", "主板");
		PRODUCT_CATE.put("3", "内存");
		PRODUCT_CATE.put("2", "硬盘");
		PRODUCT_CATE.put("626", "固态硬盘");
		PRODUCT_CATE.put("6", "显卡");
		PRODUCT_CATE.put("10", "机箱");
		PRODUCT_CATE.put("35", "电源");
		PRODUCT_CATE.put("67", "散热器");
		PRODUCT_CATE.put("84", "显示器");
		PRODUCT_CATE.put("32", "鼠标");
		PRODUCT_CATE.put("33", "键盘");
		PRODUCT_CATE.put("100", "键鼠套装");
		PRODUCT_CATE.put("34", "音箱");
		PRODUCT_CATE.put("96", "光驱");
		PRODUCT_CATE.put("7", "声卡");
		PRODUCT_CATE.put("42", "网卡");
		PRODUCT_CATE.put("121", "操作系统");
		PRODUCT_CATE.put("172", "办公软件");
	}
	public static final String[] PRODUCT_ORDER = { "28", "5", "3", "2", "626",
			"6", "10", "35", "67", "84", "32", "33", "100", "34", "96", "7",
			"42", "121", "172" };
	/**
	 * A subset of the first four ids of PRODUCT_ORDER.
	 */
	public static final String[] MUST_PRODUCT = { "28", "5", "3", "2" };

	public static String countInstallNum(String versions, String imei,
			int id) {
		// The id is formatted with %d, so it must be an int; the result is doGet's raw body or
		// null.
		String path = String.format(COUNT_INSTALL_NUM, versions, imei,
				id);
		return doGet(path);
	}

	/**
	 * A LinkedHashMap keeps the sections in insertion order planArr, priceArr, diyCate, hotList,
	 * and each entry map holds cateId (the probed index as text) and cateName.
	 */
	public static LinkedHashMap<String, ArrayList<HashMap<String, String>>> getHotConfig() {
		String jsonStr = DataCapture.doGet(HOT_CONFIG_URL);
		if (jsonStr != null) {
			LinkedHashMap<String, ArrayList<HashMap<String, String>>> content = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
			ArrayList<HashMap<String, String>> planArr, priceArr, diyCate, hotList;
			planArr = new ArrayList<HashMap<String, String>>();
			priceArr = new ArrayList<HashMap<String, String>>();
			diyCate = new ArrayList<HashMap<String, String>>();
			hotList = new ArrayList<HashMap<String, String>>();
			try {
				JSONObject jo = new JSONObject(jsonStr);
				// A missing section object throws to the outer catch, so the whole method returns
				// null even if earlier sections already parsed.
				JSONObject jb = jo.getJSONObject("planArr");
				content.put("planArr", planArr);
				// Probes keys "0" to "9"; a missing key throws inside the inner try and only that
				// index is skipped, so keys "0","1","3" yield cateIds 0, 1, 3 with a gap, and keys
				// above 9 are never read.
				for (int i = 0; i < 10; i++) {
					try {
						HashMap<String, String> wm = new HashMap<String, String>();
						String title = jb.getString(i + "");
						wm.put("cateId", i + "");
						wm.put("cateName", title);
						planArr.add(wm);
					} catch (Exception e) {
					}
				}
				jb = jo.getJSONObject("priceArr");
				content.put("priceArr", priceArr);
				for (int i = 0; i < 10; i++) {
					try {
						HashMap<String, String> wm = new HashMap<String, String>();
						// Unlike the other sections, priceArr entries are objects, and only their
						// "name" field is kept.
						JSONObject price = jb.getJSONObject(i + "");
						wm.put("cateId", i + "");
						wm.put("cateName", price.getString("name"));
						priceArr.add(wm);
					} catch (Exception e) {
					}
				}
				jb = jo.getJSONObject("diyCate");
				content.put("diyCate", diyCate);
				// This section probes 22 keys, "0" to "21", instead of 10.
				for (int i = 0; i < 22; i++) {
					try {
						HashMap<String, String> wm = new HashMap<String, String>();
						String title = jb.getString(i + "");
						wm.put("cateId", i + "");
						wm.put("cateName", title);
						diyCate.add(wm);
					} catch (Exception e) {
					}
				}
				jb = jo.getJSONObject("hotList");
				content.put("hotList", hotList);
				for (int i = 0; i < 10; i++) {
					try {
						HashMap<String, String> wm = new HashMap<String, String>();
						String title = jb.getString(i + "");
						wm.put("cateId", i + "");
						wm.put("cateName", title);
						hotList.add(wm);
					} catch (Exception e) {
					}
				}
				return content;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static ArrayList<ConfigEntity> getHotConfigList(String type,
			String id) {
		String path = null;
		// The type picks the query parameter name; any other type leaves path null, so no request
		// is made and null is returned.
		if (type.equals("planArr")) {
			path = HOT_CONFIG_LIST_URL + "planId" + "=" + id;
		} else if (type.equals("priceArr")) {
			path = HOT_CONFIG_LIST_URL + "priceId" + "=" + id;
		} else if (type.equals("diyCate")) {
			path = HOT_CONFIG_LIST_URL + "cateId" + "=" + id;
		} else if (type.equals("hotList")) {
			path = HOT_CONFIG_LIST_URL + "hotType" + "=" + id;
		}
		if (path != null) {
			String jsonStr = DataCapture.doGet(path);
			if (jsonStr != null) {
				ArrayList<ConfigEntity> configList = new ArrayList<ConfigEntity>();
				try {
					JSONArray configArr = new JSONArray(jsonStr);
					int nums = configArr.length();
					// A single item missing id, title, time or price throws to the catch, turning
					// the whole result into null rather than a shorter list.
					for (int i = 0; i < nums; i++) {
						JSONObject item = configArr.getJSONObject(i);
						ConfigEntity config = new ConfigEntity();
						config.setId(item.getString("id"));
						config.setTitle(item.getString("title"));
						// Keeps only the text before the first space, so a value like "A B"
						// becomes "A".
						config.setTime(item.getString("time").split(" ")[0]);
						config.setPrice("¥" + item.getString("price"));
						configList.add(config);
					}
					return configList;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The id comes from the argument rather than the response; the header fields come from "main"
	 * and the product rows from the "newDetail" array.
	 */
	public static ConfigEntity getConfigDetail(String id) {
		String path = String.format(CONFIG_DETAIL_URL, id);
		String jsonStr = DataCapture.doGet(path);
		if (jsonStr != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject main = jsonObject.getJSONObject("main");
				JSONArray newDetail = jsonObject.getJSONArray("newDetail");
				ConfigEntity config = new ConfigEntity();
				config.setId(id);
				config.setTime(main.getString("time"));
				config.setTitle(main.getString("title"));
				config.setPrice("¥" + main.getString("price"));
				config.setCateName(main.getString("cateName"));
				config.setUserId(main.getString("userId"));
				config.setDiyNum(main.getString("diyNum"));
				ArrayList<ProductEntity> productList = new ArrayList<ProductEntity>();
				for (int i = 0, len = newDetail.length(); i < len; i++) {
					JSONObject detail = newDetail.getJSONObject(i);
					ProductEntity product = new ProductEntity();
					product.setSubcateName(detail.getString("subcateName"));
					product.setName(detail.getString("simpleProName"));
					// The count is shown with an "x" prefix, for example "2" becomes "x2".
					product.setNum("x" + detail.getString("diyNum"));
					String priceStr = detail.getString("diyPrice");
					// Cuts the price at the first dot without rounding: "1299.50" gives "¥1299"
					// and "800" gives "¥800".
					int dot = priceStr.indexOf(".");
					product.setPrice("¥"
							+ (dot < 0 ? priceStr : priceStr.substring(0, dot)));
					productList.add(product);
				}
				config.setProductList(productList);
				return config;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each item holds name and locationId; locationId is the value that getCityProductList and the
	 * paged getProductList take.
	 */
	public static ArrayList<HashMap<String, String>> getCityList() {
		String jsonStr = doGet(CITY_URL);
		if (jsonStr != null) {
			try {
				ArrayList<HashMap<String, String>> cityList = new ArrayList<HashMap<String, String>>();
				JSONArray ja = new JSONArray(jsonStr);
				for (int i = 0, len = ja.length(); i < len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("name", jo.getString("name"));
					item.put("locationId", jo.getString("locationId"));
					cityList.add(item);
				}
				return cityList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static ArrayList<ProductEntity> getCityProductList(String locationId,
			String proIdStr) {
		// proIdStr goes into the URL as passed; the response has the same shape as a product list,
		// so it shares getProductList(String).
		String path = String.format(CITY_PRICE_URL, locationId, proIdStr);
		return getProductList(path);
	}

	public static ArrayList<ProductEntity> getProductList(int page,
			String locationId, String subcateId, String queryType,
			String keyword, String chooseStr) {
		try {
			// Slashes become spaces before encoding, so "a/b" is sent as "a+b" because URLEncoder
			// encodes a space as "+".
			keyword = keyword.replaceAll("/", " ");
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only keyword is encoded here; chooseStr and the other strings are inserted as given.
		String path = String.format(PRO_LIST_URL, page, locationId, subcateId,
				queryType, keyword, chooseStr);
		return getProductList(path);
	}

	public static ArrayList<ConfigEntity> getMyConfigList(String userId, int page) {
		// Parsing matches getHotConfigList: time is cut at the first space, the price gets a "¥"
		// prefix, and one bad item makes the result null.
		String path = MY_CONFIG_LIST_URL + userId + "&page=" + page;
		String jsonStr = DataCapture.doGet(path);
		if (jsonStr != null) {
			ArrayList<ConfigEntity> configList = new ArrayList<ConfigEntity>();
			try {
				JSONArray configArr = new JSONArray(jsonStr);
				int nums = configArr.length();
				for (int i = 0; i < nums; i++) {
					JSONObject item = configArr.getJSONObject(i);
					ConfigEntity config = new ConfigEntity();
					config.setId(item.getString("id"));
					config.setTitle(item.getString("title"));
					config.setTime(item.getString("time").split(" ")[0]);
					config.setPrice("¥" + item.getString("price"));
					configList.add(config);
				}
				return configList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void delMyConfig(String userId, String deleMainId) {
		// Deletion is a GET on the list URL with deleMainId added; the response and any failure
		// are ignored.
		String path = MY_CONFIG_LIST_URL + userId + "&deleMainId=" + deleMainId;
		DataCapture.doGet(path);
	}

	public static ArrayList<ProductEntity> getProductList(String path) {
		String jsonStr = doGet(path);
		if (jsonStr != null) {
			try {
				JSONArray ja = new JSONArray(jsonStr);
				ArrayList<ProductEntity> productList = new ArrayList<ProductEntity>();
				for (int i = 0, len = ja.length(); i < len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					ProductEntity product = new ProductEntity();
					// subcateId is optional and is skipped when absent; every other field is
					// required.
					try {
						product.setSubcateId(jo.getString("subcateId"));
					} catch (JSONException e) {
					}
					product.setProId(jo.getString("proId"));
					product.setManuId(jo.getString("manuId"));
					product.setPicSrc(jo.getString("picSrc"));
					product.setName(jo.getString("name"));
					product.setPrice(jo.getString("price"));
					JSONObject ps = jo.getJSONObject("priceShow");
					// The displayed price is the "mark" text from priceShow followed by the raw
					// price string.
					product.setPriceShow(ps.getString("mark")
							+ jo.getString("price"));
					// baseParam maps each parameter name to an object whose key "1" holds the
					// value, giving entries such as "name:value" in the order names() returns
					// them.
					JSONObject bp = jo.getJSONObject("baseParam");
					JSONArray bpa = bp.names();
					ArrayList<String> paramList = new ArrayList<String>();
					for (int j = 0, l = bpa.length(); j < l; j++) {
						String pp = bpa.getString(j);
						JSONObject pa = bp.getJSONObject(pp);
						paramList.add(pp + ":" + pa.getString("1"));
					}
					product.setParamList(paramList);
					productList.add(product);
				}
				return productList;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String doGet(String path) {
		// A new client is made for each call and shut down in finally, so connections are released
		// on success, on a non-200 status and on an exception.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(path);
			HttpResponse httpResp = httpClient.execute(httpGet);
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				// No charset is passed, so EntityUtils falls back to the response's declared
				// charset or its default.
				return EntityUtils.toString(httpResp.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Sends the credentials and a fixed version as a UTF-8 JSON body and returns the UTF-8 body on
	 * status 200; every exception is swallowed without logging, so the caller sees only null.
	 */
	public static String zolLogin(String userName, String userPass) {
		try {
			JSONObject user = new JSONObject();
			user.put("userName", userName);
			user.put("userPass", userPass);
			user.put("version", "1.0");
			StringEntity pairs = new StringEntity(user.toString(), "UTF-8");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(LOGIN_URL);
			httpPost.setEntity(pairs);
			HttpResponse httpResp = httpClient.execute(httpPost);
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResp.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static String publishConfig(String userId, String cateId,
			String comments, String detail, String postStr) {
		try {
			// comments and detail are URL-encoded into the query, while userId and cateId are
			// appended as given.
			String path = PUBLISH_URL + userId + "&cateId=" + cateId
					+ "&comments=" + URLEncoder.encode(comments, "UTF-8")
					+ "&detail="
					+ URLEncoder.encode(detail, "UTF-8");
			// postStr becomes the POST body using StringEntity's default charset, unlike the UTF-8
			// bodies in the login and feedback calls.
			StringEntity pairs = new StringEntity(postStr);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(path);
			httpPost.setEntity(pairs);
			HttpResponse httpResp = httpClient.execute(httpPost);
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				String jsonStr = EntityUtils.toString(httpResp.getEntity());
				// wrap the raw response so it can be read back as a string value
				JSONObject jo = new JSONObject("{result:" + jsonStr + "}");
				return jo.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String feedBack(String imei, String mail, String content,
			String versions) {
		// phone_num is always sent empty and type is fixed; each user-supplied value passes
		// through escapeXml before it is put between the tags.
		String xmlStr = "<feedback><phone_num></phone_num><imei>" + escapeXml(imei)
				+ "</imei><mail>" + escapeXml(mail)
				+ "</mail><type>28</type><versions>" + escapeXml(versions)
				+ "</versions><content>" + escapeXml(content) + "</content></feedback>";
		try {
			StringEntity pairs = new StringEntity(xmlStr, "UTF-8");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(FEEDBACK_URL);
			httpPost.setEntity(pairs);
			HttpResponse httpResp = httpClient.execute(httpPost);
			if (httpResp.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResp.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// escapes XML markup characters in user text; null stays as the text "null"
	private static String escapeXml(String text) {
		if (text == null) {
			return "null";
		}
		// "&" must be replaced first; otherwise the "&" in "&lt;" would be escaped again, turning
		// "<" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Returns a three-element array in the order vision, url, updateinfo; a missing key or
	 * non-JSON body yields null.
	 */
	public static String[] getVersionCode() {
		String path = "http://lib.diyapi.example/json/android_diy_update.php";
		String jsonStr = DataCapture.doGet(path);
		if (jsonStr != null) {
			String vision, url, updateinfo;
			try {
				JSONObject jo = new JSONObject(jsonStr);
				vision = jo.getString("vision");
				url = jo.getString("url");
				updateinfo = jo.getString("updateinfo");
				return new String[] { vision, url, updateinfo };
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

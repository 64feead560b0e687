/*
 * Shows a paged, searchable, sortable and filterable list of parts and returns the one the user
 * taps. Each page is fetched on a worker thread by DataCapture.getProductList with the current
 * query. The answer comes back through handler tagged with listVersion. reload bumps that version
 * and clears the list, so a page still in flight for an old search, sort or filter is thrown away.
 * Scrolling to the footer asks for the next page while hasMore holds and nothing is loading.
 * Pictures come from AsyncImageLoader and are matched to rows and the detail dialog by the URL
 * stored as each ImageView's tag.
 */
package com.obtavel.diy.ui.make;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.model.ProductEntity;
import com.obtavel.diy.ui.FirstActivity;
import com.obtavel.diy.ui.fragment.Frag2Make;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import qoo.qiyigoo.tools.image.AsyncImageLoader;

/**
 * 选择配件: the parts of the "subcateId" extra at the prices of the "locationId" extra, a page at
 * a time. A tap returns the part's saveBundle() and "subcateId" with result code
 * Frag2Make.CHOOSE_ITEM_CODE.
 */
public class ChooseListActivity extends MyActivity implements View.OnClickListener {

	/**
	 * proId_selected is the part to mark as already chosen; if that extra is absent it is null and
	 * no row is marked.
	 */
	private String subcateId, locationId, proId_selected;
	private String queryType = "0";// "0" 默认排序, "1" 价格从低到高
	private String keyword = "";
	private String chooseStr = "";

	private int page = 1;// the next page to load
	/**
	 * Set by loadList and cleared only by an answer of the current version, so scrolling cannot
	 * start a second request while one is pending.
	 */
	private boolean isLoading = false;
	/**
	 * Cleared by an empty page and set again by reload.
	 */
	private boolean hasMore = true;
	// Raised on every reload, so an answer for a list since replaced is dropped.
	private int listVersion = 0;

	private ArrayList<ProductEntity> productList = new ArrayList<ProductEntity>();
	private ListView listView;
	private ProductListAdapter adapter;
	private View progressBar;
	private EditText text_search;
	private Button btn_sort;
	private View detailView;// the open detail dialog's view
	private AsyncImageLoader imageLoader;

	/**
	 * Created in a field initializer on the main thread, so its messages and posted runnables run
	 * there, and productList and the adapter are only touched on that thread.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// arg1 carries the version the request started with. A stale answer is dropped without
			// clearing isLoading, because the loadList started by reload has already set it.
			if (msg.arg1 != listVersion) {
				return;
			}
			isLoading = false;
			ArrayList<ProductEntity> list = (ArrayList<ProductEntity>) msg.obj;
			// A null list means the request failed; isLoading is cleared and page is kept, so the
			// next scroll to the footer asks for the same page again.
			if (list == null) {
				Toast.makeText(ChooseListActivity.this, "网络故障，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else if (list.size() == 0) {
				// An empty page ends the paging.
				hasMore = false;
				progressBar.setVisibility(View.GONE);
			} else {
				// page advances only after a non-empty answer, so a failed page is requested again
				// rather than skipped.
				productList.addAll(list);
				page++;
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Sets the picture on the row (or the detail dialog) whose ImageView still carries its URL.
	 */
	private AsyncImageLoader.ImageCallback imageCallback = new AsyncImageLoader.ImageCallback() {

		@Override
		public void imageLoadedSuccess(Bitmap bitmap, String imageUrl) {
			// findViewWithTag finds the row only while it is still bound to this URL; a row
			// recycled for another part carries a different tag and is left alone.
			View icon = listView.findViewWithTag(imageUrl);
			if (icon != null) {
				((ImageView) icon).setImageBitmap(bitmap);
			}
			// The detail dialog's picture carries the same tag, so one download can serve both a
			// row and the dialog.
			if (detailView != null) {
				icon = detailView.findViewWithTag(imageUrl);
				if (icon != null) {
					((ImageView) icon).setImageBitmap(bitmap);
				}
			}
		}

		// On failure the view keeps the item_default_img that showImage set.
		@Override
		public void imageLoadedFail(String imageUrl) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_list_view);
		// The extras are read before initViews and loadList, which use them; subcateId and
		// locationId go into every request.
		subcateId = getIntent().getStringExtra("subcateId");
		locationId = getIntent().getStringExtra("locationId");
		proId_selected = getIntent().getStringExtra("proId_selected");
		imageLoader = new AsyncImageLoader("zol/diy/img/");
		initViews();
		loadList();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.choose_title_str));
		Button left_btn = (Button) findViewById(R.id.left_btn);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		left_btn.setOnClickListener(this);

		text_search = (EditText) findViewById(R.id.text_search);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_search_del).setOnClickListener(this);
		findViewById(R.id.btn_select).setOnClickListener(this);
		btn_sort = (Button) findViewById(R.id.btn_sort);
		btn_sort.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listview);
		// The footer holds the progress bar; it stays in the list as the last item and is hidden
		// once no pages are left.
		View footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		progressBar = footer.findViewById(R.id.progressBar);
		// The footer is added before the adapter, as this Android version requires.
		listView.addFooterView(footer);
		adapter = new ProductListAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer is the last item: once it shows, the next page loads.
				if (hasMore && !isLoading
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadList();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer's position lies past the parts.
				if (position >= productList.size()) {
					return;
				}
				ProductEntity product = productList.get(position);
				Intent data = new Intent();
				data.putExtras(product.saveBundle());
				data.putExtra("subcateId", subcateId);
				setResult(Frag2Make.CHOOSE_ITEM_CODE, data);
				finish();
			}
		});

		// The flag is written when the guide shows, so it shows on the first visit only.
		SharedPreferences spf = getSharedPreferences("Settings", MODE_PRIVATE);
		if (spf.getBoolean(FirstActivity.TAG_CHOOSE_VIEW, true)) {
			spf.edit().putBoolean(FirstActivity.TAG_CHOOSE_VIEW, false).commit();
			ImageView img_guide = (ImageView) findViewById(R.id.img_guide);
			img_guide.setOnClickListener(this);
			img_guide.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.img_guide:
			v.setVisibility(View.GONE);
			break;
		case R.id.btn_search:
			// A new keyword, a cleared keyword, a sort change and a filter choice all go through
			// reload, so paging restarts at page 1.
			keyword = text_search.getText().toString();
			reload();
			break;
		case R.id.btn_search_del:
			text_search.setText("");
			keyword = "";
			reload();
			break;
		case R.id.btn_sort:
			// The sort toggles between the two queryType values, and the button's background
			// follows it.
			if (queryType.equals("0")) {
				queryType = "1";
				btn_sort.setBackgroundResource(R.drawable.icon_sort_focus);
			} else {
				queryType = "0";
				btn_sort.setBackgroundResource(R.drawable.icon_sort_normal);
			}
			reload();
			break;
		case R.id.btn_select:
			// The filter options are fetched first; the list reloads only once one of them is
			// chosen.
			loadFilter();
			break;
		default:
			break;
		}
	}

	/**
	 * Empties the list and loads it again from page 1.
	 */
	private void reload() {
		// The version is bumped before clearing, so handler drops any answer still on its way for
		// the old list.
		listVersion++;
		page = 1;
		hasMore = true;
		productList.clear();
		// The adapter is told at once, so the emptied list is drawn before the first page arrives.
		adapter.notifyDataSetChanged();
		// Shows the footer's progress again, since an empty page may have hidden it.
		progressBar.setVisibility(View.VISIBLE);
		loadList();
	}

	private void loadList() {
		isLoading = true;
		// The page, version and query are copied into finals on the main thread. The worker then
		// uses this request's values even if the fields change before it runs.
		final int loadPage = page;
		final int version = listVersion;
		final String type = queryType, word = keyword, choose = chooseStr;
		new Thread() {
			public void run() {
				ArrayList<ProductEntity> list = DataCapture.getProductList(loadPage,
						locationId, subcateId, type, word, choose);
				// arg1 carries the version; obj is the list, which is null on failure.
				handler.obtainMessage(0, version, 0, list).sendToTarget();
			}
		}.start();
	}

	/**
	 * 筛选: the options are a JSON array of {"name", "value"}; the chosen value becomes chooseStr.
	 */
	private void loadFilter() {
		new Thread() {
			public void run() {
				// The filter URL is FILTER_URL followed by the category id.
				String jsonStr = DataCapture.doGet(DataCapture.FILTER_URL + subcateId);
				String[] names = null, values = null;
				if (jsonStr != null) {
					try {
						JSONArray ja = new JSONArray(jsonStr);
						names = new String[ja.length()];
						values = new String[ja.length()];
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							names[i] = jo.getString("name");
							values[i] = jo.getString("value");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A parse error clears names, which the main thread then reports with the
						// network failure toast.
						names = null;
					}
				}
				final String[] optionNames = names, optionValues = values;
				// The dialog must be built on the main thread, so the parsed options are posted
				// through handler.
				handler.post(new Runnable() {
					public void run() {
						if (optionNames == null) {
							Toast.makeText(ChooseListActivity.this, "网络故障，请稍后再试",
									Toast.LENGTH_SHORT).show();
							return;
						}
						new AlertDialog.Builder(ChooseListActivity.this)
								.setTitle("筛选")
								.setItems(optionNames,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// which indexes optionValues, which was filled in
												// the same order as optionNames.
												chooseStr = optionValues[which];
												reload();
											}
										}).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the picture (item_default_img until it arrives); the ImageView carries the URL as its
	 * tag, as rows are recycled.
	 */
	private void showImage(ImageView icon, String picSrc) {
		icon.setTag(picSrc);
		// The cache name is the last path segment: ".../a/b.jpg" gives "b.jpg", and a URL with no
		// "/" is used whole, since lastIndexOf returns -1.
		String imageName = picSrc.substring(picSrc.lastIndexOf("/") + 1);
		// A null result shows the placeholder, and imageCallback sets the picture later by its
		// tag.
		Bitmap bitmap = imageLoader.loadBitmap(imageName, picSrc, imageCallback);
		if (bitmap != null) {
			icon.setImageBitmap(bitmap);
		} else {
			icon.setImageResource(R.drawable.item_default_img);
		}
	}

	private void showDetail(ProductEntity product) {
		final Dialog dialog = new Dialog(this, R.style.style_dialog_no_title_bar);
		View view = LayoutInflater.from(this).inflate(R.layout.product_detail_view, null);
		// Kept so that imageCallback can find the dialog's picture by tag.
		detailView = view;
		showImage((ImageView) view.findViewById(R.id.icon), product.getPicSrc());
		((TextView) view.findViewById(R.id.name)).setText(product.getName());
		((TextView) view.findViewById(R.id.price)).setText(product.getPriceShow());
		// There are four fixed lines: parameters after the fourth are not shown, and missing ones
		// are left blank.
		int[] paramIds = { R.id.baseParam0, R.id.baseParam1, R.id.baseParam2,
				R.id.baseParam3 };
		ArrayList<String> paramList = product.getParamList();
		for (int i = 0; i < paramIds.length; i++) {
			((TextView) view.findViewById(paramIds[i])).setText(i < paramList.size()
					? paramList.get(i) : "");
		}
		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Rows map one to one onto productList; the ListView adds the footer itself, and it is not
	 * counted here.
	 */
	class ProductListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return productList.size();
		}

		@Override
		public Object getItem(int position) {
			return productList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(ChooseListActivity.this).inflate(
						R.layout.choose_list_item, null);
			final ProductEntity product = productList.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			// The icon opens the detail dialog, while a tap elsewhere on the row picks the part
			// through onItemClick.
			showImage(icon, product.getPicSrc());
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDetail(product);
				}
			});
			((TextView) convertView.findViewById(R.id.name)).setText(product.getName());
			((TextView) convertView.findViewById(R.id.price)).setText(product
					.getPriceShow());
			// Set on every bind, so a recycled row does not keep another part's mark.
			convertView.findViewById(R.id.imageView).setVisibility(
					product.getProId().equals(proId_selected) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

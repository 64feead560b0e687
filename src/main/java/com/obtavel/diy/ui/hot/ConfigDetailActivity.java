/*
 * Shows one saved build configuration: a list of its products, a collapsible header with title,
 * user and time/category lines, and the total price. The configuration is first restored from the
 * intent extras. A local one is drawn at once; otherwise a background thread replaces it with the
 * result of DataCapture.getConfigDetail and posts refreshViews back to the main thread.
 * refreshViews fills the list and header and installs a touch listener that expands or collapses
 * the header while the list is dragged. If config is null, it shows a toast and finishes the
 * activity instead.
 */
package com.obtavel.diy.ui.hot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.model.ProductEntity;

import java.util.ArrayList;

public class ConfigDetailActivity extends MyActivity implements
		View.OnClickListener {

	private TextView price, detail_title, detail_cate, detail_user;
	private LinearLayout detail, loadingView;
	private ImageView detail_triangle;
	private ListView listView;

	private ConfigEntity config = null;
	/**
	 * isLoading stops a second fetch from starting, and isListHead records whether the current
	 * touch began with the list scrolled fully to its top.
	 */
	private boolean isLoading = false, isListHead = false;
	/**
	 * Raw screen Y of the previous touch event, used to measure how far each move event dragged.
	 */
	private int lastY;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_detail_view);
		// initViews reads config.isLocal(), so the restore has to happen before it.
		config = ConfigEntity.restore(getIntent().getExtras());
		initViews();

		if (config.isLocal()) // 单机版
			refreshViews();
		else if (!isLoading) { // 网络版
			// Set before the thread starts and cleared only in the posted runnable, so the loading
			// view stays up for the whole fetch.
			isLoading = true;
			loadingView.setVisibility(View.VISIBLE);

			new Thread() {
				public void run() {
					// Overwrites the restored config from the worker thread; if this yields null,
					// refreshViews takes its error branch and closes the screen.
					config = DataCapture.getConfigDetail(config.getId());

					// View updates are posted because they cannot be made from the worker thread.
					handler.post(new Runnable() {
						public void run() {
							isLoading = false;
							refreshViews();
						}
					});
				}
			}.start();
		}
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("装机配置单");
		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		left_btn.setOnClickListener(this);
		if (!config.isLocal()) { // 网络版
			right_btn.setVisibility(View.VISIBLE);
			right_btn.setText("分享");
			right_btn.setOnClickListener(this);
		}

		detail = (LinearLayout) findViewById(R.id.detail);
		detail_title = (TextView) findViewById(R.id.detail_title);
		detail_user = (TextView) findViewById(R.id.detail_user);
		detail_cate = (TextView) findViewById(R.id.detail_cate);
		detail_triangle = (ImageView) findViewById(R.id.detail_triangle);
		detail_triangle.setOnClickListener(this);
		detail.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listview);
		// A blank 10x40 pixel header is added as the list's first child, which is the child whose
		// top the touch listener compares with the list padding.
		TextView tv = new TextView(this);
		tv.setLayoutParams(new AbsListView.LayoutParams(10, 40));
		listView.addHeaderView(tv);

		price = (TextView) findViewById(R.id.price);
		loadingView = (LinearLayout) findViewById(R.id.loadingView);
	}

	private void refreshViews() {
		if (config != null) {
			ArrayList<ProductEntity> productList = config.getProductList();

			listView.setAdapter(new ConfigDetailAdapter(this, productList));

			detail_title.setText(config.getTitle());
			// Titles under 15 characters are centred; longer ones keep the layout's own gravity.
			if (config.getTitle().length() < 15)
				detail_title.setGravity(Gravity.CENTER);
			// 本地版和网络版 显示详细内容不同
			if (!config.isLocal()) {
				detail_user.setText(getResources().getString(
						R.string.user_info_str, config.getUserId(),
						config.getDiyNum()));
			} else
				detail_user.setVisibility(View.GONE);

			detail_cate.setText(getResources().getString(
					R.string.cate_info_str, config.getTime(),
					config.getCateName()));
			detail.setVisibility(View.VISIBLE);

			price.setText(config.getPrice());

			// 注册touch事件， 根据滑动动作是上是下 来放大缩小详细。。。
			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Raw Y is measured on the screen, so it does not shift as the list scrolls
					// under the finger.
					int y = (int) event.getRawY();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (listView.getChildAt(0) != null) {
							int top = listView.getChildAt(0).getTop();
							int pad = listView.getListPaddingTop();
							// The list counts as at its head when the first child's top is within
							// 3 pixels of the top padding and item 0 is the first visible one;
							// with no child, the previous value is kept.
							if (Math.abs(top - pad) < 3
									&& listView.getFirstVisiblePosition() == 0)
								isListHead = true;
							else {
								isListHead = false;
							}
						}
						lastY = y;
						break;
					case MotionEvent.ACTION_MOVE:
						// m is the drag since the last event: a finger going from y=300 to 315
						// gives 15, which expands the header only if the touch began at the list
						// head; going to 285 gives -15, which collapses it from any scroll
						// position. Moves of 12 pixels or less change nothing.
						int m = y - lastY;
						if (m > 12 && isListHead) {
							if (!config.isLocal())
								detail_user.setVisibility(View.VISIBLE);
							detail_cate.setVisibility(View.VISIBLE);
						}
						if (m < -12) {
							detail_user.setVisibility(View.GONE);
							detail_cate.setVisibility(View.GONE);
						}
						lastY = y;
						break;
					}
					// Returning false leaves the event to the ListView, so normal scrolling still
					// works alongside the header toggling.
					return false;
				}
			});

			loadingView.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, "网络故障，请稍后再试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			// config is null while a network fetch is still running, so sharing does nothing until
			// it arrives.
			if (config != null) {
				Intent intent = new Intent(this, ConfigShareActivity.class);
				intent.putExtra("id", config.getId());
				intent.putExtra("userId", config.getUserId());
				intent.putExtra("title", config.getTitle());
				startActivity(intent);
			}
			break;

		case R.id.detail:
		case R.id.detail_triangle:
			// The category line's visibility stands for the state of the whole header, so a tap
			// flips both lines together.
			if (detail_cate.getVisibility() == View.GONE) {
				// 本地版和网络版 默认显示 分两种
				if (!config.isLocal())
					detail_user.setVisibility(View.VISIBLE);
				else
					detail_user.setVisibility(View.GONE);
				detail_cate.setVisibility(View.VISIBLE);
			} else {
				detail_user.setVisibility(View.GONE);
				detail_cate.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Reads the outer activity's config in getView, so it must only be attached after config is
	 * set.
	 */
	class ConfigDetailAdapter extends BaseAdapter {

		ArrayList<ProductEntity> mProductList;
		LayoutInflater inflater;

		public ConfigDetailAdapter(Context context,
				ArrayList<ProductEntity> productList) {
			mProductList = productList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mProductList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProductList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no ids of their own, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused and every field is rewritten below, so no stale text
			// survives.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.config_detail_list_item, null);
			// Local configurations show the product count with an "x" prefix, e.g. a count of 2
			// shows as "x2"; network ones show the count as given.
			ProductEntity product = mProductList.get(position);
			((TextView) convertView.findViewById(R.id.subcateName)).setText(product
					.getSubcateName());
			((TextView) convertView.findViewById(R.id.simpleProName)).setText(product
					.getName());
			// 本地版 与 网络创建统计类型不同
			if (config.isLocal())
				((TextView) convertView.findViewById(R.id.diyNum)).setText("x"
						+ product.getNum());
			else
				((TextView) convertView.findViewById(R.id.diyNum)).setText(product
						.getNum());

			((TextView) convertView.findViewById(R.id.diyPrice)).setText(product
					.getPrice());

			return convertView;
		}
	}
}

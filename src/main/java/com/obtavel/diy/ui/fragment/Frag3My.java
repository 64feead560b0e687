/*
 * Shows the user's saved configurations in two tabs that share one ListView: "published" ones
 * fetched page by page from the server for the logged-in user, and "local" ones read from a
 * database. The view tree is built once in onAttach and handed back by onCreateView, so initViews
 * must run before any other method touches a widget. Every onResume reloads both lists. The server
 * list is then filled by a chain of background fetches that post back through the handler, each
 * starting the next page until an empty page arrives. Edit mode is switched on both adapters
 * together, and the right button deletes the checked rows of the visible tab.
 */
package com.obtavel.diy.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.api.DatabaseCapture;
import com.obtavel.diy.model.ConfigEntity;
import com.obtavel.diy.ui.FirstActivity;
import com.obtavel.diy.ui.MainTabActivity;
import com.obtavel.diy.ui.hot.ConfigDetailActivity;

import java.util.ArrayList;

public class Frag3My extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Used here only to build the local tab title, so 3 saved configs read "本地保存(3/20)".
	 */
	public static final int MAX_LOCAL_COUNT = 20;
	/** 来自服务器的列表*/
	private static final int STATE_SERVER = 0;
	/** 来自本地的列表*/
	private static final int STATE_LOCAL = 1;
	
	private MyApplication myApp;
	private FrameLayout rootView;
	DatabaseCapture dbCapture;
	
	private TextView tv_title1,tv_title2;
	private LinearLayout titleCursor;
	private ImageView img_noData;
	private LinearLayout noDataView;
	private Button btn_make;
	private ListView listView;
	private Button left_btn,right_btn;
	
	private MyAdapter serAdapter, locAdapter;
	
	private String title1 = "已发布(%d)";
	private String title2 = "本地保存(%d/" + MAX_LOCAL_COUNT + ")";
	/**
	 * Width of one title tab, read when a tab switch happens; the cursor moves by this amount per
	 * state value.
	 */
	private int cursorWidth;
	/**
	 * X offset where the cursor was left by the last animation; it is the start of the next one
	 * because setFillAfter moves only the drawing, not the layout.
	 */
	private float cursorStart = 0;
	/**
	 * Chooses which list and adapter the shared widgets show; its value 0 or 1 also multiplies
	 * cursorWidth to place the cursor.
	 */
	private int view_state = STATE_SERVER;
	
	private ArrayList<ConfigEntity> 
	serConfigList = new ArrayList<ConfigEntity>(),
	locConfigList = new ArrayList<ConfigEntity>();
	
	/**
	 * Next server page to request; read by the worker thread and advanced only on the handler's
	 * thread after a page lands.
	 */
	private int page = 1;
	/** Counts the fresh loads begun; a page that comes back for an earlier one is dropped. */
	private int loadRound = 0;
	/**
	 * isLoading stops a second fetch from starting while one is out; isLoadComplete means paging
	 * has ended, and it also gates updating the published title.
	 */
	private boolean isLoading = false,isLoadComplete = false;
	/**
	 * Bound to the looper of the thread that creates the fragment; worker threads post through it
	 * so the lists and adapters are changed only there.
	 */
	Handler handler = new Handler();
	
	/**
	 * Views are built here rather than in onCreateView, so the same rootView is returned each time
	 * the view is asked for.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dbCapture = new DatabaseCapture(getActivity());
		initViews();
	};

	private void initViews() {
		myApp = (MyApplication) getActivity().getApplication();
		rootView = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.frag3_my, null);
		
		TextView title = (TextView) rootView.findViewById(R.id.title);
		left_btn = (Button) rootView.findViewById(R.id.left_btn);
		right_btn = (Button) rootView.findViewById(R.id.right_btn);
		
		title.setText("我的方案");
		left_btn.setBackgroundResource(R.drawable.btn_all);
		left_btn.setText("编辑");
		left_btn.setOnClickListener(this);
		
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("攒机");
		right_btn.setOnClickListener(this);
		
		tv_title1 = (TextView) rootView.findViewById(R.id.tv_title1);
		tv_title2 = (TextView) rootView.findViewById(R.id.tv_title2);
		titleCursor = (LinearLayout) rootView.findViewById(R.id.titleCursor);
		tv_title1.setText(String.format(title1, serConfigList.size()));
		tv_title2.setText(String.format(title2, locConfigList.size()));
		tv_title1.setOnClickListener(this);
		tv_title2.setOnClickListener(this);
		
		
		noDataView = (LinearLayout) rootView.findViewById(R.id.nodataView);
		img_noData = (ImageView) rootView.findViewById(R.id.img_noData);
		btn_make = (Button) rootView.findViewById(R.id.btn_make);
		btn_make.setOnClickListener(this);
		
		listView = (ListView) rootView.findViewById(R.id.listview);
		serAdapter = new MyAdapter(getActivity(), serConfigList);
		locAdapter = new MyAdapter(getActivity(), locConfigList);
		// Starts on the server adapter to match the initial view_state.
		listView.setAdapter(serAdapter);
		listView.setOnItemClickListener(this);
		
		TextView tv = new TextView(getActivity());
		// An empty footer passed as not selectable, so it adds space after the last row without
		// acting as a row.
		listView.addFooterView(tv, null, false);
		
		SharedPreferences spf = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean isFirst = spf.getBoolean(FirstActivity.TAG_MY_CONFIG, true);
		if (isFirst) {
			// The flag is written before the guide is shown, so the guide appears on first entry
			// only, even if it is never tapped.
			spf.edit().putBoolean(FirstActivity.TAG_MY_CONFIG, false).commit();
			ImageView img_guide = (ImageView) rootView.findViewById(R.id.img_guide);
			img_guide.setOnClickListener(this);
			img_guide.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 列表可编辑状态判断
	 */
	private boolean isListEdit(){
		// Both adapters always get the same flag from changeListState, so reading only the visible
		// one is enough.
		boolean isEdit = false;
		
		switch (view_state) {
		case STATE_SERVER:
			isEdit = serAdapter.isEdit();
			break;
		case STATE_LOCAL:
			isEdit = locAdapter.isEdit();
			break;
		}
		return isEdit;
	}
	
	/**
	 * 切换列表的可编辑状态
	 */
	private void toggleListState() {
		changeListState(!isListEdit());
	}
	
	/**
	 * 改变列表的可编辑状态
	 *
	 * @param isEdit
	 */
	private void changeListState(boolean isEdit) {
		// Setting both adapters keeps the hidden tab from staying in edit mode; turning edit off
		// also clears each adapter's selection.
		serAdapter.setEdit(isEdit);
		locAdapter.setEdit(isEdit);
		if (isEdit) {
			left_btn.setText("完成");
			right_btn.setText("删除");
		} else {
			left_btn.setText("编辑");
			right_btn.setText("攒机");
		}
	}

	/**
	 * 改变当前视图状态
	 *
	 * @param state
	 */
	private void changeViewState(int state) {
		if (state != view_state) {
			// Uses the first title's width for both tabs. With a width of 240, switching to local
			// animates from 0 to 240, and switching back animates from 240 to 0.
			cursorWidth = tv_title1.getWidth();
			Animation animation = new TranslateAnimation(cursorStart, cursorWidth * state, 0, 0);
			cursorStart = cursorWidth * state;
			
			animation.setFillAfter(true);
			animation.setDuration(200);
			titleCursor.startAnimation(animation);
			
			view_state = state;
			// Leaves edit mode before the adapter swap, so checked positions from one tab never
			// carry over to the other.
			changeListState(false);
			
			switch (state) {
			case STATE_SERVER:
				listView.setAdapter(serAdapter);
				break;
			case STATE_LOCAL:
				listView.setAdapter(locAdapter);
				break;
			default:
				break;
			}
			refreshViewState();
		}
	}
	
	/**
	 * 刷新视图状态
	 */
	private void refreshViewState() {
		// The published count changes only once paging has finished, so partial counts are not
		// shown; the local count is always current.
		if(isLoadComplete)
			tv_title1.setText(String.format(title1, serConfigList.size()));
		tv_title2.setText(String.format(title2, locConfigList.size()));
		
		switch (view_state) {
		case STATE_SERVER:
			// An empty list hides the edit button and the list, and shows this tab's own no-data
			// picture instead.
			if (serConfigList.size() == 0) {
				left_btn.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				img_noData.setImageResource(R.drawable.img_no_data_1);
			} else {
				left_btn.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
			break;
		case STATE_LOCAL:
			if(locConfigList.size() == 0){
				left_btn.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				noDataView.setVisibility(View.VISIBLE);
				img_noData.setImageResource(R.drawable.img_no_data_2);
			}else{
				left_btn.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.GONE);
			}
			
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_guide:
			v.setVisibility(View.GONE);
			break;
			
		case R.id.tv_title1:
			changeViewState(STATE_SERVER);
			break;
		case R.id.tv_title2:
			changeViewState(STATE_LOCAL);
			break;
			
		case R.id.btn_make:
			((MainTabActivity) getActivity()).moveTo(1);
			break;
			
		case R.id.left_btn:
			toggleListState();
			break;
		case R.id.right_btn:
			if(isListEdit()){
				deleteSelectedItem();
			} else {	//攒机
				((MainTabActivity) getActivity()).moveTo(1);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped config's bundle is passed as extras to the detail screen.
		ConfigEntity config = (ConfigEntity) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(),ConfigDetailActivity.class);
		intent.putExtras(config.saveBundle());
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the tab comes back, so logins and newly saved configs from other screens
		// show up here.
		updateMyConfigList();
	}

	/**
	 * 更新列表
	 */
	private void updateMyConfigList() {
		// Runs on every resume. The local list is reloaded from the database. The server list is
		// emptied and refetched from page 1 only when logged in, even while an earlier load is still
		// out. Otherwise isLoadComplete stays true, so the published title shows 0.
		locConfigList.clear();
		locConfigList.addAll(dbCapture.getConfigList());
		locAdapter.notifyDataSetChanged();
		
		serConfigList.clear();
		serAdapter.notifyDataSetChanged();
		// isLoading is cleared here rather than by the old thread, so the getMoreConfigList call
		// below is not blocked by an earlier fetch.
		loadRound++;
		isLoading = false;
		isLoadComplete = true;
		if(myApp.isZOLLogin()){
			page = 1;
			isLoadComplete = false;
			getMoreConfigList();
		}
		refreshViewState();
	}

	/**
	 * 获取数据列表
	 */
	private void getMoreConfigList() {
		// Returns without fetching while a page is out or after paging has ended.
		if(isLoading || isLoadComplete)
			return;
		isLoading = true;
		// Captures the round at start; the posts below compare it with loadRound and drop
		// themselves if a resume has started a newer round.
		final int round = loadRound;
		new Thread(){
			public void run() {
				final ArrayList<ConfigEntity> moreConfigList = 
						DataCapture.getMyConfigList(myApp.getUserName(), page);
				// A null result is taken as a failed fetch: page is not advanced and
				// isLoadComplete stays false, so the chain stops until the next resume starts it
				// over.
				if(moreConfigList != null){
					handler.post(new Runnable() {
						public void run() {
							if(round != loadRound)
								return;
							if(moreConfigList.size()==0){
								// An empty page ends paging, so the chain stops below.
								isLoadComplete = true;
							}
							isLoading = false;
							// For example, pages of 10, 10 and 0 rows make three requests, leave
							// page at 4, and end with the published title showing 20.
							page++;
							serConfigList.addAll(moreConfigList);
							serAdapter.notifyDataSetChanged();
							if(serConfigList.size() > 0 || isLoadComplete){
								refreshViewState();
							}
							// Each landed page starts the next one, so every page is fetched
							// without waiting for the user to scroll.
							if(!isLoadComplete)
								getMoreConfigList();
						}
					});
				}
				else {
					handler.post(new Runnable() {
						public void run() {
							if(round != loadRound)
								return;
							isLoading = false;
							refreshViewState();
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * 删除所选择条目
	 */
	private void deleteSelectedItem() {
		switch (view_state) {
		case STATE_SERVER:
			deleteServerConfig();
			break;
		case STATE_LOCAL:
			deleteLocalConfig();
			break;
		}
	}

	/**
	 * 删除远程方案
	 */
	private void deleteServerConfig() {
		// Selection keys are list positions, so the list and the selection are copied as they stand
		// when delete is pressed; a resume may clear and refill the list meanwhile.
		final ArrayList<ConfigEntity> configList = new ArrayList<ConfigEntity>(serConfigList);
		final SparseBooleanArray isSelected = serAdapter.getSelected().clone();
		new Thread(){
			public void run() {
				// Each selected config is removed on the server one call at a time, and the list
				// is only changed afterwards on the handler's thread.
				int len = configList.size();
				// Rows go into deleteList before the server call, whatever that call returns.
				final ArrayList<ConfigEntity> deleteList = new ArrayList<ConfigEntity>();
				for (int i = 0; i < len; i++) {
					if(isSelected.get(i)){
						deleteList.add(configList.get(i));
						DataCapture.delMyConfig(myApp.getUserName(),configList.get(i).getId());
					}
				}
				handler.post(new Runnable() {
					public void run() {
						serConfigList.removeAll(deleteList);
						// Leaving edit mode also clears the selection, whose positions no longer
						// match the shortened list.
						changeListState(false);
						refreshViewState();
					}
				});
			}
		}.start();
	}
	
	private void deleteLocalConfig(){
		// Runs on the calling thread, since it uses only the local database.
		int len = locConfigList.size();
		ArrayList<ConfigEntity> deleteList = new ArrayList<ConfigEntity>();
		SparseBooleanArray isSelected = locAdapter.getSelected();
		for (int i = 0; i < len; i++) {
			if(isSelected.get(i)){
				deleteList.add(locConfigList.get(i));
				dbCapture.deleteConfig(locConfigList.get(i).getId());
			}
		}
		// Rows are removed only after the loop, so the index i still matches the selection keys
		// throughout.
		locConfigList.removeAll(deleteList);
		changeListState(false);
		refreshViewState();
	}

	
	/**
	 * Wraps the fragment's list by reference, so changes the fragment makes to it appear after
	 * notifyDataSetChanged. Checked rows are stored by position in isSelected.
	 */
	class MyAdapter extends BaseAdapter{
		private ArrayList<ConfigEntity> mConfigList;
		private LayoutInflater mInflater;
		private Context mContext;
		private SparseBooleanArray isSelected;
		private boolean isEdit = false;
		
		public MyAdapter(Context context,ArrayList<ConfigEntity> configList){
			this.mContext = context;
			this.mConfigList = configList;
			this.mInflater = LayoutInflater.from(this.mContext);
			this.isSelected = new SparseBooleanArray();
		}
		
		@Override
		public int getCount() {
			return mConfigList.size();
		}

		@Override
		public Object getItem(int position) {
			return mConfigList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; nothing here relies on stable ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// Inflates a row only when there is no recycled view; recycled rows reuse the
				// holder stored in the tag.
				convertView = mInflater.inflate(R.layout.frag3_my_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.isDelete);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ConfigEntity config = mConfigList.get(position);
			holder.title.setText(config.getTitle());
			// Shows only the text before the first space of the time string.
			holder.time.setText(config.getTime().split(" ")[0]);
			holder.price.setText(config.getPrice());
			
			if(isEdit){
				holder.checkBox.setVisibility(View.VISIBLE);
				if(isSelected.get(position)){
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
				// The listener is set again on each bind, because a recycled row must toggle its
				// current position, not the one it was first bound to.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isSelected.get(position))
							isSelected.put(position, false);
						else
							isSelected.put(position, true);
						notifyDataSetChanged();
					}
				});
			}else{
				holder.checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}


		public boolean isEdit() {
			return isEdit;
		}
		public void setEdit(boolean isEdit) {
			// Redraws only on a real change; leaving edit mode clears all checked positions.
			if(this.isEdit != isEdit){
				this.isEdit = isEdit;
				if(!this.isEdit)
					isSelected.clear();
				notifyDataSetChanged();
			}
		}
		public SparseBooleanArray getSelected() {
			return isSelected;
		}
		
	}
	
	/**
	 * Holds a row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder{
		TextView title, price, time;
		CheckBox checkBox;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view built in onAttach; the given inflater and container are not used.
		return rootView;
	}
}

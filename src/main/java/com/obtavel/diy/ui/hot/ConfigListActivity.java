/*
 * Shows a ranked list of popular configurations, chosen by the "type" and "id" intent extras.
 * onStart begins a background fetch through DataCapture.getHotConfigList when nothing is loaded or
 * loading. The thread stores the result in hotConfigList and sends an empty message to the
 * handler. On the main thread, the handler either installs the adapter and shows the list, or
 * shows a toast and finishes when the result is null. Tapping a row opens ConfigDetailActivity
 * with that configuration packed into a bundle. The right button sets tab-switch flags on the
 * application object and closes the screen.
 */
package com.obtavel.diy.ui.hot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.model.ConfigEntity;

import java.util.ArrayList;

public class ConfigListActivity extends MyActivity {

	private ListView listView;
	private LinearLayout loadingView;

	private ArrayList<ConfigEntity> hotConfigList = null;
	private boolean isLoading = false;
	/**
	 * The message content is ignored; any message means the fetch has ended, and hotConfigList
	 * being null is the only failure signal.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isLoading = false;
			if (hotConfigList != null) {
				listView.setAdapter(new ConfigListAdapter(ConfigListActivity.this,
						hotConfigList));
				listView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			} else {
				Toast.makeText(ConfigListActivity.this, "网络故障，请稍后再试",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_list_view);
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));

		Button left_btn = (Button) findViewById(R.id.left_btn);
		Button right_btn = (Button) findViewById(R.id.right_btn);

		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		left_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("攒机");
		right_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// These flags are left on the shared application object for another screen to read
				// after this one finishes.
				MyApplication myApp = (MyApplication) getApplication();
				myApp.setMoveTab(true);
				myApp.setMoveTabId(1);
				finish();
			}
		});

		loadingView = (LinearLayout) findViewById(R.id.loadingView);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list has no header views, so the click position indexes hotConfigList
				// directly; rows exist only after the handler has set the list, so it is non-null
				// here.
				ConfigEntity config = hotConfigList.get(position);
				Intent intent = new Intent(ConfigListActivity.this,
						ConfigDetailActivity.class);
				// ConfigDetailActivity rebuilds the entity from these extras with
				// ConfigEntity.restore.
				intent.putExtras(config.saveBundle());
				startActivity(intent);
			}
		});
	}

	protected void onStart() {
		super.onStart();
		// onStart runs every time the screen becomes visible, so this check keeps a loaded list
		// from being fetched again and stops a second thread while one is running.
		if (!isLoading && hotConfigList == null) {
			isLoading = true;
			// The list is hidden while loading, so no row can be clicked before hotConfigList is
			// filled.
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);

			new Thread() {
				public void run() {
					hotConfigList = DataCapture.getHotConfigList(getIntent()
							.getStringExtra("type"), getIntent().getStringExtra(
							"id"));
					// obtainMessage binds the message to this handler, so sendToTarget delivers it
					// to handleMessage on the main thread.
					handler.obtainMessage().sendToTarget();
				}
			}.start();
		}
	}

	class ConfigListAdapter extends BaseAdapter {

		ArrayList<ConfigEntity> mConfigList;
		LayoutInflater inflater;

		public ConfigListAdapter(Context context,
				ArrayList<ConfigEntity> configList) {
			mConfigList = configList;
			inflater = LayoutInflater.from(context);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.config_list_item, null);
			ConfigEntity c = mConfigList.get(position);

			((TextView) convertView.findViewById(R.id.title)).setText(c.getTitle());
			((TextView) convertView.findViewById(R.id.time)).setText(c.getTime());
			((TextView) convertView.findViewById(R.id.price)).setText(c.getPrice());
			TextView indexTV = ((TextView) convertView.findViewById(R.id.index));
			// Ranks are 1-based: position 0 shows "1".
			indexTV.setText("" + (position + 1));
			// The first three ranks get their own badge backgrounds and all later ones share one.
			// Every branch sets a background, so a recycled row never keeps an earlier badge.
			switch (position) {
			case 0:
				indexTV.setBackgroundResource(R.drawable.bg_no_1);
				break;
			case 1:
				indexTV.setBackgroundResource(R.drawable.bg_no_2);
				break;
			case 2:
				indexTV.setBackgroundResource(R.drawable.bg_no_3);
				break;
			default:
				indexTV.setBackgroundResource(R.drawable.bg_no_4);
			}

			return convertView;
		}
	}
}

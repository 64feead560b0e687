/*
 * Lets the user pick a city from the application-wide MyApplication.cityList, where each entry is
 * a map with "name" and "locationId", and sends the choice back. The incoming locationId only
 * decides which row shows the selected mark. List positions index cityList directly, so the list
 * must not change while this screen is open.
 */
package com.obtavel.diy.ui.make;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.ui.fragment.Frag2Make;

import java.util.HashMap;

/**
 * 选择城市: lists MyApplication.cityList, marks the city of the "locationId" extra, and a tap
 * returns the city's "name" and "locationId" with result code Frag2Make.CITY_REQUEST_CODE.
 */
public class CityListActivity extends MyActivity {

	private String locationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list_view);
		// May be null when the caller sends none; then no row is marked, since equals(null) is
		// false.
		locationId = getIntent().getStringExtra("locationId");
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("选择城市");
		Button left_btn = (Button) findViewById(R.id.left_btn);
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setText("返回");
		left_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new CityListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes cityList directly, because the adapter shows it in order with
				// no header.
				HashMap<String, String> city = MyApplication.cityList.get(position);
				Intent intent = new Intent();
				intent.putExtra("name", city.get("name"));
				intent.putExtra("locationId", city.get("locationId"));
				// The result code is Frag2Make.CITY_REQUEST_CODE rather than RESULT_OK, so the
				// caller must check for that value.
				setResult(Frag2Make.CITY_REQUEST_CODE, intent);
				finish();
			}
		});
	}

	/**
	 * Reads cityList afresh on every call and keeps no copy of its own.
	 */
	class CityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MyApplication.cityList.size();
		}

		@Override
		public Object getItem(int position) {
			return MyApplication.cityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(CityListActivity.this).inflate(
						R.layout.city_list_item, null);
			HashMap<String, String> city = MyApplication.cityList.get(position);
			((TextView) convertView.findViewById(R.id.cityName)).setText(city.get("name"));
			// Every row sets the mark, so recycled rows keep no old one.
			convertView.findViewById(R.id.selectedCity).setVisibility(
					city.get("locationId").equals(locationId) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

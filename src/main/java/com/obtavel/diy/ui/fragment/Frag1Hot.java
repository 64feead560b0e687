/*
 * Builds the hot-configurations tab: a title bar whose right button switches the host tab activity
 * to tab 1, then one header and one vertical list for each category in MyApplication.hotConfig.
 * The whole view tree is built in onAttach and only handed back by onCreateView, so the shared map
 * must already be loaded when the fragment attaches. Tapping a list row opens ConfigListActivity
 * with that row's name, its category key and its id.
 */
package com.obtavel.diy.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtavel.diy.MyApplication;
import com.obtavel.diy.R;
import com.obtavel.diy.api.DataCapture;
import com.obtavel.diy.ui.MainTabActivity;
import com.obtavel.diy.ui.hot.ConfigListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Frag1Hot extends Fragment {

	private LinearLayout rootView;
	private TextView title;
	private Button right_btn;
	private LinearLayout contentView;

	/**
	 * Category key to its rows, each row a map read for cateName and cateId; the linked map keeps
	 * categories in insertion order on screen.
	 */
	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> hotConfig = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hotConfig = MyApplication.hotConfig;
		// With no shared map there is nothing to show, so the host activity is closed and
		// initViews is skipped, which leaves rootView null.
		if (hotConfig == null) {
			getActivity().finish();
			return;
		}
		initViews();
	}

	private void initViews() {
		// Inflated with no parent; this tree becomes the fragment's view later in onCreateView.
		rootView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.frag1_hot, null);
		contentView = (LinearLayout) rootView.findViewById(R.id.content);

		title = (TextView) rootView.findViewById(R.id.title);
		right_btn = (Button) rootView.findViewById(R.id.right_btn);
		title.setText("热门配置");
		right_btn.setVisibility(View.VISIBLE);
		right_btn.setText("攒机");
		right_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainTabActivity) getActivity()).moveTo(1);
			}
		});

		for (String type : hotConfig.keySet()) {
			TextView tv_type = (TextView) LayoutInflater.from(getActivity())
					.inflate(R.layout.frag1_text, null);
			tv_type.setPadding(10, 0, 0, 0);
			// The header shows the label DataCapture.PROJECTION maps the category key to, not the
			// key itself.
			tv_type.setText(DataCapture.PROJECTION.get(type));
			contentView.addView(tv_type);

			LinearLayout childView = new LinearLayout(getActivity());
			childView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			childView.setOrientation(LinearLayout.VERTICAL);
			childView.setPadding(0, 10, 0, 20);

			ArrayList<HashMap<String, String>> hotConfigChild = hotConfig
					.get(type);
			int size = hotConfigChild.size();
			for (int i = 0; i < size; i++) {
				TextView tv_item = (TextView) LayoutInflater.from(
						getActivity()).inflate(R.layout.frag1_text, null);
				// Background is chosen by position: three rows get head, mid, tail; a single row
				// matches the first test and gets the head background.
				if (i == 0) {
					tv_item.setBackgroundResource(R.drawable.list_head_bg);
				} else if (i == (size - 1)) {
					tv_item.setBackgroundResource(R.drawable.list_tail_bg);
				} else {
					tv_item.setBackgroundResource(R.drawable.list_mid_bg);
				}
				HashMap<String, String> item = hotConfigChild.get(i);
				// Shadows the title field; captured by the click listener below together with id
				// and the loop's type.
				final String title = item.get("cateName");
				tv_item.setText(title);
				final String id = item.get("cateId");
				tv_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ConfigListActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("type", type);
						intent.putExtra("id", id);
						startActivity(intent);
					}
				});
				childView.addView(tv_item);
			}
			contentView.addView(childView);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the tree built in onAttach instead of inflating here.
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}

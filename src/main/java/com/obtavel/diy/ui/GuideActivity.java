/*
 * Shows three full-screen guide pages in a ViewFlipper, navigated by horizontal flings. The flings
 * are detected by a GestureDetector that onTouchEvent feeds. The field page tracks the shown image
 * index and moves in step with showNext and showPrevious. Flinging left past the last page,
 * tapping the last page, or pressing the button on any page opens MainTabActivity and finishes.
 */
package com.obtavel.diy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.obtavel.diy.MyActivity;
import com.obtavel.diy.R;

public class GuideActivity extends MyActivity implements
		View.OnClickListener {
	private ViewFlipper flipper;
	private int[] imageArr;
	/**
	 * Ranges from 0 to imageArr.length - 1 and must match the flipper's displayed child.
	 */
	private int page = 0;
	private GestureDetector detector;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flipper = new ViewFlipper(this);
		setContentView(flipper);
		imageArr = new int[] { R.drawable.guide_1, R.drawable.guide_2,
				R.drawable.guide_3 };
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.guide_item, null);
		RelativeLayout layout1 = (RelativeLayout) inflater.inflate(
				R.layout.guide_item, null);
		RelativeLayout layout2 = (RelativeLayout) inflater.inflate(
				R.layout.guide_item, null);
		layout.findViewById(R.id.button).setOnClickListener(this);
		layout1.findViewById(R.id.button).setOnClickListener(this);
		layout2.findViewById(R.id.button).setOnClickListener(this);

		// All three pages get their images up front, indexed from page, which is 0 here.
		layout.setBackgroundResource(imageArr[page]);
		layout1.setBackgroundResource(imageArr[page + 1]);
		layout2.setBackgroundResource(imageArr[page + 2]);

		flipper.addView(layout, 0);
		flipper.addView(layout1, 1);
		flipper.addView(layout2, 2);
		detector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						// A finger movement of more than 5 pixels to the left counts as a forward
						// fling.
						if (e1.getX() - e2.getX() > 5) {
							if (page < imageArr.length - 1) {
								flipper.setInAnimation(AnimationUtils
										.loadAnimation(GuideActivity.this,
												R.anim.push_left_in));
								flipper.setOutAnimation(AnimationUtils
										.loadAnimation(GuideActivity.this,
												R.anim.push_left_out));
								flipper.showNext();
								page++;
								// With three children and three images, (page + 1) % 3 equals page
								// + 1. For example, page 1 sets child 2 to guide_3, the image it
								// already has.
								if(page<imageArr.length-1)
								flipper.getChildAt((page + 1)%3)
										.setBackgroundResource(imageArr[page+1]);
							} else {
								// A further left fling on the last page leaves the guide.
								Intent intent = new Intent(GuideActivity.this,
										MainTabActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
								GuideActivity.this.finish();
							}

						} else if (e2.getX() - e1.getX() > 5) {
							if (page > 0) {
								flipper.setInAnimation(AnimationUtils
										.loadAnimation(GuideActivity.this,
												R.anim.push_right_in));
								flipper.setOutAnimation(AnimationUtils
										.loadAnimation(GuideActivity.this,
												R.anim.push_right_out));
								flipper.showPrevious();
								page--;
								// Mirrors the forward case: page 1 resets child 0 to guide_1 only
								// while page stays above 0.
								if(page>0)
								flipper
										.getChildAt((page - 1)%3)
										.setBackgroundResource(imageArr[page-1]);
							}
						}
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A tap only acts on the last page; on other pages the default handling
						// runs.
						if (page == imageArr.length - 1) {
							Intent intent = new Intent(GuideActivity.this,
									MainTabActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
							GuideActivity.this.finish();
							return true;
						} else {
							return super.onSingleTapUp(e);
						}
					}
				});
	}

	/**
	 * The page button leaves at once from any page, without the slide animation the gesture paths
	 * use.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			Intent intent = new Intent(GuideActivity.this,
					MainTabActivity.class);
			startActivity(intent);
			this.finish();
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed arrive here; the detector's result decides
		// whether they count as handled.
		return detector.onTouchEvent(event);
	}
}

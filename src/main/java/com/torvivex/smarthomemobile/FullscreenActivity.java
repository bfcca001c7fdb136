/*
 * Shows a three-page introduction in a ViewPager with a row of round indicator dots. The parallel
 * title, txt and img arrays supply each page, and indexIDs holds the dots; the page listener
 * recolours the dots so only the selected one is highlighted. Every page except the last has a
 * skip button, and the last has an experience_now button. Both buttons lead to onClick, which
 * saves isstarted as true and finishes the activity. Back presses are ignored, so the intro can
 * only be left through those buttons.
 */
package com.torvivex.smarthomemobile;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ViewUtil;

public class FullscreenActivity extends Activity implements View.OnClickListener {
	private static final String TAG = FullscreenActivity.class.getSimpleName();
	private ViewPager viewPager;
	/**
	 * title, txt and img are indexed by the same page position, and getCount uses title.length, so
	 * all three arrays must be the same length; indexIDs needs one dot per page as well.
	 */
	private int[] title={R.string.splash1_title,R.string.splash2_title,R.string.splash3_title};
	private int[] txt={R.string.splash1_text,R.string.splash2_text,R.string.splash3_text};
	private int[] img={R.drawable.splash_image1,R.drawable.splash_image2,R.drawable.splash_image3};
	private int[] indexIDs = {R.id.splash_index_1, R.id.splash_index_2, R.id.splash_index_3}; 
	public static final int RESULT_SPLASH = 90;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// From API 21 content is laid out behind a transparent status bar; on API 19 and 20 a
		// translucent status bar is used instead.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
	    			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
	    } else if (Build.VERSION.SDK_INT >= 19) {
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
	                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    }
		
		setContentView(R.layout.activity_fullscreen);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// After Base360Util sets these views' layout params, each dot is made square by copying
		// its width into its height.
		Base360Util.setViewLayoutParames(findViewById(R.id.splash_index));
		Base360Util.setViewLayoutParames(findViewById(R.id.splash_index_1));
		Base360Util.setViewLayoutParames(findViewById(R.id.splash_index_2));
		Base360Util.setViewLayoutParames(findViewById(R.id.splash_index_3));
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)findViewById(R.id.splash_index_1).getLayoutParams();
		lp1.height = lp1.width;
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)findViewById(R.id.splash_index_2).getLayoutParams();
		lp2.height = lp2.width;
		LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams)findViewById(R.id.splash_index_3).getLayoutParams();
		lp3.height = lp3.width;
		
		// Initial state: dot 0 gets the highlight colour and the others the pale one, matching
		// page 0, which is shown first.
		for(int i = 0; i < indexIDs.length; i++){
			if(i == 0){
				((ImageView)this.findViewById(indexIDs[i])).setImageDrawable(ViewUtil.getBackGround(0xFF6B81E5, 360));
			}
			else{
				((ImageView)this.findViewById(indexIDs[i])).setImageDrawable(ViewUtil.getBackGround(0xFFE7E8EF, 360));
			}
			
		}

		MyViewPager myViewPager = new MyViewPager();
		viewPager.setAdapter(myViewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected(): position = " + position);
				// Example: selecting position 2 highlights dot 2 and resets dots 0 and 1 to the
				// pale colour.
				for(int i = 0; i < indexIDs.length; i++){
					if(i == position){
						((ImageView)FullscreenActivity.this.findViewById(indexIDs[i])).setImageDrawable(ViewUtil.getBackGround(0xFF6B81E5, 360));
					}
					else{
						((ImageView)FullscreenActivity.this.findViewById(indexIDs[i])).setImageDrawable(ViewUtil.getBackGround(0xFFE7E8EF, 360));
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Builds each page on demand; ViewPager keeps only pages near the current one and removes the
	 * rest through destroyItem.
	 */
	private class MyViewPager extends PagerAdapter {
		@Override
		public int getCount() {
			return title.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// matches it.
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(FullscreenActivity.this).inflate(R.layout.splash_item,null);
			BaseUtil.setViewLayoutParames(view.findViewById(R.id.skip));
			Base360Util.setViewLayoutParames(view.findViewById(R.id.splash_title));
			Base360Util.setViewLayoutParames(view.findViewById(R.id.splash_text));
			Base360Util.setViewLayoutParames(view.findViewById(R.id.splash_bg));
			Base360Util.setViewLayoutParames(view.findViewById(R.id.experience_now));

			((ImageView)view.findViewById(R.id.splash_bg)).setImageResource(img[position]);
			((TextView)view.findViewById(R.id.splash_title)).setText(title[position]);
			((TextView)view.findViewById(R.id.splash_text)).setText(txt[position]);
			// With three titles, position 2 is the last page, so only it shows experience_now;
			// positions 0 and 1 show skip instead.
			if(position==title.length-1){
				view.findViewById(R.id.skip).setVisibility(View.GONE);
				view.findViewById(R.id.experience_now).setOnClickListener(FullscreenActivity.this);
				ViewUtil.setBackground(view.findViewById(R.id.experience_now), ViewUtil.getBackGround(0xFF6B81E5, 90));
			}else{
				view.findViewById(R.id.experience_now).setVisibility(View.GONE);
				view.findViewById(R.id.skip).setOnClickListener(FullscreenActivity.this);
				ViewUtil.setBackground(view.findViewById(R.id.skip), ViewUtil.getBackGround(0xFFA1A1A1, 360));
			}
			Log.i(TAG, "instantiateItem(): position = " + position);
			container.addView(view);
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, which keeps the user in the intro until one of the buttons is tapped.
		return;
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler, so skipping and finishing the intro have the same
		// effect: the flag is saved and the activity closes.
		SettingUtil.putBoolean(getApplicationContext(),"isstarted",true);
		finish();
	}
}

/*
 * Hosts a FloatPage. The launching Intent carries a hashCode key that is used to look the page up
 * in FloatPage.instanceMap. The activity then forwards lifecycle, configuration, result,
 * permission and touch events to that page. Exceptions in these callbacks are logged and shown
 * through ErrWindow rather than rethrown. Back in landscape first rotates the screen to portrait;
 * back in portrait asks the page to go back and then finishes with a custom animation.
 */
package com.torvivex.smarthomemobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.selvemex.smarthome.page.FloatPage;
import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.window.ErrWindow;

@SuppressWarnings("all")
public class FloatActivity extends Activity {
	private static String TAG = FloatActivity.class.getName();
	private FloatPage floatPage;
	private boolean returnedFromLandscape=false;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			
			Intent intent = getIntent();
			// Defaults to 0 when the extra is missing; if no page is registered under the key, the
			// lookup yields null and the dereference that follows is caught and reported through
			// ErrWindow.
			int hashCode = intent.getIntExtra("hashCode", 0);
			
			
			// On API 19 and 20 the status bar is made translucent; from API 21 the next block
			// clears that flag and instead draws transparent bars with content laid out behind
			// them.
			if (Build.VERSION.SDK_INT >= 19) {
	        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
	                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	        }
			
		    if (Build.VERSION.SDK_INT >= 21) {
		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
		    			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				getWindow().setNavigationBarColor(Color.TRANSPARENT);
		    }
			
			
			// permitAll lifts StrictMode thread checks, so disk or network access on this main
			// thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			if (Build.VERSION.SDK_INT >= 24) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
				builder.detectFileUriExposure();
			}
			this.setContentView(R.layout.activity_float);

			floatPage=FloatPage.instanceMap.get(hashCode);
			// The page receives this activity before OnLoadpage runs, so the reference is already
			// set during loading.
			floatPage.floatActivity=this;
			floatPage.OnLoadpage(this);
    	} catch (Exception e) {
    		Log.e("FloatActivity", "onCreate", e);
    		ErrWindow.getInstance().open(getApplicationContext(), e);
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			
			// Playback is paused when the activity leaves the foreground; onResume does not
			// restart it.
			if(SmartPlayer.isPlaying()) {
				SmartPlayer.pausePlay();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Replaces whatever float_layout holds with the given view, filling the container in both
	 * directions.
	 */
	public void addView(View view) {

		LinearLayout v = (LinearLayout) this.findViewById(R.id.float_layout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		v.removeAllViews();
		v.addView(view,layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		try{
	        
	        super.onConfigurationChanged(newConfig);
	        // Maps portrait to 0 and landscape to 1; any other orientation value also passes 0.
	        int mCurrentOrientation = getResources().getConfiguration().orientation;
	        int flag=0;
	        if(mCurrentOrientation==Configuration.ORIENTATION_PORTRAIT){
	        	flag=0;
	        } else if(mCurrentOrientation==Configuration.ORIENTATION_LANDSCAPE){
	        	flag=1;
	        }

	        floatPage.ConfigurationChanged(flag);
	        
		}catch(Exception e){
    		Log.e("FloatActivity", "onConfigurationChanged", e);
    		ErrWindow.getInstance().open(getApplicationContext(), e);
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try{

    		Log.i(TAG, "requestCode="+requestCode);
    		floatPage.callback(this, requestCode, resultCode, data);

        }catch (Exception e) {
    		Log.e(TAG, "", e);
    		ErrWindow.getInstance().open(getApplicationContext(), e);
        }

	}

	@Override
  	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log.i(TAG, "onRequestPermissionsResult(): requestCode = " + requestCode 
				+ ", permissions = " + permissions + ", grantResults = " + grantResults);
			try{
        		floatPage.onResultPermissions(this,requestCode,permissions,grantResults);
	        }catch (Exception e) {
	    		Log.e(TAG, "", e);
	    		ErrWindow.getInstance().open(getApplicationContext(), e);
	        }
  	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Trace: back in landscape sets returnedFromLandscape and requests portrait. The next back
		// in portrait sees the flag, skips back() and clears it. A further back then calls back().
		// The key is consumed in every orientation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	int mCurrentOrientation = getResources().getConfiguration().orientation;
	        if(mCurrentOrientation==Configuration.ORIENTATION_PORTRAIT){
	        	
	        	if(!returnedFromLandscape) {
	        		back();
	        	}
	        	returnedFromLandscape=false;
	        	
	        } else if(mCurrentOrientation==Configuration.ORIENTATION_LANDSCAPE){
	        	returnedFromLandscape=true;
	        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // Records the raw screen position of every touch-down for the page before normal dispatch,
	    // whether or not a child consumes the touch.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    	if(floatPage!=null){
	    		floatPage.point.x=(int) event.getRawX();
	    		floatPage.point.y=(int) event.getRawY();
	    	}
	    }
	    return super.dispatchTouchEvent(event);
	}
	
	/**
	 * The page is closed first; finish still runs if close throws, and the transition set straight
	 * after finish becomes the exit animation.
	 */
	public void exit() {
		try {
			floatPage.close();
		} catch (Exception e) {
    		Log.e(TAG, "", e);
    		ErrWindow.getInstance().open(getApplicationContext(), e);
		}
		this.finish();
		overridePendingTransition(R.anim.exitanim, R.anim.enteranim2);
	}
	
	/**
	 * Lets the page handle back, then exits the activity whether or not that call threw.
	 */
	public void back() {
		try {
			floatPage.back();

		} catch (Exception e) {
    		Log.e(TAG, "", e);
    		ErrWindow.getInstance().open(getApplicationContext(), e);
		}
		
		exit();

		
	}
	
	
}

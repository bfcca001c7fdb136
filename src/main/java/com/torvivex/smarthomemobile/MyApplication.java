package com.torvivex.smarthomemobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.selvemex.smarthome.log.Logger;

/**
 * The app's Application: keeps isForeground current and starts the push service.
 */
public class MyApplication extends Application {
	private static final String TAG = MyApplication.class.getSimpleName();

	/**
	 * true while any activity of the app is started (visible), so new messages update the badge
	 * and the message page only then.
	 */
	public static boolean isForeground = false;

	/** activities started and not yet stopped */
	private int startedCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
				isForeground = true;
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (startedCount > 0) {
					startedCount--;
				}
				isForeground = startedCount > 0;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		initCloudChannel();
	}

	/**
	 * Registers this device with the push service; the result is only logged.
	 */
	private void initCloudChannel() {
		PushServiceFactory.init(this);
		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		pushService.register(this, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Logger.getInstance().i(TAG, "initCloudChannel", "init cloudchannel success, response = " + response);
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Logger.getInstance().e(TAG, "initCloudChannel", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
			}
		});
	}
}

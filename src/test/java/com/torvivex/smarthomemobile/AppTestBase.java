package com.torvivex.smarthomemobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.notify.BroadcastEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the phone does: permissions granted by the user, main looper idled. */
public abstract class AppTestBase {
	protected Application app;
	private ActivityController<MainActivity> controller;

	@Before
	public void grantPermissions() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
				Manifest.permission.MODIFY_AUDIO_SETTINGS);
		// the app's state is static: a test starts from a fresh install
		SDKConfig.sn = null;
		SDKConfig.phoneNumber = null;
		SDKConfig.accessToken = null;
		SDKConfig.refreshToken = null;
		SDKConfig.expiredTime = 0;
	}

	@After
	public void closeApp() {
		stopDiscovery();
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	protected void stopDiscovery() {
		DiscoverGatewayThread.getInstance().closeAll();
		idle(100);
	}

	protected MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		return controller.get();
	}

	protected void broadcast(String type, String detail) {
		BroadcastEvent.sendEvent(type, detail);
		idle(50);
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** idles the main looper until the condition holds or the seconds run out */
	protected static boolean await(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			idle(100);
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}

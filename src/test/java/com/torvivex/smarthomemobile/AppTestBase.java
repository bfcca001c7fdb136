package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.notify.BroadcastEvent;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		SDKConfig.hwCloudToken = null;
		SDKConfig.hwCloudTokenExpiredTime = 0;
	}

	@After
	public void closeApp() {
		stopDiscovery();
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** starts the stand-in hosts; the SMS codes the cloud "sends" go to sms, the phone's inbox */
	protected static Hosts launchHosts(ByteArrayOutputStream sms) throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(sms, true, "UTF-8"));
		try {
			return Hosts.launch();
		} finally {
			System.setOut(out);
		}
	}

	/** an earlier run of the app registered the phone with the code from its SMS and logged in */
	protected void registerAndLogin(String phone, ByteArrayOutputStream sms) throws Exception {
		SDKConfig.context = app;
		assertEquals(0, SmartHomeClient.getPhoneCode(phone).code);
		Matcher code = Pattern.compile("\\[短信 " + phone + "\\]\\D*(\\d{6})").matcher(sms.toString("UTF-8"));
		assertTrue(code.find());
		assertEquals(0, SmartHomeClient.register(phone, code.group(1), "小明", "secret1").code);
		assertEquals(0, SmartHomeClient.login(phone, "secret1"));
	}

	/** an earlier run of the app paired the logged-in phone with the gateway it found at home */
	protected void bindAtHome(String phone) throws Exception {
		SDKConfig.phoneNumber = phone;
		org.json.JSONObject gw = DiscoverGatewayThread.findGateway(2000);
		SDKConfig.gw_host = gw.getString("host");
		SDKConfig.gw_port = gw.getInt("port");
		SDKConfig.gw_psurl = gw.getString("psurl");
		SDKConfig.new_sn = com.selvemex.smarthome.util.SmartHomeHelper.getGWSNInfo(SDKConfig.gw_host, SDKConfig.gw_port, "428613",
				SDKConfig.gw_psurl).sn;
		assertEquals(0, SmartHomeClient.makePair(SDKConfig.new_sn).code);
	}

	/** a cold start of the bound app, with nothing but its saved file: it finds the gateway at home */
	protected MainActivity startAtHome() throws Exception {
		SDKConfig.sn = null;
		SDKConfig.host = null;
		com.selvemex.android.util.SettingUtil.putBoolean(app, "isstarted", true);
		MainActivity main = startMain();
		assertTrue("gateway found at home", await(30, () -> main.isHomeNetwork() && "127.0.0.1".equals(SDKConfig.host)));
		return main;
	}

	/** closes the app and its broker services, then the hosts */
	protected void stopAll(Hosts hosts) {
		closeApp();
		com.selvemex.smarthome.rabbitmq.MQRunService.stop();
		com.selvemex.smarthome.rabbitmq.vpn.VPNRunService.stop();
		hosts.stop();
		endServiceStarts();
	}

	/**
	 * A restart_mq thread of this test still polls for its hosts (MQ/VPN start) and would later set
	 * SDKConfig.context and the tokens of this test in the next one: it ends here, as the app's
	 * process would with the phone switched off.
	 */
	private static void endServiceStarts() {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			boolean running = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = t.getValue();
				for (StackTraceElement e : stack) {
					if (e.getMethodName().equals("initMQService")) {
						running = true;
						// only its 3 s pauses are cut short: an interrupt during socket I/O would
						// close a channel the app shares (its log socket)
						if (stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().startsWith("sleep")) {
							t.getKey().interrupt();
						}
						break;
					}
				}
			}
			if (!running) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void stopDiscovery() {
		DiscoverGatewayThread.getInstance().closeAll();
		idle(100);
		// a discovery round still waiting for an answer would clear the next test's gateway host
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("DiscoverGatewayThread")) {
				try {
					t.join(10000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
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

package com.selvemex.smarthome.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.rabbitmq.MQRunService;
import com.selvemex.smarthome.rabbitmq.vpn.VPNRunService;
import com.torvivex.smarthomemobile.AppTestBase;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Binding the gateway from the device tab, as a new user does. */
@RunWith(RobolectricTestRunner.class)
public class GWBindTest extends AppTestBase {
	private static final String PHONE = "13800000011";
	private Hosts hosts;
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	private ActivityController<FloatActivity> floatPage;
	private Intent floatIntent;

	@Before
	public void startHosts() throws Exception {
		hosts = launchHosts(sms);
	}

	@After
	public void stopHosts() {
		if (floatPage != null) {
			floatPage.pause().stop().destroy();
		}
		closeApp();
		MQRunService.stop();
		VPNRunService.stop();
		hosts.stop();
	}

	/** a registered user who has logged in once and bound nothing yet */
	private MainActivity startLoggedIn() throws Exception {
		registerAndLogin(PHONE, sms);
		SDKConfig.accessToken = null;
		SDKConfig.phoneNumber = null;
		SettingUtil.putBoolean(app, "isstarted", true);
		final MainActivity main = startMain();
		assertTrue("logged in", await(20, () -> PHONE.equals(SDKConfig.phoneNumber) && main.hasNetwork));
		return main;
	}

	/** runs the FloatActivity the app has just started for its page */
	private FloatActivity openFloat(MainActivity main) {
		floatIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FloatActivity.class.getName(), floatIntent.getComponent().getClassName());
		floatPage = Robolectric.buildActivity(FloatActivity.class, floatIntent).setup();
		idle(100);
		return floatPage.get();
	}

	/** the activity finished: its result goes back to MainActivity */
	private void returnResult(MainActivity main, Activity done) {
		ShadowActivity shadow = shadowOf(done);
		assertTrue(done.isFinishing());
		shadowOf(main).receiveResult(floatIntent, shadow.getResultCode(), shadow.getResultIntent());
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void scanningTheCodeBindsAndTheDeviceTabListsTheGatewaysDevices() throws Exception {
		final MainActivity main = startLoggedIn();
		final View root = main.getWindow().getDecorView();
		assertTrue(shows(root, "添加网关"));
		main.findViewById(R.id.device_gw_layout).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.karics.library.zxing.android.CaptureActivity", scan.getComponent().getClassName());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "428613"));

		final FloatActivity bind = openFloat(main);
		assertTrue("bind page found the gateway", await(40, () -> bind.findViewById(R.id.gwbind_success).isShown()));
		assertEquals("SN: HG2024A1B2C3", ((TextView) bind.findViewById(R.id.gwbind_success_sn)).getText().toString());
		bind.findViewById(R.id.gwbind_title_back).performClick();
		returnResult(main, bind);

		assertTrue("device tab lists the gateway's devices", await(40, () -> shows(root, "墙壁开关")));
		assertTrue(!shows(root, "添加网关"));
		assertEquals("HG2024A1B2C3", SDKConfig.sn);
		assertEquals("HG2024A1B2C3", new JSONObject(ConfigFileManage.getFileContent()).getString("sn"));
	}
}

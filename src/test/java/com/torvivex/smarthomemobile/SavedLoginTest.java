package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.DevicePage;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest extends AppTestBase {
	private static final String PHONE = "13800000001";
	private Hosts hosts;
	/** the phone's SMS inbox: the stand-in cloud prints the codes it sends */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	@Before
	public void startHosts() throws Exception {
		hosts = launchHosts(sms);
	}

	@After
	public void stopHosts() {
		stopAll(hosts);
	}

	/** an earlier run of the app registered, logged in and bound the gateway found at home */
	private void registerLoginAndBind() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
	}

	@Test
	public void aSavedLoginStartsOnTheDeviceTabFindsTheGatewayAndStartsMQ() throws Exception {
		registerLoginAndBind();
		// a cold start: nothing but the saved file
		SDKConfig.sn = null;
		SDKConfig.phoneNumber = null;
		SDKConfig.accessToken = null;
		SDKConfig.host = null;
		SettingUtil.putBoolean(app, "isstarted", true);

		final MainActivity main = startMain();
		assertTrue(AbstractPage.getCurrentPage() instanceof DevicePage);
		assertTrue("gateway found at home", await(30, () -> main.isHomeNetwork() && "127.0.0.1".equals(SDKConfig.host)));
		assertEquals("HG2024A1B2C3", SDKConfig.sn);
		assertTrue("MQ service started", await(30, () -> SmartHomeClient.isMQServiceActive()));
	}
}

/*
 * Drives the app's gateway pages end to end on a gateway that was already bound, using the helpers
 * of GatewayPagesBase. Each test starts from startBound, which leaves the inherited main field on
 * the running MainActivity. A test then taps views, runs the page the app started with open, and
 * hands its result back with closed once it finishes. The UI is asynchronous, so expectations are
 * polled with await for up to 20 seconds. Each test then checks the result against the SDK or the
 * phone's settings.
 */
package com.selvemex.smarthome.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.GWStatistics;
import com.selvemex.smarthome.bean.WiFiInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.rabbitmq.MQRunService;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The bound gateway's page, its details and Wi-Fi on the device tab, and the help pages of the fault bar. */
@RunWith(RobolectricTestRunner.class)
public class GWPagesTest extends GatewayPagesBase {

	/**
	 * isShown is true only when the view and every ancestor are visible and attached, so a card
	 * collapsed inside a hidden parent counts as not shown.
	 */
	private boolean shown(int id) {
		return main.findViewById(id).isShown();
	}

	/**
	 * Builds the text the card should display from the fmt_online resource, filled with the online
	 * count first and the total second.
	 */
	private String online(int online, int total) {
		return String.format(string(R.string.fmt_online), online, total);
	}

	/**
	 * Reads the resource id the drawable was created from through its Robolectric shadow, so icons
	 * are compared by id rather than by pixels; the view must be an ImageView or the cast fails.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theGatewayPageShowsTheBoundGatewayAndAPhoneNoLongerPairedIsSentToAddOne() throws Exception {
		startBound();
		// tab clicks the child at index 3 of the bottom bar, which is the fourth tab.
		tab(3);
		tap(main, R.id.my_item_gw);
		// Waits up to 20 seconds for the tap to start any activity; open then keeps the last
		// FloatActivity among those started.
		assertTrue(starts(main, 20));
		FloatActivity gw = open(main, FloatActivity.class);
		// These values come from the gateway that bindAtHome paired in startBound.
		assertEquals("我的家庭网关", text(gw, R.id.gw_name_text));
		assertEquals("示例网关/HG-100", text(gw, R.id.gw_mn_text));
		assertEquals("HG2024A1B2C3", text(gw, R.id.gw_sn_text));
		tap(gw, R.id.gw_title_back);
		// closed asserts the page is finishing and passes its result back to main before the next
		// step.
		closed(gw);

		// the pairing is dropped in the cloud (from another phone of the user) while no event reaches this one
		MQRunService.stop();
		// With the push service stopped, the pairing is removed straight through the cloud's HTTP
		// API, so the app only learns of it when it queries the gateway page again.
		assertEquals(0, HttpClient.delete(SDKConfig.eurl + "/cloud/smarthomeservice/devices/HG2024A1B2C3/phones/" + PHONE + "?").code);
		tab(2);
		tap(main, R.id.device_item_gw_header);
		final FloatActivity again = open(main, FloatActivity.class);
		// dialogWith scans every shown dialog, because other prompts may sit on top of the one
		// carrying this text.
		assertTrue(await(20, () -> dialogWith("未与该网关配对") != null));
		dialogWith("未与该网关配对").findViewById(R.id.dialog_prompt_ok).performClick();
		// Gives the click time to start the add-gateway page before open looks for it.
		idle(300);
		FloatActivity add = open(main, FloatActivity.class);
		assertTrue(add.findViewById(R.id.gwadd_ok).isShown());
	}

	@Test
	public void theDeviceTabDetailsTheGatewaysLinksAndItsUpstreamWifi() throws Exception {
		startBound();
		// Turns location mode on in the emulated secure settings before the Wi-Fi page reads the
		// phone's network further down.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		// The expected counts are read from the SDK, so the test does not hard-code the gateway's
		// link statistics.
		final GWStatistics links = SmartHomeClient.getGWStatistics();
		tap(main, R.id.device_item_gw_header_click);
		// Once the Zigbee line matches, the card has been filled, and the other three lines are
		// checked without waiting.
		assertTrue(await(20, () -> online(links.onlineZigbee, links.totalZigbee).equals(text(main, R.id.device_item_gw_zigbee_text))));
		assertEquals(online(links.onlineVpn, links.totalVpn), text(main, R.id.device_item_gw_vpn_text));
		assertEquals(online(links.onlineWifi, links.totalWifi), text(main, R.id.device_item_gw_wifi_text));
		assertEquals(online(links.onlineBluetooth, links.totalBluetooth), text(main, R.id.device_item_gw_bluetooth_text));
		assertTrue(await(20, () -> icon(R.id.device_item_gw_audio_online) == R.drawable.d_online));
		// a gateway working as a router has no upstream Wi-Fi (once its work mode is read)
		assertTrue(await(20, () -> !shown(R.id.device_item_gw_wifishanglian_div)));

		// as a Wi-Fi client it shows the network it joined
		assertEquals("0", SmartHomeClient.setWifiWorkMode("sta").back_errorCode);
		// Switches the gateway to client mode and gives it an upstream network, both through the
		// SDK; each call must report error code "0".
		assertEquals("0", SmartHomeClient.setWifiBackhaul("WPA2PSK", "1", "up12345", "Upstairs").back_errorCode);
		tap(main, R.id.device_item_gw_header_click);
		// The first tap collapses the card and the second expands it again, so the card re-reads
		// the work mode and upstream network.
		tap(main, R.id.device_item_gw_header_click);
		assertTrue(await(20, () -> "Upstairs".equals(text(main, R.id.device_item_gw_wifishanglian_text))));
		assertTrue(shown(R.id.device_item_gw_wifishanglian_div));
		assertEquals(R.drawable.d_online, icon(R.id.device_item_gw_wifishanglian_online));

		// the phone's own network becomes the gateway's upstream Wi-Fi
		WifiInfo phoneWifi = ShadowWifiInfo.newInstance();
		// The SSID is stored with surrounding quotes, the form WifiInfo reports; the page is
		// expected to show it with the quotes removed.
		shadowOf(phoneWifi).setSSID("\"MyHome\"");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phoneWifi);
		tap(main, R.id.device_item_gw_wifishanglian_div);
		final FloatActivity wifi = open(main, FloatActivity.class);
		assertEquals("MyHome", text(wifi, R.id.wifi_ssid_title));
		tap(wifi, R.id.wifi_ok);
		// Submitting with an empty password is refused with a toast, and the page stays open.
		assertEquals(string(R.string.pls_input_password), toast());
		type(wifi, R.id.wifi_password_title, "home12345");
		tap(wifi, R.id.wifi_ok);
		// After a successful save the page finishes by itself; closed then returns its result to
		// main.
		assertTrue(await(20, () -> wifi.isFinishing()));
		closed(wifi);
		assertTrue(await(20, () -> "MyHome".equals(text(main, R.id.device_item_gw_wifishanglian_text))));
		// Reading the backhaul back from the SDK shows that the change reached the gateway and did
		// not stop at the label.
		assertEquals("MyHome", SmartHomeClient.getWifiBackhaul().SSID);
	}

	@Test
	public void aGatewayWifiNetworkIsChangedOnceTheAdministratorIsVerified() throws Exception {
		startBound();
		final GWStatistics links = SmartHomeClient.getGWStatistics();
		tap(main, R.id.device_item_gw_header_click);
		assertTrue(await(20, () -> online(links.onlineWifi, links.totalWifi).equals(text(main, R.id.device_item_gw_wifi_text))));
		// until the work mode is read the expanded card takes the gateway for a Wi-Fi client
		assertTrue(await(20, () -> !shown(R.id.device_item_gw_wifishanglian_div)));
		// Tapping the Wi-Fi line opens the list of the gateway's networks, which loads
		// asynchronously.
		tap(main, R.id.device_item_gw_wifi_div);
		final FloatActivity list = open(main, FloatActivity.class);
		assertTrue(await(20, () -> shows(list.getWindow().getDecorView(), "MyHome")));
		assertTrue(shows(list.getWindow().getDecorView(), "IoT-MyHome"));
		// findViewById returns the first matching arrow in the hierarchy, so this edits the first
		// network in the list.
		tap(list, R.id.wifisetting_item_name_arrow);
		FloatActivity edit = open(list, FloatActivity.class);
		assertEquals("MyHome", text(edit, R.id.editwifi_now_name_text));
		// each field is needed and the two passwords must match
		tap(edit, R.id.editwifi_btn_ok);
		assertTrue(edit.findViewById(R.id.editwifi_new_name_text).hasFocus());
		type(edit, R.id.editwifi_new_name_text, "NewHome");
		type(edit, R.id.editwifi_new_password_text, "newpass88");
		type(edit, R.id.editwifi_new2_password_text, "newpass89");
		tap(edit, R.id.editwifi_btn_ok);
		// Mismatched passwords put focus on the confirmation field.
		assertTrue(edit.findViewById(R.id.editwifi_new2_password_text).hasFocus());
		type(edit, R.id.editwifi_new2_password_text, "newpass88");
		tap(edit, R.id.editwifi_btn_ok);

		// A valid form does not save straight away; it first opens the administrator page.
		final FloatActivity admin = open(edit, FloatActivity.class);
		type(admin, R.id.admin_body_account, PHONE);
		type(admin, R.id.admin_body_password, "wrong99");
		tap(admin, R.id.admin_ok);
		assertTrue(await(20, () -> string(R.string.account_error).equals(toast())));
		// A wrong administrator password leaves the page open so the user can retry.
		assertFalse(admin.isFinishing());
		type(admin, R.id.admin_body_password, "secret1");
		tap(admin, R.id.admin_ok);
		assertTrue(await(20, () -> admin.isFinishing()));
		closed(admin);
		assertTrue(await(20, () -> string(R.string.modify_success).equals(toast())));
		// The first network in the SDK's list must now carry the new name and password.
		WiFiInfo home = SmartHomeClient.getWifis().lst.get(0);
		assertEquals("NewHome", home.ssid);
		assertEquals("newpass88", home.password);
	}

	@Test
	public void theFaultBarOpensTheHelpForNoNetworkAndForAnUnreachableGateway() throws Exception {
		startBound();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the real active network so it can be restored later in the test.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Sets the shadow's active network to a disconnected Wi-Fi network, then broadcasts
		// CONNECTIVITY_ACTION so the app's receivers re-read the network state.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(300);
		assertTrue(shown(R.id.device_fault));
		assertEquals(string(R.string.invalid_network), text(main, R.id.device_fault_title));
		tap(main, R.id.device_fault_right);
		FloatActivity help = open(main, FloatActivity.class);
		assertTrue(help.findViewById(R.id.invalidnetwork_ok).isShown());
		// the help closes by itself when the network is back
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(300);
		// The help page watches the same broadcast and finishes once a network is active again.
		assertTrue(help.isFinishing());
		closed(help);

		// away from home, with the tunnel to the gateway closed
		stopDiscovery();
		broadcast(BroadcastEvent.NETWORK_TYPE, BroadcastEvent.NETWORK_INTERT_REGISTER);
		broadcast(BroadcastEvent.CONNECT_TYPE, BroadcastEvent.CONNECT_VPN_CLOSED);
		assertTrue(shown(R.id.device_fault));
		assertEquals(string(R.string.invalid_gateway_network), text(main, R.id.device_fault_title));
		tap(main, R.id.device_fault_right);
		FloatActivity gwHelp = open(main, FloatActivity.class);
		// The gateway help page repeats the fault bar's title as visible text.
		assertTrue(shows(gwHelp.getWindow().getDecorView(), string(R.string.invalid_gateway_network)));
	}
}

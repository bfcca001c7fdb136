/*
 * Drives the device tab end to end under Robolectric against local hosts launched before each test
 * and stopped after it. Most tests start with openDeviceTab, which replays registration, login and
 * home binding, clears the in-memory gateway sn and host, launches the main activity and waits for
 * rows and a metered plug's reading. Tests then act through the helpers at the bottom (row, card,
 * touch, slide, startNext) and check either the screen or the gateway's resource values read back
 * through SmartHomeClient. Rows are found by their title text, so device names in the assertions
 * serve as lookup keys.
 */
package com.selvemex.smarthome.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.smarthomemobile.js.WebJS;
import com.suke.widget.SwitchButton;
import com.torvivex.smarthomemobile.AppTestBase;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device tab as a user bound to the stand-in gateway sees it: rows, controls, live events, camera, detail page. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest extends AppTestBase {
	/**
	 * The account registered in boundBefore; the web bridge test expects it back as "mobile".
	 */
	private static final String PHONE = "13800000002";
	/**
	 * Gateway device ids used for resource read-back and for the online and sensor toggles.
	 */
	private static final String LIGHT = "00158D0001A2B304", WATER = "00158D0001A2B303", BLIND = "00158D0001A2B30B",
			PANEL = "00158D0001A2B30D", SIREN = "00158D0001A2B30C";
	private Hosts hosts;
	/**
	 * One buffer handed both to launchHosts and to registerAndLogin, so registration reads from
	 * what the hosts write.
	 */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	/**
	 * Set by startMain; every view lookup goes through its decor view, so it is null until a test
	 * starts the app.
	 */
	private MainActivity main;

	@Before
	public void startHosts() throws Exception {
		// Fresh hosts per test, so state such as offline devices or deleted rows does not leak
		// between tests.
		hosts = launchHosts(sms);
	}

	@After
	public void stopHosts() {
		stopAll(hosts);
	}

	/** registered, logged in and bound at home by an earlier run; the app is started again */
	private void boundBefore() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		// Clearing these makes the started app obtain the gateway again rather than reuse values
		// left in this process.
		SDKConfig.sn = null;
		SDKConfig.host = null;
		SettingUtil.putBoolean(app, "isstarted", true);
	}

	/** the app starts on the device tab and lists the rows */
	private void openDeviceTab() throws Exception {
		boundBefore();
		main = startMain();
		// Both a camera row and the blind row must exist before the list counts as shown.
		assertTrue("device rows shown", await(40, () -> row("车库摄像头") != null && row("电动窗帘") != null));
		// the rows' values come from the gateway one by one
		assertTrue(await(20, () -> text(row("计量插座"), R.id.device_itemsub_detail_pw_value).contains("35.2")));
	}

	@Test
	public void theTabListsEveryDeviceByRoomWithTheStateOfItsResources() throws Exception {
		openDeviceTab();
		List<String> rooms = new ArrayList<String>();
		collect(main.getWindow().getDecorView(), R.id.device_layout_title, rooms);
		// collect walks in view order, so this string is the order of room headers on screen.
		assertEquals("[客厅, 厨房, 卧室, 门口, 后院]", rooms.toString());
		assertEquals("正常", text(row("水浸传感器"), R.id.device_itemsub_contact_status_text));
		assertEquals("异常", text(row("二氧化碳传感器"), R.id.device_itemsub_contact_status_text));
		assertEquals("关闭", text(row("门窗传感器"), R.id.device_itemsub_contact_status_text));
		assertEquals("关闭", text(row("智能门锁"), R.id.device_itemsub_contact_status_text));
		assertEquals(View.VISIBLE, row("门窗传感器").findViewById(R.id.device_itemsub_cell).getVisibility());
		assertEquals(60, ((SeekBar) row("调光灯").findViewById(R.id.device_itemsub_seekbar)).getProgress());
		assertEquals(30, ((SeekBar) row("电动窗帘").findViewById(R.id.device_itemsub_seekbar)).getProgress());
		assertEquals("电量 12.50 kWh", text(row("计量插座"), R.id.device_itemsub_detail_pl_value));
		// Polled, because the card's switch state arrives after the rows.
		assertTrue(await(5, () -> ((SwitchButton) card("计量插座").findViewById(R.id.device_item_switch)).isChecked()));
		// The water sensor's card has no master switch.
		assertEquals(View.GONE, card("水浸传感器").findViewById(R.id.device_item_switch).getVisibility());
		assertEquals(View.VISIBLE, row("声光报警器").findViewById(R.id.device_itemsub_switch).getVisibility());
		// The panel's row carries a lamp-status view; the control test arms it by clicking the
		// title.
		assertNotNull("the security panel is armed by its title", row("安防主机").findViewById(R.id.device_itemsub_lamp_status));
		assertEquals("在线", text(row("调光灯"), R.id.device_itemsub_status_text));
	}

	@Test
	public void aGatewayThatDoesNotAnswerShowsTheFailureUntilRetried() throws Exception {
		boundBefore();
		// Stopping the hosts before launch keeps the tab in its loading state.
		hosts.stop();
		main = startMain();
		View fail = main.findViewById(R.id.device_fail_layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.device_loading_layout).getVisibility());
		// idle advances 31000 ms so the tab stops waiting and shows the failure layout.
		idle(31000);
		assertEquals(View.VISIBLE, fail.getVisibility());
		// Hosts come back before the retry so the reload has something to reach; only the switch
		// back to loading is asserted.
		hosts = launchHosts(sms);
		main.findViewById(R.id.device_fail_ok).performClick();
		assertEquals(View.GONE, fail.getVisibility());
		assertEquals("loading again", View.VISIBLE, main.findViewById(R.id.device_loading_layout).getVisibility());
	}

	@Test
	public void controlsWriteToTheGatewayAndAFailedWriteRevertsWithTheMessage() throws Exception {
		openDeviceTab();
		touch(row("调光灯").findViewById(R.id.device_itemsub_switch));
		// Each control is verified by reading the value back from the gateway, not from the
		// widget.
		assertTrue("light on", await(10, () -> value(LIGHT, "oic.r.switch.binary").getBoolean("value")));
		slide((SeekBar) row("调光灯").findViewById(R.id.device_itemsub_seekbar), 85);
		assertTrue("brightness", await(10, () -> value(LIGHT, "oic.r.light.brightness").getInt("brightness") == 85));
		slide((SeekBar) row("电动窗帘").findViewById(R.id.device_itemsub_seekbar), 70);
		assertTrue("blind", await(10, () -> value(BLIND, "oic.r.openlevel").getInt("openLevel") == 70));
		touch(row("声光报警器").findViewById(R.id.device_itemsub_switch));
		assertTrue("siren armed", await(10, () -> value(SIREN, "oic.r.alarm").getBoolean("status")));
		row("安防主机").findViewById(R.id.device_itemsub_title).performClick();
		assertTrue("panel armed", await(10, () -> value(PANEL, "oic.r.alarm").getBoolean("status")));

		// the light drops off the network: the gateway refuses the write, the slider goes back
		hosts.gateway().setOnline(LIGHT, false);
		SeekBar brightness = (SeekBar) row("调光灯").findViewById(R.id.device_itemsub_seekbar);
		// With the light offline the gateway refuses the write: the toast appears and the slider
		// returns to 85, the last accepted value.
		slide(brightness, 20);
		assertTrue(await(10, () -> "设备不在线".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(85, brightness.getProgress());
	}

	@Test
	public void gatewayEventsOverTheBrokerUpdateTheRows() throws Exception {
		openDeviceTab();
		// The events below travel over the broker, so they are produced only once the client's MQ
		// service is active.
		assertTrue("MQ", await(30, () -> SmartHomeClient.isMQServiceActive()));
		hosts.gateway().sensor(WATER, true);
		boolean shown = await(15, () -> "异常".equals(text(row("水浸传感器"), R.id.device_itemsub_contact_status_text)));
		assertTrue("water alarm shown: " + text(row("水浸传感器"), R.id.device_itemsub_contact_status_text), shown);
		// This id is not among the constants; the row checked shows it is the wall switch's.
		hosts.gateway().setOnline("00158D0001A2B301", false);
		assertTrue("offline shown", await(15, () -> "离线".equals(text(row("墙壁开关"), R.id.device_itemsub_status_text))));
		// Same id as SIREN: once offline, its row's switch is disabled.
		hosts.gateway().setOnline("00158D0001A2B30C", false);
		assertTrue(await(15, () -> !row("声光报警器").findViewById(R.id.device_itemsub_switch).isEnabled()));
	}

	@Test
	public void aCameraPlaysStopsAndSwitchesAndOneWithoutStreamSaysSo() throws Exception {
		openDeviceTab();
		View play1 = row("摄像头").findViewById(R.id.device_itemsub_play);
		View play2 = row("后院摄像头").findViewById(R.id.device_itemsub_play);
		// Starting a second camera hides the first row's detail area; pressing play again on the
		// playing camera stops it.
		play1.performClick();
		assertTrue(await(10, () -> SmartPlayer.isPlaying() && SmartPlayer.playUrl.endsWith("/live/cam1")));
		assertEquals(View.VISIBLE, row("摄像头").findViewById(R.id.device_itemsub_detail_div).getVisibility());
		play2.performClick();
		assertTrue(await(10, () -> SmartPlayer.isPlaying() && SmartPlayer.playUrl.endsWith("/live/cam2")));
		assertEquals(View.GONE, row("摄像头").findViewById(R.id.device_itemsub_detail_div).getVisibility());
		play2.performClick();
		assertTrue(!SmartPlayer.isPlaying());
		// The garage camera has no stream: a failure toast appears and its detail area stays
		// hidden.
		row("车库摄像头").findViewById(R.id.device_itemsub_play).performClick();
		assertTrue(await(10, () -> "播放摄像头视频失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, row("车库摄像头").findViewById(R.id.device_itemsub_detail_div).getVisibility());
	}

	@Test
	public void aRowOpensTheDevicesWebAppWhoseBridgeAnswersThePage() throws Exception {
		openDeviceTab();
		row("调光灯").findViewById(R.id.device_itemsub_div).performClick();
		// The row click opens the device's web app from the gateway's port, with the device id in
		// the URL.
		Activity web = startNext();
		WebView wv = web.findViewById(R.id.web_page);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + Hosts.GATEWAY_PORT + "/home/apps/app.light.dimmer/index.html"));
		assertTrue(url, url.contains(LIGHT));
		WebJS bridge = (WebJS) shadowOf(wv).getJavascriptInterface("WebJS");
		// getBaseInfo returns JSON with the phone, the VPN user name from SDKConfig and the
		// gateway address.
		JSONObject info = new JSONObject(bridge.getBaseInfo());
		assertEquals(PHONE, info.getString("mobile"));
		assertEquals(SDKConfig.vpnusername, info.getString("vpn_username"));
		assertEquals("127.0.0.1:" + Hosts.GATEWAY_PORT, info.getString("server"));
		// The bridge reports player state back into the page by loading javascript:onVideoStatus,
		// with 1 after play and 3 after stop.
		bridge.playVideoInWebPage("rtsp://127.0.0.1:8554/live/cam1", 0);
		idle(500);
		assertTrue(SmartPlayer.isPlaying());
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:onVideoStatus(1,"));
		bridge.stopVideo();
		idle(100);
		assertTrue(!SmartPlayer.isPlaying() && shadowOf(wv).getLastLoadedUrl().startsWith("javascript:onVideoStatus(3,"));
		// setParameter and getParameter round-trip a value through the bridge.
		bridge.setParameter("volume", 7);
		assertEquals(7, bridge.getParameter("volume"));
	}

	@Test
	public void aNewerAppVersionUpgradesAndADeviceIsDeletedAfterItsConfirmDialog() throws Exception {
		openDeviceTab();
		View badge = row("计量插座").findViewById(R.id.device_itemsub_new);
		assertTrue("update badge", await(10, () -> badge.getVisibility() == View.VISIBLE));
		// The badge is shown for a newer app version; after upgrading, the list reloads without
		// it.
		badge.performClick();
		assertTrue(await(10, () -> "升级成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue("badge gone after the reload", await(10, () -> row("计量插座").findViewById(R.id.device_itemsub_new).getVisibility() == View.GONE));

		// A long click opens a dialog whose delete button leads to a confirm dialog naming the
		// device.
		row("水浸传感器").findViewById(R.id.device_itemsub_div).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn_yes).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定删除“水浸传感器”吗？", ((TextView) confirm.findViewById(R.id.dialog_confirm_message)).getText().toString());
		confirm.findViewById(R.id.dialog_confirm_yes).performClick();
		assertTrue("row gone", await(10, () -> row("水浸传感器") == null));
		// After deletion the gateway itself answers DEVICE_NOT_FOUND, not just the list.
		assertEquals("DEVICE_NOT_FOUND", SmartHomeClient.getDeviceResourceValue(WATER, "oic.r.sensor.water", "").errorCode);
	}

	@Test
	public void aDeviceAddedFromTheCatalogueOpensItsGuideAndJoinsTheList() throws Exception {
		openDeviceTab();
		main.findViewById(R.id.device_title_add).performClick();
		Activity page = startNext();
		GridView grid = page.findViewById(R.id.newdevice_items);
		// The catalogue holds 3 entries; typing the search text narrows it to 1.
		assertTrue("catalogue", await(10, () -> grid.getAdapter().getCount() == 3));
		((EditText) page.findViewById(R.id.newdevice_search)).setText("灯");
		idle(100);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue("guide page", await(10, () -> shadowOf(main).peekNextStartedActivity() != null));
		WebView guide = startNext().findViewById(R.id.web_page);
		String url = shadowOf(guide).getLastLoadedUrl();
		// The guide URL carries the app id and ends with the gateway's install id.
		assertTrue(url, url.contains("/home/apps/app.light.dimmer/guide.html?id=app.light.dimmer") && url.endsWith("&installId=install-1"));
		// The new device has no room yet, so it appears under a header titled 其他.
		assertTrue("the new light joins under 其他", await(15, () -> find(main.getWindow().getDecorView(), R.id.device_layout_title, "其他") != null));
	}

	/* ---------------- the phone ---------------- */

	/** the next page the app opened, past other screens it started meanwhile (e.g. the VPN consent when a discovery round is late) */
	private Activity startNext() throws Exception {
		// A one-slot array lets the lambda hand the found intent out.
		final Intent[] page = new Intent[1];
		assertTrue("a page was opened", await(10, () -> {
			// Drains every queued start intent, skipping all but the first FloatActivity one.
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && FloatActivity.class.getName().equals(i.getComponent().getClassName())) {
					page[0] = i;
					return true;
				}
			}
			return false;
		}));
		// The page is built from that intent; idle lets it finish loading.
		Activity a = Robolectric.buildActivity(FloatActivity.class, page[0]).setup().get();
		idle(500);
		return a;
	}

	private JSONObject value(String id, String rt) throws Exception {
		// The message is parsed as JSON, so callers must ask for a resource that exists.
		ResponseData rd = SmartHomeClient.getDeviceResourceValue(id, rt, "");
		return new JSONObject(rd.message);
	}

	/** the row (device_itemsub root) whose title is the device's name */
	private View row(String name) {
		TextView title = find(main.getWindow().getDecorView(), R.id.device_itemsub_title, name);
		if (title == null) {
			return null;
		}
		View v = title;
		// Climbs until the parent is device_item_div, so the row is that container's direct child;
		// without such an ancestor it climbs to the root.
		while (v.getParent() instanceof View && ((View) v.getParent()).getId() != R.id.device_item_div) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** the card (device_item_multi) holding the named device's row */
	private View card(String name) {
		View v = row(name);
		// Climbs from the row to the enclosing device_item; the named row must exist.
		while (v.getId() != R.id.device_item) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Depth-first; the first match in child order wins.
	 */
	private static TextView find(View v, int id, String text) {
		if (v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView hit = find(((ViewGroup) v).getChildAt(i), id, text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/**
	 * Pre-order, so texts come out in on-screen order.
	 */
	private static void collect(View v, int id, List<String> texts) {
		if (v.getId() == id && v instanceof TextView) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, texts);
			}
		}
	}

	private static String text(View row, int id) {
		// A missing row yields "", so await conditions can compare without null checks.
		return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
	}

	/** a finger on the switch: it reacts to touches, not to performClick */
	private static void touch(View v) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down and up at the view's centre, 60 ms apart.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		idle(300);
	}

	/** a finger drags the slider to the value and lifts */
	private static void slide(SeekBar bar, int progress) {
		// The shadow exposes the real listener; calling it around setProgress makes the
		// stop-tracking handler see the new value, as a drag would.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
		idle(100);
	}
}

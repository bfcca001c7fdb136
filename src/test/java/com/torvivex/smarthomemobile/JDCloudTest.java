/*
 * Robolectric tests that drive the app's JD account flows end to end: authorising, a refused
 * password, reauthorising an expired token, adding a device type through its guide, configuring
 * devices through the JDJS bridge, and unbinding a device. Before each test the hosts are
 * launched, the phone registers and logs in, the gateway is bound at home and MainActivity starts;
 * after it the hosts stop. Pages are reached as the app opens them: loading a page starts a
 * FloatActivity, and opened() consumes that intent and builds the activity from it. Assertions
 * check both the views and what the gateway and the JD cloud recorded.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jd.smartcloudmobilesdk.authorize.AuthorizeActivity;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.PlatformTokenInfo;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.page.AuthorizePage;
import com.selvemex.smarthome.page.JYDevicePage;
import com.selvemex.smarthome.page.NewDevicePage;
import com.selvemex.smarthomemobile.js.JDJS;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The JD cloud jobs, through the pages as the app opens them, against the stand-in JD cloud and gateway. */
@RunWith(RobolectricTestRunner.class)
public class JDCloudTest extends AppTestBase {
	private static final String PHONE = "13800000016";
	/**
	 * The JD user id the JD login hands back; it must reappear in the gateway's token record, the
	 * cloud's push, the saved setting and the guide URL.
	 */
	private static final String JD_UID = "jd_5501283";
	private Hosts hosts;
	/**
	 * Collects the SMS text the hosts send; it is handed to both launchHosts and registerAndLogin.
	 */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	/**
	 * Every page this test opens is started from this activity, so opened() reads its started
	 * intents.
	 */
	private MainActivity main;

	@Before
	public void startBound() throws Exception {
		// Order matters: the hosts must be up before registering, and the gateway must be bound
		// before MainActivity starts so it opens at home.
		hosts = launchHosts(sms);
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		main = startAtHome();
	}

	@After
	public void stopHosts() {
		stopAll(hosts);
	}

	/** the float page the app opened last */
	private FloatActivity opened() throws Exception {
		// peek does not consume the intent, so the wait can poll; getNextStartedActivity then
		// removes it, and the next opened() sees only later starts.
		assertTrue("a page opened", await(20, () -> shadowOf(main).peekNextStartedActivity() != null));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), intent.getComponent().getClassName());
		// Building from the same intent gives the FloatActivity the extras that name the page to
		// show; setup() runs it through create, start and resume.
		return Robolectric.buildActivity(FloatActivity.class, intent).setup().get();
	}

	/** signs in on the JD login screen the SDK opened */
	private void signIn(String password) throws Exception {
		// The SDK starts its login from the application context, so its intent is read from app
		// rather than from main.
		assertTrue("JD login opened", await(10, () -> shadowOf(app).peekNextStartedActivity() != null));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
		((EditText) login.findViewById(android.R.id.text1)).setText("jduser");
		((EditText) login.findViewById(android.R.id.text2)).setText(password);
		// Submitting here returns at once; callers wait for the outcome themselves.
		login.findViewById(android.R.id.button1).performClick();
	}

	/** MyPage → 第三方授权 → 京东设备, signed in as the JD user */
	private FloatActivity authorise() throws Exception {
		// A null argument loads the page with no extra data; the page's FloatActivity is then
		// started from main.
		AuthorizePage.getInstance().load(null);
		final FloatActivity page = opened();
		// The connect marker shows while the JD account is not yet authorised; it turning GONE
		// below is the sign that authorisation finished.
		assertTrue(await(10, () -> page.findViewById(R.id.authorize_jingdong_connect).getVisibility() == View.VISIBLE));
		page.findViewById(R.id.authorize_jingdong).performClick();
		signIn("jd123456");
		assertTrue("authorised", await(20, () -> page.findViewById(R.id.authorize_jingdong_connect).getVisibility() == View.GONE));
		return page;
	}

	/** NewDevicePage (DevicePage's add button) with its JD tile tapped */
	private void tapJDTile() throws Exception {
		NewDevicePage.getInstance().load(null);
		FloatActivity page = opened();
		final GridView grid = page.findViewById(R.id.newdevice_items);
		assertTrue(await(10, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		// The JD tile must be the grid's first item, because the click below always takes position
		// 0.
		assertEquals(page.getString(R.string.device_jd), ((NewDevice) grid.getAdapter().getItem(0)).name);
		// A null view with position 0 and id 0 is enough for the grid's item click listener to
		// run.
		grid.performItemClick(null, 0, 0);
	}

	/** the JD devices page the JD tile opens, with its one JD device type */
	private FloatActivity jdDevicesPage() throws Exception {
		// The authorise page is closed first so that the next started activity opened() finds is
		// the one the tile opens.
		authorise().exit();
		tapJDTile();
		final FloatActivity jd = opened();
		// Exactly one tile must be listed: the single JD device type.
		assertTrue(await(10, () -> views(jd, R.id.newdevice_item).size() == 1));
		return jd;
	}

	/** the script call the page got last, once it starts with start and holds part */
	private static String event(final WebView web, final String start, final String part) throws Exception {
		// Waits until the last loaded URL is a call to onConfigEvent whose argument list begins
		// with start and that holds part; with start "1,1," and part "" any URL beginning
		// "javascript:onConfigEvent(1,1," matches, since every string contains "".
		assertTrue(start + " " + part, await(10, () -> {
			String url = shadowOf(web).getLastLoadedUrl();
			return url != null && url.startsWith("javascript:onConfigEvent(" + start) && url.contains(part);
		}));
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Depth-first walk that adds v itself and then every descendant whose id matches, in child
	 * order, into found, which it also returns.
	 */
	private static List<View> views(View v, int id, List<View> found) {
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				views(((ViewGroup) v).getChildAt(i), id, found);
			}
		}
		return found;
	}

	private static List<View> views(Activity a, int id) {
		// Starts from the decor view, so the search covers the activity's whole window but not
		// separate dialog windows.
		return views(a.getWindow().getDecorView(), id, new java.util.ArrayList<View>());
	}

	/**
	 * Simulates a downward drag of 1190 pixels: down at y 10, moves to 400 and 1200, up at 1200,
	 * all at x 100 with one timestamp.
	 */
	private static void pullDown(View layout) {
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_MOVE, 1200 }, { MotionEvent.ACTION_UP, 1200 } }) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
			// The events go straight to the layout's own onTouchEvent rather than through
			// dispatch, so its children cannot take them.
			layout.onTouchEvent(e);
			// Each obtained event goes back to the shared pool once handled.
			e.recycle();
		}
	}

	@Test
	public void authorisingTheJDAccountKeepsTheTokenOnTheGatewayAndPushesTheUser() throws Exception {
		FloatActivity page = authorise();
		// Expects the success toast to be the latest one shown.
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		PlatformTokenInfoList records = SmartHomeClient.getPlatformTokenInfos();
		// A single authorisation must leave exactly one platform token record on the gateway.
		assertEquals(1, records.pInfos.size());
		PlatformTokenInfo record = records.pInfos.get(0);
		assertEquals("京东小明", record.platform);
		assertEquals(JD_UID, record.userid);
		// time and expiresTime are in seconds, so their sum times 1000 is the expiry in
		// milliseconds, compared with the current time.
		assertTrue((record.time + record.expiresTime) * 1000 > System.currentTimeMillis());
		// the JD cloud took the signed push of this user
		List<Map<String, Object>> pushes = hosts.jd().pushes();
		// Exactly one signed push reached the JD cloud, and it names the same JD user.
		assertEquals(1, pushes.size());
		assertEquals(JD_UID, pushes.get(0).get("uid"));
		// the new token, not the locals' copy, is what the page keeps
		assertEquals(JD_UID, SettingUtil.getString(app, "jd_userid"));
		// authorised: the row opens the JD devices on the gateway
		page.findViewById(R.id.authorize_jingdong).performClick();
		opened();
		assertTrue(JYDevicePage.getCurrentPage() instanceof JYDevicePage);
	}

	@Test
	public void aWrongJDPasswordIsRefusedOnTheLoginScreen() throws Exception {
		AuthorizePage.getInstance().load(null);
		final FloatActivity page = opened();
		assertTrue(await(10, () -> page.findViewById(R.id.authorize_jingdong_connect).getVisibility() == View.VISIBLE));
		page.findViewById(R.id.authorize_jingdong).performClick();
		// A short idle instead of a wait: the click has to start the login before its intent can
		// be read.
		idle(100);
		// Read from app, since the SDK starts its login from the application context.
		Intent intent = shadowOf(app).getNextStartedActivity();
		final Activity login = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
		((EditText) login.findViewById(android.R.id.text1)).setText("jduser");
		((EditText) login.findViewById(android.R.id.text2)).setText("wrong");
		login.findViewById(android.R.id.button1).performClick();
		assertTrue(await(10, () -> "账号或密码错误".equals(((TextView) login.findViewById(android.R.id.message)).getText().toString())));
		// The refused login stays open so that the password can be entered again.
		assertFalse(login.isFinishing());
		// A refused login must leave no token record behind.
		assertEquals(0, SmartHomeClient.getPlatformTokenInfos().pInfos.size());
	}

	@Test
	public void theBaiduSpeakerRowOpensTheSpeakerInstallPage() throws Exception {
		AuthorizePage.getInstance().load(null);
		// The connect row starts a second FloatActivity; the next opened() call below consumes
		// that one, not the authorise page.
		opened().findViewById(R.id.authorize_baidu_connect).performClick();
		String url = shadowOf((WebView) opened().findViewById(R.id.web_page)).getLastLoadedUrl();
		assertTrue(url, url.contains("/home/baidu/speaker/index.html#/install"));
	}

	@Test
	public void anExpiredTokenReauthorisesFromTheJDTile() throws Exception {
		authorise().exit();
		PlatformTokenInfo record = SmartHomeClient.getPlatformTokenInfos().pInfos.get(0);
		// Now in seconds minus 31 days (31 × 24 × 3600 = 2,678,400 s); keeping expiresTime, the
		// record's end moves back by the same amount, so the tile treats the token as expired.
		long lastMonth = System.currentTimeMillis() / 1000 - 31L * 24 * 3600;
		// A code of 0 from the gateway means the record was rewritten.
		assertEquals(0, SmartHomeClient.modifyPlatformTokenInfo(record.platform, record.accessToken, record.userid,
				record.refreshToken, lastMonth, record.expiresTime).code);
		tapJDTile();
		// With the token expired, the tile opens the JD login again instead of going straight to
		// the devices.
		signIn("jd123456");
		opened();
		// After the new sign-in the current page must be the JD devices page.
		assertTrue(AuthorizePage.getCurrentPage() instanceof com.selvemex.smarthome.page.JDDevicePage);
		record = SmartHomeClient.getPlatformTokenInfos().pInfos.get(0);
		assertTrue((record.time + record.expiresTime) * 1000 > System.currentTimeMillis());
		// One push per authorisation: the first one and this reauthorisation.
		assertEquals(2, hosts.jd().pushes().size());
	}

	@Test
	public void theJDDevicePageAddsATypeThroughItsGuideAndRevokes() throws Exception {
		final FloatActivity jd = jdDevicesPage();
		// A refresh reloads the device types, which must not add a second tile for the same type.
		pullDown(jd.findViewById(R.id.jddevice_pulltorefresh));
		idle(1500);
		assertTrue(await(10, () -> views(jd, R.id.newdevice_item).size() == 1));
		// The extra sleep and idle give any late second reload time to finish, so a duplicate tile
		// would show up in the count below.
		Thread.sleep(500);
		idle(500);
		assertEquals("a refresh leaves one tile", 1, views(jd, R.id.newdevice_item).size());
		assertEquals("空气净化器", ((TextView) views(jd, R.id.newdevice_item_text).get(0)).getText().toString());

		views(jd, R.id.newdevice_item).get(0).performClick();
		FloatActivity guide = opened();
		String url = shadowOf((WebView) guide.findViewById(R.id.web_page)).getLastLoadedUrl();
		// The guide URL must carry the device type's guide page, an installId parameter and, at
		// its very end, the JD user id.
		assertTrue(url, url.contains("/home/apps/app.jd.purifier/guide.html") && url.contains("&installId=")
				&& url.endsWith("&userid=" + JD_UID));
		guide.exit();

		jd.findViewById(R.id.jddevice_unauthorize).performClick();
		// Revoking asks for confirmation first; the prompt that follows shows the outcome.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_yes).performClick();
		assertTrue(await(10, () -> {
			TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_prompt_message);
			return message != null && jd.getString(R.string.unauthorize_success).equals(message.getText().toString());
		}));
		// A successful revoke removes the JD token record from the gateway.
		assertEquals(0, SmartHomeClient.getPlatformTokenInfos().pInfos.size());
	}

	@Test
	public void theGuidePageSetsUpJDDevicesThroughTheJDJSBridge() throws Exception {
		views(jdDevicesPage(), R.id.newdevice_item).get(0).performClick();
		WebView web = opened().findViewById(R.id.web_page);
		// The page registers its bridge with the WebView under the name "JDJS"; the test calls it
		// directly, as a script would.
		JDJS bridge = (JDJS) shadowOf(web).getJavascriptInterface("JDJS");
		// Wi-Fi setup by the product's config type: the purifier joins the home's Wi-Fi and is bound
		bridge.startConfigWifiDevice("MyHome", "home1234", "JDPURIFIER1");
		// Event "1,1," reports a configured device with its address and name in quotes.
		event(web, "1,1,", "\"A4:50:46:00:10:01\",\"京东微联空气净化器\"");
		// with a wrong password nothing joins
		bridge.startConfigWifiDevice("MyHome", "nothome", "JDGATEWAY1");
		// Event code 4 is what a wrong Wi-Fi password yields; the empty part matches any such
		// call.
		event(web, "4,", "");
		bridge.startConfigWifiDevice("MyHome", "home1234", "JDGATEWAY1");
		// Splitting on quotes makes element 1 the first quoted argument: from
		// onConfigEvent(1,1,"X",… it yields X, the gateway's feed id used below.
		String gateway = event(web, "1,1,", "A4:50:46:00:30:01").split("\"")[1];
		// the gateway list holds the gateways only
		bridge.getGWList(1);
		// The list is a JSON string inside the script call, so its quotes reach the URL escaped
		// with backslashes; it must hold only the one gateway.
		assertTrue(event(web, "10,", "").contains("[{\\\"product_uuid\\\":\\\"JDGATEWAY1\\\",\\\"feed_id\\\":\\\"" + gateway + "\\\"}]"));
		// a Zigbee sub-device through that gateway; a kind it does not support is refused
		assertEquals(1, bridge.startConfigZigbeeDevice("JDGATEWAY1", gateway, "JDDOOR0001"));
		event(web, "1,1,", "00:12:4B:00:40:01");
		bridge.startConfigZigbeeDevice("JDGATEWAY1", gateway, "JDPLUG0001");
		// Event code 8 reports a refused kind, naming its product.
		event(web, "8,", "JDPLUG0001");
		// The one device already bound to the JD account, plus the purifier, the gateway and the
		// door sensor configured here; the refused plug is not bound.
		assertEquals(1 + 3, hosts.jd().devicesOf(JD_UID).size());
	}

	@Test
	public void deletingAJDDeviceFromTheDeviceTabUnbindsItFromTheJDAccount() throws Exception {
		// the gateway's JD device, bound to the JD account (stubs/hosts/gateway.json, jd.json), listed once authorised
		final FloatActivity authorize = authorise();
		// Authorised, the JD row opens the JD devices on the gateway.
		authorize.findViewById(R.id.authorize_jingdong).performClick();
		final FloatActivity jy = opened();
		assertTrue(await(10, () -> views(jy, R.id.jydevice_item_title).size() == 1));
		final String name = ((TextView) views(jy, R.id.jydevice_item_title).get(0)).getText().toString();
		assertEquals("空气净化器", name);
		jy.exit();
		authorize.exit();
		// The JD cloud holds that device under the JD user before deletion.
		assertEquals("900000000001", hosts.jd().devicesOf(JD_UID).get(0).get("feed_id"));

		// long-press its row on the device tab, delete, confirm
		final View[] row = new View[1];
		assertTrue(await(20, () -> {
			for (View title : views(main, R.id.device_itemsub_title)) {
				if (name.equals(((TextView) title).getText().toString())) {
					// The title sits inside the row; walking up the parents to the row container
					// gives the view that answers the long press.
					row[0] = (View) title.getParent();
					while (row[0].getId() != R.id.device_itemsub_div) {
						row[0] = (View) row[0].getParent();
					}
					return true;
				}
			}
			return false;
		}));
		// Long press opens the delete dialog; its yes opens a confirmation, whose yes deletes.
		row[0].performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_btn_yes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_yes).performClick();
		// the JD cloud refuses to unbind an online device unless forced (2011): the app retries forced
		assertTrue("unbound", await(20, () -> hosts.jd().devicesOf(JD_UID).isEmpty()));
	}
}

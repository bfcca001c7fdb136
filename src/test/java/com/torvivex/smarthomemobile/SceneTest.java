/*
 * Drives MainActivity's scene tab and the catalogue it opens under Robolectric, against hosts
 * launched before each test and stopped after it. Most tests register, bind and start on the tab
 * through AppTestBase helpers, then tap tabs by their visible labels and await changes both in the
 * views and in the gateway's scene list. Activities the app starts are checked by intent, then
 * built with open(), which records their controllers so stopHosts can tear them down before the
 * hosts stop. The scene window is looked up among the window manager's views, not in any activity.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.HomePage;
import com.selvemex.smarthome.page.LCWebPage;
import com.selvemex.smarthome.page.NewScenePage;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The scene tab and the scene catalogue against the stand-in cloud and gateway, as a bound user sees them. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest extends AppTestBase {
	/**
	 * Used for registration, login and binding; the scene web app's URL must carry it as
	 * vpnaccount.
	 */
	private static final String PHONE = "13800000013";
	private Hosts hosts;
	/**
	 * Passed to launchHosts and registerAndLogin; the hosts print the codes they send into it.
	 */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	/**
	 * Controllers built by open(), in the order the activities were opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void startHosts() throws Exception {
		hosts = launchHosts(sms);
	}

	@After
	public void stopHosts() {
		// Tears activities down in reverse of the order they were opened, before the hosts go
		// away.
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).pause().stop().destroy();
		}
		stopAll(hosts);
	}

	/** registered, logged in and bound to the gateway at home in an earlier run; the app starts on the scene tab */
	protected MainActivity startBoundOnSceneTab() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		MainActivity main = startAtHome();
		tab(main, "场景");
		return main;
	}

	/** taps the tab that shows the name */
	protected void tab(MainActivity main, String name) {
		// The label found is usually a TextView inside the clickable tab, so parents are climbed
		// until one has a click listener; an unshown label makes find return null and this throws.
		View tab = find(main.findViewById(R.id.main_status_bar), name);
		while (!tab.hasOnClickListeners()) {
			tab = (View) tab.getParent();
		}
		tab.performClick();
		// Lets the work the click posted run before the caller checks the views.
		idle(100);
	}

	/** the started activity, run as the phone runs it */
	protected <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		// Fails here if the app asked for no activity or a different one, rather than later in the
		// test.
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, as the phone would.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		idle(100);
		return c.get();
	}

	/**
	 * Depth-first search for the first shown TextView whose text equals the given text exactly;
	 * hidden views are skipped, so labels on pages not in view don't match. Returns null when none
	 * matches.
	 */
	protected static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** the row of the list that shows the text */
	private static View row(LinearLayout list, String text) {
		// Returns the direct child holding the text, not the text view, so callers can look up
		// sibling views such as the action button by id.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void tapDialog(int id) {
		// Acts on the most recently shown dialog; the assert fails if it was already dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		idle(100);
	}

	private static void pull(View v) {
		// A downward drag: down at y 10, twelve moves from y 60 to 610 in steps of 50 (each
		// timestamped y ms after the down), then up at 610 after 700 ms, 600 px in all.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
		idle(100);
	}

	@Test
	public void theTabHintsAtBindingThenWaitsForTheGatewayFailsAndRetries() throws Exception {
		// Started without registering or binding, so the tab shows the bind hint and no add
		// button.
		MainActivity main = startMain();
		// Keeps discovery from finding a gateway, so the bound case below can only time out.
		stopDiscovery();
		tab(main, "场景");
		assertTrue(main.findViewById(R.id.home_gw_layout).isShown());
		assertFalse(main.findViewById(R.id.home_title_add).isShown());

		// bound, but the gateway is not reached: loading, then after 30 s the failure
		SDKConfig.sn = "HG2024A1B2C3";
		tab(main, "设备");
		tab(main, "场景");
		assertFalse(main.findViewById(R.id.home_gw_layout).isShown());
		assertTrue(main.findViewById(R.id.home_loading_layout).isShown());
		// After 29 s the failure is not yet shown; 1.5 s later, at 30.5 s, it is.
		idle(29000);
		assertFalse(main.findViewById(R.id.home_fail_layout).isShown());
		idle(1500);
		assertFalse(main.findViewById(R.id.home_loading_layout).isShown());
		assertTrue(main.findViewById(R.id.home_fail_layout).isShown());
		assertEquals("从网关读取数据失败", ((TextView) main.findViewById(R.id.home_fail_text)).getText().toString());

		// Confirming the failure starts loading again, and another full wait of 31 s fails again.
		main.findViewById(R.id.home_fail_ok).performClick();
		assertFalse(main.findViewById(R.id.home_fail_layout).isShown());
		assertTrue(main.findViewById(R.id.home_loading_layout).isShown());
		idle(31000);
		assertTrue(main.findViewById(R.id.home_fail_layout).isShown());
		// A pull on the refreshable list also restarts loading from the failed state.
		pull(main.findViewById(R.id.home_pulltorefresh));
		assertTrue("a pull asks again", main.findViewById(R.id.home_loading_layout).isShown());
	}

	@Test
	public void theCatalogueAddsASceneThatTheTabThenLists() throws Exception {
		final MainActivity main = startBoundOnSceneTab();
		final LinearLayout tabList = main.findViewById(R.id.home_div);
		assertTrue("the installed scene is listed", await(20, () -> row(tabList, "起夜模式") != null));
		main.findViewById(R.id.home_title_add).performClick();
		// The add button starts FloatActivity for a result, and the page it shows is the
		// NewScenePage.
		final FloatActivity catalogue = open(FloatActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		assertTrue(AbstractPage.getCurrentPage() instanceof NewScenePage);
		final LinearLayout rows = catalogue.findViewById(R.id.newscene_items);
		// The catalogue has two entries; the one not installed and the one already on the gateway
		// show different action labels.
		assertTrue(await(20, () -> rows.getChildCount() == 2));
		TextView leave = row(rows, "离家模式").findViewById(R.id.newscene_item_action);
		assertEquals("添加", leave.getText().toString());
		assertEquals("更新", ((TextView) row(rows, "起夜模式").findViewById(R.id.newscene_item_action)).getText().toString());

		// search narrows the rows and suggests the names
		((EditText) catalogue.findViewById(R.id.newscene_search)).setText("离家");
		idle(100);
		// Typing in the search box leaves one row; the list was refilled, so the row is looked up
		// again.
		assertEquals(1, rows.getChildCount());
		leave = row(rows, "离家模式").findViewById(R.id.newscene_item_action);

		leave.performClick();
		// A final copy so the lambda below can read it.
		final TextView action = leave;
		assertTrue("installed on the gateway", await(20, () -> "删除".equals(action.getText().toString())));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Two scenes now: the one already there plus the one just added.
		assertEquals(2, hosts.gateway().sceneList().size());

		// the preview plays in the full-screen player
		((EditText) catalogue.findViewById(R.id.newscene_search)).setText("");
		idle(100);
		row(rows, "离家模式").findViewById(R.id.newscene_item_play).performClick();
		Intent video = shadowOf(catalogue).getNextStartedActivity();
		// Play starts the player activity with the scene's video file as playUrl.
		assertTrue(video.getStringExtra("playUrl").endsWith("/cloud/files/scene.home.leave.mp4"));
		assertEquals("删除", ((TextView) row(rows, "离家模式").findViewById(R.id.newscene_item_action)).getText().toString());

		catalogue.findViewById(R.id.newscene_title_back).performClick();
		// Leaving the catalogue returns to the tab, which then lists the new scene.
		assertTrue("the tab lists the added scene", await(20, () -> row(tabList, "离家模式") != null));
	}

	@Test
	public void aSceneOnTheTabOpensUpgradesAndIsDeleted() throws Exception {
		final MainActivity main = startBoundOnSceneTab();
		final LinearLayout tabList = main.findViewById(R.id.home_div);
		assertTrue(await(20, () -> row(tabList, "起夜模式") != null));
		final View badge = row(tabList, "起夜模式").findViewById(R.id.scene_item_new);
		// The scene on the gateway is older than its catalogue entry, so its row shows the upgrade
		// badge.
		assertTrue("the catalogue has a newer version", await(20, () -> badge.isShown()));

		badge.performClick();
		assertTrue(await(20, () -> "升级成功".equals(ShadowToast.getTextOfLatestToast())));
		// The gateway holds a single scene, so index 0 is the upgraded one.
		assertEquals("1.1.0", ((Map<?, ?>) hosts.gateway().sceneList().get(0)).get("version"));
		assertTrue("no badge once upgraded", await(20, () -> row(tabList, "起夜模式") != null
				&& !row(tabList, "起夜模式").findViewById(R.id.scene_item_new).isShown()));

		// its web app, served by the gateway
		row(tabList, "起夜模式").findViewById(R.id.scene_item).performClick();
		// Tapping the scene opens FloatActivity for a result, this time with an LCWebPage.
		FloatActivity web = open(FloatActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		assertTrue(AbstractPage.getCurrentPage() instanceof LCWebPage);
		String url = shadowOf(findWebView(web.getWindow().getDecorView())).getLastLoadedUrl();
		// The web app is loaded from the gateway at port 18090, with the scene id and the phone as
		// query parameters.
		assertTrue(url, url.startsWith("http://127.0.0.1:18090/home/scenes/scene.night.light/index.html?id=scene.night.light&vpnaccount=" + PHONE));
		// Back on the web page returns to the HomePage rather than leaving the app.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertTrue(AbstractPage.getCurrentPage() instanceof HomePage);

		// long press, then confirm twice
		View item = row(tabList, "起夜模式").findViewById(R.id.scene_item);
		// A long press puts the row into selection; deletion then takes two dialogs, confirmed in
		// this order.
		item.performLongClick();
		assertTrue(item.findViewById(R.id.scene_item_select).isShown());
		tapDialog(R.id.dialog_delete_btn_yes);
		tapDialog(R.id.dialog_confirm_yes);
		assertTrue("deleted on the gateway and gone from the tab", await(20, () -> row(tabList, "起夜模式") == null));
		assertTrue(hosts.gateway().sceneList().isEmpty());
		// An empty list shows the blank view.
		assertTrue(main.findViewById(R.id.home_blank).isShown());
	}

	/** the view of an overlay window (one the app adds to the window manager) */
	private static View overlay(int id) {
		// Searches every window root, keeping only views inside windows of the application-overlay
		// type, so a matching id in the activity's own window is ignored.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = root.findViewById(id);
			if (v != null && root.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				return v;
			}
		}
		return null;
	}

	private static String text(int id) {
		// Throws if no overlay holds the id.
		return ((TextView) overlay(id)).getText().toString();
	}

	@Test
	public void aSceneThatRunsOnTheGatewayOpensItsWindowWithTheGatewaysImages() throws Exception {
		final MainActivity main = startBoundOnSceneTab();
		// Waits for the MQ consumer before any event is raised.
		assertTrue("MQ consumer up", await(30, () -> SmartHomeClient.isMQServiceActive()));
		// Installs the scene straight through the client, expecting code 0.
		assertEquals(0, SmartHomeClient.addScene(SmartHomeClient.getNewScene("scene.home.leave")).code);
		// Grants the draw-over-other-apps permission that overlay windows require.
		ShadowSettings.setCanDrawOverlays(true);

		// Raising this sensor on the gateway is what opens the scene window.
		hosts.gateway().sensor("00158D0001A2B303", true);
		assertTrue("scene window open", await(20, () -> overlay(R.id.scene_description) != null && overlay(R.id.scene_description).isShown()));
		assertEquals("离家模式：厨房水浸传感器检测到漏水", text(R.id.scene_description));
		assertEquals("查看详情", text(R.id.scene_detail));

		// the detail asks MainActivity to reach the gateway, then the images come from it
		overlay(R.id.scene_detail).performClick();
		assertTrue(overlay(R.id.scene_images_hint).isShown());
		// The detail button starts an intent on the application asking MainActivity to connect to
		// the gateway; Robolectric only records it, so the test delivers it to main by hand.
		Intent connect = shadowOf(app).getNextStartedActivity();
		assertEquals("connect_gw", connect.getStringExtra("cmd"));
		main.onNewIntent(connect);
		final RelativeLayout grid = (RelativeLayout) overlay(R.id.scene_images_list);
		// The grid fills from the gateway with three frames, and the hint hides once they arrive.
		assertTrue("three frames downloaded", await(20, () -> grid.getChildCount() == 3 && !overlay(R.id.scene_images_hint).isShown()));
		for (int i = 0; i < 3; i++) {
			assertNotNull(((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.scene_image_item_thumb)).getDrawable()).getBitmap());
		}

		// enlarged, paged round both ways, saved
		grid.getChildAt(1).findViewById(R.id.scene_image_item_thumb).performClick();
		assertEquals("2/3", text(R.id.scene_image_title_text));
		overlay(R.id.scene_image_title_next).performClick();
		assertEquals("3/3", text(R.id.scene_image_title_text));
		overlay(R.id.scene_image_title_next).performClick();
		assertEquals("1/3", text(R.id.scene_image_title_text));
		overlay(R.id.scene_image_title_prev).performClick();
		assertEquals("3/3", text(R.id.scene_image_title_text));
		// Saving writes one non-empty file to the public Downloads folder and shows a notice that
		// hides within 3.1 s.
		overlay(R.id.scene_image_download).performClick();
		assertTrue(overlay(R.id.scene_image_toast).isShown());
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		idle(3100);
		assertFalse(overlay(R.id.scene_image_toast).isShown());

		// back: image, grid, card, closed
		View root = overlay(R.id.scene_image).getRootView();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		root.dispatchKeyEvent(back);
		assertTrue(overlay(R.id.scene_images_layout).isShown());
		root.dispatchKeyEvent(back);
		assertTrue(overlay(R.id.scene).isShown());
		root.dispatchKeyEvent(back);
		idle(100);
		assertEquals(null, overlay(R.id.scene));
	}

	/**
	 * Depth-first search for the first WebView under the view; null when there is none.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Robolectric tests of MyPage and the pages it opens, for a logged-in phone with the gateway bound
 * at home: the family list, feedback with photos and reports, speakers, the market, the broadband
 * account, app updates, the log page and goods web pages. Setup launches the hosts, points
 * external storage at the path UpdateManager already holds and empties FileProvider's cache,
 * registers a second member and the phone, binds and starts MainActivity. Helpers click a view and
 * idle, take the FloatActivity a tap started, answer activities started for a result and check
 * whether a page request is still running.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.FloatPage;
import com.selvemex.smarthome.page.OutputLogcatPage;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MyPage and the pages it opens, as a logged-in phone with the gateway bound at home uses them. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest extends AppTestBase {
	/**
	 * MEMBER is a second account, invited into the family and removed again.
	 */
	private static final String PHONE = "13800000015", MEMBER = "13800000025";
	private Hosts hosts;
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	private MainActivity main;

	@Before
	public void startBound() throws Exception {
		hosts = launchHosts(sms);
		// the phone's storage is mounted and keeps one path; Robolectric gives each test another, while
		// UpdateManager and FileProvider keep the first they saw: give them this test's again
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The update path is read from UpdateManager's static field, and the test's external
		// storage is pointed at it.
		java.lang.reflect.Field saved = com.selvemex.smarthome.update.UpdateManager.class.getDeclaredField("savePath");
		saved.setAccessible(true);
		File storage = new File((String) saved.get(null));
		storage.mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// The member registers first so that the invitation later finds an existing account.
		registerAndLogin(MEMBER, sms);
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		main = startAtHome();
	}

	@After
	public void stopHosts() {
		stopAll(hosts);
	}

	/** the tab at index i of the bottom bar */
	private void tab(int i) {
		((ViewGroup) main.findViewById(R.id.main_status_bar)).getChildAt(i).performClick();
		// Half a second lets the tab's page load start before the caller checks it.
		idle(500);
	}

	/** the FloatActivity a tap started from the given activity, opened as the phone opens it */
	private static FloatActivity floatFrom(Activity from) {
		// Consumes the next started activity, so a second call takes the one after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), intent.getComponent().getClassName());
		FloatActivity activity = Robolectric.buildActivity(FloatActivity.class, intent).setup().get();
		idle(300);
		return activity;
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(300);
	}

	/** whether a page's request (AbstractPage.execute) is still running */
	private static boolean pageRequestRunning() {
		// Scans every live thread's stack for frames of an inner or anonymous class of
		// AbstractPage, whose names start with its name followed by "$"; one such frame anywhere
		// means a request is still running.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(AbstractPage.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void tapDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle(300);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** the phone answers an activity started for a result, as the album, camera or crop screen would */
	private static Intent answer(Activity a, String action, int result, Intent data) {
		// Takes the next activity started for a result, checks its action and delivers the result
		// with that same intent, so the caller receives it under the request code it used.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		shadowOf(a).receiveResult(started.intent, result, data);
		idle(300);
		return started.intent;
	}

	@Test
	public void theAccountShowsAndTheFamilyInvitesAndRemovesAMember() throws Exception {
		tab(3);
		assertTrue(await(10, () -> "小明".equals(text(main.getWindow().getDecorView(), R.id.my_name))));
		tap(main, R.id.my_item_family);
		FloatActivity family = floatFrom(main);
		LinearLayout rows = (LinearLayout) family.findViewById(R.id.family_items);
		// At first the family holds one row: the phone itself.
		assertTrue(await(10, () -> rows.getChildCount() == 1));

		// The message count before inviting, so that the family event's arrival can be seen below.
		int messages = SettingUtil.getInt(app, "new_msg");
		tap(family, R.id.family_add);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_addmember_value)).setText(MEMBER);
		tapDialog(R.id.dialog_addmember_ok);
		tapDialog(R.id.dialog_confirm_yes);
		assertTrue(await(10, () -> rows.getChildCount() == 2));
		assertTrue(hosts.cloud().isMember("HG2024A1B2C3", MEMBER));
		// the cloud's family event (a new message) reloads the list once more, which closes a dialog open then
		assertTrue(await(10, () -> SettingUtil.getInt(app, "new_msg") > messages && !pageRequestRunning()));
		idle(300);

		View more = rows.getChildAt(0).findViewById(R.id.family_item_more);
		// Row order is not fixed: if the first row is the phone's own account, the member is the
		// second.
		if (PHONE.equals(((com.selvemex.smarthome.bean.Account) more.getTag()).phoneNumber)) {
			more = rows.getChildAt(1).findViewById(R.id.family_item_more);
		}
		more.performClick();
		idle(300);
		// The more dialog must be the member's, shown by its phone number.
		assertEquals(MEMBER, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_more_mobile_text));
		tapDialog(R.id.dialog_more_delete);
		tapDialog(R.id.dialog_confirmdelete_ok);
		assertTrue(await(10, () -> rows.getChildCount() == 1));
		// Deleting must also remove the member on the cloud.
		assertTrue(!hosts.cloud().isMember("HG2024A1B2C3", MEMBER));
	}

	@Test
	public void feedbackTakesAnAlbumPhotoIsSubmittedAndListedInMyReports() throws Exception {
		tab(3);
		tap(main, R.id.my_item_suggest);
		FloatActivity feedback = floatFrom(main);
		// The phone number is filled in from the logged-in account.
		assertEquals(PHONE, ((EditText) feedback.findViewById(R.id.feedback_phone_text)).getText().toString());

		// the add tile, then "from the album": the album returns a photo, the crop screen writes its result
		GridView photos = (GridView) feedback.findViewById(R.id.feedback_photos);
		int cells = photos.getAdapter().getCount();
		// The add tile is the last cell of the grid.
		photos.performItemClick(null, cells - 1, cells - 1);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first entry of the menu is the album.
		menu.getListView().performItemClick(null, 0, 0);
		idle(300);
		// A real 64×48 JPEG is written so that the app has a readable image file to pass on.
		File photo = new File(Environment.getExternalStorageDirectory(), "album.jpg");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		answer(feedback, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Peek, not get, so that answer() can still consume the crop request below.
		Intent crop = shadowOf(feedback).peekNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(photo), crop.getData());
		Uri output = crop.getParcelableExtra("output");
		// The crop result is written where the crop request said to put it; the crop answer itself
		// carries no data.
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		answer(feedback, "com.android.camera.action.CROP", Activity.RESULT_OK, null);
		// The cropped photo adds one cell before the add tile.
		assertEquals(cells + 1, photos.getAdapter().getCount());

		// the description is required
		tap(feedback, R.id.feedback_ok);
		// Submitting with an empty description is stopped with a toast.
		assertEquals(feedback.getString(R.string.pls_input_feedback), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_text)).setText("灯不亮");
		tap(feedback, R.id.feedback_ok);
		assertTrue(await(10, () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_prompt_message) != null));
		assertEquals(feedback.getString(R.string.submit_success), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_prompt_message));
		tapDialog(R.id.dialog_prompt_ok);
		assertTrue(feedback.isFinishing());

		// fifty later reports: my reports shows a page of fifty, newest first, and the next on a pull up
		for (int i = 0; i < 50; i++) {
			// Fifty reports added directly through the client, code 0 each, to fill one page.
			assertEquals(0, SmartHomeClient.addFault("小明", PHONE, "", "报障 " + i).code);
		}
		tap(main, R.id.my_item_suggest);
		FloatActivity again = floatFrom(main);
		tap(again, R.id.feedback_title_myfeedback);
		// The reports page is started from main, not from the feedback page, so it is read from
		// main.
		FloatActivity mine = floatFrom(main);
		LinearLayout list = (LinearLayout) mine.findViewById(R.id.myfeedback_list);
		assertTrue(await(10, () -> list.getChildCount() == 50));
		// Newest first: the last of the fifty added heads the list.
		assertEquals("报障 49", text(list.getChildAt(0), R.id.myfeedback_item_text));
		android.widget.ScrollView scroll = (android.widget.ScrollView) mine.findViewById(R.id.myfeedback_scroll);
		// Scrolled to the bottom so that the upward drag counts as a pull up.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		long t = android.os.SystemClock.uptimeMillis();
		// Drags up from y 1200 to 10 at x 100, each event fed straight to the pull-to-refresh
		// layout.
		for (int[] step : new int[][] { { android.view.MotionEvent.ACTION_DOWN, 1200 }, { android.view.MotionEvent.ACTION_MOVE, 800 },
				{ android.view.MotionEvent.ACTION_MOVE, 10 }, { android.view.MotionEvent.ACTION_UP, 10 } }) {
			mine.findViewById(R.id.myfeedback_pulltorefresh).onTouchEvent(android.view.MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		}
		// The next page brings the 51st row: the oldest report, the one submitted through the
		// form.
		assertTrue(await(10, () -> list.getChildCount() == 51));
		View first = list.getChildAt(50);
		assertEquals("灯不亮", text(first, R.id.myfeedback_item_text));
		assertEquals(mine.getString(R.string.fault_no_accept), text(first, R.id.myfeedback_item_flag));
		// The time shows as exactly ten characters.
		assertEquals(10, text(first, R.id.myfeedback_item_time).length());
	}

	@Test
	public void speakersListSwitchControlAndDelete() throws Exception {
		tab(2);
		tap(main, R.id.device_audio_div);
		FloatActivity audio = floatFrom(main);
		LinearLayout rows = (LinearLayout) audio.findViewById(R.id.audio_div);
		assertTrue(await(10, () -> rows.getChildCount() == 1 && "客厅音箱".equals(text(rows, R.id.audio_item_title))));

		// The switch reflects the speaker's control flag, on at first.
		com.suke.widget.SwitchButton control = (com.suke.widget.SwitchButton) rows.findViewById(R.id.audio_item_switch);
		assertTrue(control.isChecked());
		control.toggle();
		// The app sets the switch's tag to the state the gateway accepted.
		assertTrue(await(10, () -> Boolean.FALSE.equals(control.getTag())));
		// The gateway's own list must now show control switched off.
		assertTrue(!SmartHomeClient.getAudios().lst.get(0).controlFlag);
		// the gateway out of reach: the switch says the operation failed
		hosts.stop();
		control.toggle();
		// With the hosts down, the toggle ends in the operation failure toast; a longer wait
		// covers the failed request.
		assertTrue(await(15, () -> audio.getString(R.string.operate_failure).equals(ShadowToast.getTextOfLatestToast())));
		// Hosts are back before the delete below.
		hosts.start();

		rows.findViewById(R.id.audio_item).performLongClick();
		idle(300);
		tapDialog(R.id.dialog_delete_btn_yes);
		// the last speaker gone, the install entry is left
		assertTrue(await(10, () -> rows.getChildCount() == 1 && rows.findViewById(R.id.audio_item_switch).getVisibility() == View.GONE));
		assertEquals(0, SmartHomeClient.getAudios().lst.size());
	}

	@Test
	public void theMarketShowsTheFailureLayoutRetriesAndOpensAGood() throws Exception {
		// The hosts stop before the tab opens, so the market's first load fails.
		hosts.stop();
		tab(1);
		View failed = main.findViewById(R.id.market_fail_layout);
		assertTrue(await(20, () -> failed.getVisibility() == View.VISIBLE));
		hosts.start();
		// After the hosts restart, the retry button loads the market again.
		tap(main, R.id.market_fail_ok);
		LinearLayout grid = (LinearLayout) main.findViewById(R.id.market_div);
		assertTrue(await(20, () -> grid.getChildCount() > 0));
		assertEquals(View.GONE, failed.getVisibility());
		// The loaded list is also kept in the settings under "marketlist".
		assertTrue(SettingUtil.getString(app, "marketlist").contains("计量插座"));

		View good = null;
		// Searches the touchable views for the market item whose title names the wanted good.
		for (View v : main.getWindow().getDecorView().getTouchables()) {
			if (v.getId() == R.id.market_item && "计量插座".equals(text(v, R.id.market_item_title))) {
				good = v;
			}
		}
		good.performClick();
		idle(300);
		FloatActivity web = floatFrom(main);
		// The good opens its own page in the web page view.
		assertEquals("http://127.0.0.1:18080/cloud/files/goods-100010002.html",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.web_page)).getLastLoadedUrl());
	}

	@Test
	public void theCarrierAccountBindsWithItsSmsCodeAndUnbinds() throws Exception {
		tab(3);
		tap(main, R.id.my_item_torvivex);
		FloatActivity carrier = floatFrom(main);
		View form = carrier.findViewById(R.id.torvivex_body_div), account = carrier.findViewById(R.id.torvivex_account_div);
		assertTrue(await(10, () -> form.getVisibility() == View.VISIBLE));
		// nothing bound yet is no failure
		assertEquals(null, ShadowToast.getLatestToast());

		tap(carrier, R.id.torvivex_item_cardid);
		((EditText) carrier.findViewById(R.id.torvivex_cardid_text)).setText("8986001234");
		tap(carrier, R.id.torvivex_code_get);
		// One matcher built on empty input and reset with the whole SMS text on each poll; group 1
		// captures the six digits of the code.
		java.util.regex.Matcher code = java.util.regex.Pattern.compile("宽带账号绑定验证码是 (\\d{6})").matcher("");
		assertTrue(await(10, () -> code.reset(sms.toString("UTF-8")).find()));
		((EditText) carrier.findViewById(R.id.torvivex_code_text)).setText(code.group(1));
		tap(carrier, R.id.torvivex_ok);
		assertTrue(await(10, () -> account.getVisibility() == View.VISIBLE));
		// Once bound, the account section shows the card id entered.
		assertEquals("8986001234", text(account, R.id.torvivex_account_typeval_value));

		tap(carrier, R.id.torvivex_unbind);
		assertTrue(await(10, () -> account.getVisibility() != View.VISIBLE && form.getVisibility() == View.VISIBLE));
		// After unbinding the gateway answers code 1 for the phone's account.
		assertEquals(1, SmartHomeClient.getGHAccount(PHONE).code);
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstallerThroughTheFileProvider() throws Exception {
		// Publishing a newer version makes the app's check show the badge.
		hosts.cloud().publishSoft("1.2.8");
		tab(3);
		View badge = main.findViewById(R.id.my_item_version_new);
		assertTrue(await(10, () -> badge.getVisibility() == View.VISIBLE));
		tap(main, R.id.my_item_version);
		assertTrue(await(10, () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_yes) != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		// The confirmation names the new version.
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_confirm_message).contains("1.2.8"));
		tapDialog(R.id.dialog_confirm_yes);
		// the phone asks the person to let the app install packages
		assertTrue(await(10, () -> shadowOf(main).getLastRequestedPermission() != null));
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(android.Manifest.permission.REQUEST_INSTALL_PACKAGES, asked[0]);
		// Answers the permission request as granted (0 is PERMISSION_GRANTED), which lets the
		// install go ahead.
		main.onRequestPermissionsResult(123, asked, new int[] { 0 });
		Intent install = shadowOf(main).getNextStartedActivity();
		// Other started activities are skipped until the install intent, the one with ACTION_VIEW.
		while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package is handed over as a content URI from the app's FileProvider, not as a file
		// path.
		assertEquals("content://com.torvivex.smarthomemobile.fileprovider/external/SmartHomeMobileUpdate.apk", install.getData().toString());
		byte[] apk = java.nio.file.Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SmartHomeMobileUpdate.apk").toPath());
		// The downloaded file starts with "PK", the signature of the ZIP format an APK uses.
		assertEquals("PK", new String(apk, 0, 2, "UTF-8"));
		// the tap is in the click log
		File clicks = new File(Environment.getExternalStorageDirectory(), "smarthomemobile/smarthomemoblie_click.log");
		// The update tap is written to the click log on external storage.
		assertTrue(await(10, () -> clicks.exists() && new String(java.nio.file.Files.readAllBytes(clicks.toPath()), "UTF-8").contains("检查更新")));
	}

	@Test
	public void tenQuickTapsOpenTheLogPageWhichReloadsTheAppLogAndSavesIt() throws Exception {
		// the app's log goes to the phone's log file, which the phone's logcat (stubs/hosts/bin) prints
		java.io.PrintStream log = new java.io.PrintStream(new FileOutputStream(System.getenv("PHONE_LOG")), true, "UTF-8");
		org.robolectric.shadows.ShadowLog.stream = log;
		try {
			tab(3);
			// Eleven taps in a row with no idle between them.
			for (int i = 0; i < 11; i++) {
				main.findViewById(R.id.my_blank).performClick();
			}
			idle(300);
			FloatActivity logs = floatFrom(main);
			assertTrue(AbstractPage.getCurrentPage() instanceof OutputLogcatPage);
			tap(logs, R.id.outputlogcat_logcat);
			TextView shown = (TextView) logs.findViewById(R.id.outputlogcat_text);
			// The page shows the reloaded log, holding MyPage's own lines.
			assertTrue(await(10, () -> shown.getText().toString().contains("I/MyPage")));
			tap(logs, R.id.outputlogcat_save);
			// The toast after saving holds the saved file's path.
			assertTrue(await(10, () -> ShadowToast.getTextOfLatestToast() != null));
			// The saved file must hold exactly what the page shows.
			assertEquals(shown.getText().toString(), new String(java.nio.file.Files.readAllBytes(new File(ShadowToast.getTextOfLatestToast()).toPath()), "UTF-8"));
		} finally {
			// Reset before closing so that later logging does not write to a closed stream.
			org.robolectric.shadows.ShadowLog.stream = null;
			log.close();
		}
	}

	@Test
	public void aGoodsWebPageGoesBackThroughItsHistoryHandsOnPaymentsAndUploadsAPhoto() throws Exception {
		tab(1);
		assertTrue(await(20, () -> ((LinearLayout) main.findViewById(R.id.market_div)).getChildCount() > 0));
		main.findViewById(R.id.market_item_torvivex).performClick();
		idle(300);
		FloatActivity web = floatFrom(main);
		android.webkit.WebView page = (android.webkit.WebView) web.findViewById(R.id.web_page);
		org.robolectric.shadows.ShadowWebView engine = shadowOf(page);
		String start = engine.getLastLoadedUrl();
		// Opening the page must not clear the WebView's cache.
		assertTrue(!engine.wasClearCacheCalled());

		// a link in the page loads in it (the engine keeps the history); the title's back goes back, then leaves
		engine.pushEntryToHistory(start);
		String link = "http://127.0.0.1:18080/cloud/files/goods-100010001.html";
		// A link the client does not take over loads in the page itself.
		if (!engine.getWebViewClient().shouldOverrideUrlLoading(page, link)) {
			page.loadUrl(link);
		}
		engine.pushEntryToHistory(link);
		tap(web, R.id.web_title_home);
		// The title's home button goes back to the first page loaded.
		assertEquals(start, engine.getLastLoadedUrl());
		tap(web, R.id.web_title_back);
		// With history to go back through, back calls goBack once and the page stays open.
		assertEquals(1, engine.getGoBackInvocations());
		assertTrue(!web.isFinishing());
		tap(web, R.id.web_title_back);
		// With no history left, back closes the page.
		assertTrue(web.isFinishing());

		main.findViewById(R.id.market_item_torvivex).performClick();
		idle(300);
		web = floatFrom(main);
		page = (android.webkit.WebView) web.findViewById(R.id.web_page);
		engine = shadowOf(page);
		// a payment link goes to the payment app
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=42"));
		Intent pay = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		assertEquals("weixin://wap/pay?prepayid=42", pay.getDataString());

		// the page's file input: the chooser offers the album and the camera, whose photo goes through the FileProvider
		Uri[][] got = new Uri[1][];
		engine.getWebChromeClient().onShowFileChooser(page, uris -> got[0] = uris, null);
		Intent chooser = shadowOf(web).peekNextStartedActivityForResult().intent;
		// The first initial intent of the chooser is the camera, whose output goes through the
		// FileProvider.
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertTrue(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).toString()
				.startsWith("content://com.torvivex.smarthomemobile.fileprovider/"));
		Uri picked = Uri.parse("file:///sdcard/DCIM/IMG_0001.jpg");
		// The chosen file's URI is passed to the file chooser's callback.
		answer(web, Intent.ACTION_CHOOSER, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, got[0][0]);

		// The exit button closes the page whatever its history.
		tap(web, R.id.web_exit);
		assertTrue(web.isFinishing());
	}
}

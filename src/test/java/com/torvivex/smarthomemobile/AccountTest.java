/*
 * Runs each account job through the page the app opens for it, against hosts started before each
 * test. The cloud writes every SMS it sends into the sms stream, where smsCode reads the latest
 * code for the test phone. Pages are opened from the intent the previous activity started and
 * identified through FloatPage's static instance map. Helpers such as registered and myTab set up
 * a prior state before a test begins. Every test ends by stopping the hosts and deleting the saved
 * login file.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.AccountPage;
import com.selvemex.smarthome.page.CanceledPage;
import com.selvemex.smarthome.page.FloatPage;
import com.selvemex.smarthome.page.LoginPage;
import com.selvemex.smarthome.page.MyPage;
import com.selvemex.smarthome.page.NoLoginDevicePage;
import com.selvemex.smarthome.page.PasswordPage;
import com.selvemex.smarthome.page.RegisterPage;
import com.selvemex.smarthome.page.WebPage;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthomemobile.util.Config;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each through its page as the app opens it, against the stand-in cloud and gateway. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	private static final String PHONE = "13800000007";
	/**
	 * Reassigned in the unreachable-cloud test, so the after-each method stops the hosts that are
	 * running at that point.
	 */
	private Hosts hosts;
	/** the phone's SMS inbox: the stand-in cloud prints the codes it sends */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();

	@Before
	public void startHosts() throws Exception {
		// Sets the SDK's context and clears the static logging-in flag, which would otherwise
		// survive from an earlier test.
		hosts = launchHosts(sms);
		SDKConfig.context = app;
		Config.isLogining = false;
	}

	@After
	public void stopHosts() {
		// Clears the token lifetimes that the token test sets as system properties, so later tests
		// get the default lifetimes.
		System.clearProperty("cloud.tokenSeconds");
		System.clearProperty("cloud.refreshSeconds");
		stopAll(hosts);
		ConfigFileManage.deleteFile();
	}

	/**
	 * Keeps the last six-digit code that follows this phone's tag in the SMS stream, so after a
	 * second request it returns the newer code; it returns null if none was sent.
	 */
	private String smsCode() throws Exception {
		Matcher m = Pattern.compile("\\[短信 " + PHONE + "\\]\\D*(\\d{6})").matcher(sms.toString("UTF-8"));
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** registered (password secret1) by an earlier run of the app, which logged out again */
	private void registered() throws Exception {
		// Leaves an account with password secret1 and no current login, so the test starts logged
		// out.
		registerAndLogin(PHONE, sms);
		SmartHomeClient.logout();
	}

	/** the FloatActivity the given activity started last, opened as the phone does */
	private static FloatActivity opened(Activity from) {
		// Takes the next started intent off the shadow's queue, so each started page can be opened
		// only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), intent.getComponent().getClassName());
		FloatActivity f = Robolectric.buildActivity(FloatActivity.class, intent).setup().get();
		idle(200);
		return f;
	}

	private static FloatPage page(FloatActivity f) {
		// Pages are stored under the int extra "hashCode"; an intent without it looks up key 0.
		return FloatPage.instanceMap.get(f.getIntent().getIntExtra("hashCode", 0));
	}

	/** the login page as MainActivity opens it when nobody is logged in */
	private FloatActivity loginPage() {
		MainActivity main = startMain();
		// Stops discovery, then clears earlier started activities so opened returns the login page
		// and not something started during start-up.
		stopDiscovery();
		shadowOf(main).clearNextStartedActivities();
		main.login(null);
		return opened(main);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// A shorter idle than the page tests use; asynchronous results are polled with await
		// instead.
		idle(100);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** taps ok and expects the toast */
	private void expect(Activity a, int ok, int toast) {
		// Resets the toasts so that an earlier toast with the same text cannot satisfy the check.
		ShadowToast.reset();
		tap(a, ok);
		assertEquals(a.getString(toast), toast());
	}

	@Test
	public void registerChecksEachFieldInOrderShowsTheAgreementsAndReturnsToLogin() throws Exception {
		FloatActivity login = loginPage();
		tap(login, R.id.login_register);
		FloatActivity reg = opened(login);
		assertTrue(page(reg) instanceof RegisterPage);

		// The checks run in a fixed order, and each submit reports only the first field still
		// missing or wrong.
		expect(reg, R.id.register_ok, R.string.input_mobile);
		type(reg, R.id.register_mobile_text, PHONE);
		expect(reg, R.id.register_ok, R.string.pls_input_code);
		tap(reg, R.id.register_code_click);
		assertTrue(await(5, () -> smsCode() != null));
		// After the code is sent, the button label starts with digits, which is its countdown.
		assertTrue(await(5, () -> text(reg.getWindow().getDecorView(), R.id.register_code_click).matches("\\d+.*")));
		type(reg, R.id.register_code_text, smsCode());
		expect(reg, R.id.register_ok, R.string.pls_input_nickname);
		type(reg, R.id.register_nickname_text, "小明");
		expect(reg, R.id.register_ok, R.string.pls_input_password);
		type(reg, R.id.register_password_text, "abc");
		// A single filled password still asks for a password, because the confirmation is empty.
		expect(reg, R.id.register_ok, R.string.pls_input_password);
		type(reg, R.id.register_password2_text, "abd");
		// With both fields filled, the six-character minimum is checked before the match.
		expect(reg, R.id.register_ok, R.string.pls_input_password_6);
		type(reg, R.id.register_password_text, "abc123");
		expect(reg, R.id.register_ok, R.string.dissame_password);
		type(reg, R.id.register_password2_text, "abc123");
		// Valid fields are still refused until the agreement box is ticked.
		expect(reg, R.id.register_ok, R.string.pls_read_protocal_private_policy);

		tap(reg, R.id.register_agreement);
		FloatActivity web = opened(reg);
		assertTrue(page(web) instanceof WebPage);
		assertEquals(reg.getString(R.string.user_protocal), text(web.getWindow().getDecorView(), R.id.web_title_text));

		tap(reg, R.id.register_radio);
		tap(reg, R.id.register_ok);
		assertTrue("back on the login page", await(10, () -> reg.isFinishing()));
		// login returns 0 on success, so the new account exists with the password entered.
		assertEquals(0, SmartHomeClient.login(PHONE, "abc123"));
	}

	@Test
	public void logInChecksTheFieldsRefusesAWrongPasswordAndOpensTheDeviceTab() throws Exception {
		registered();
		FloatActivity login = loginPage();
		expect(login, R.id.login_ok, R.string.input_mobile);
		type(login, R.id.login_mobile_text, PHONE);
		expect(login, R.id.login_ok, R.string.pls_input_password);
		type(login, R.id.login_password_text, "abc12");
		// Five characters fail the six-character minimum before anything is sent to the cloud.
		expect(login, R.id.login_ok, R.string.pls_input_password_6);
		type(login, R.id.login_password_text, "abc999");
		ShadowToast.reset();
		tap(login, R.id.login_ok);
		assertTrue(await(10, () -> login.getString(R.string.account_error).equals(toast())));

		type(login, R.id.login_password_text, "secret1");
		tap(login, R.id.login_ok);
		assertTrue(await(10, () -> login.isFinishing()));
		// A successful login finishes the login page and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PHONE, SDKConfig.phoneNumber);
		// The saved login file is written once the login succeeds.
		assertTrue(ConfigFileManage.existFile());
	}

	@Test
	public void withoutLoginTheGatewayFoundAtHomeListsItsDevices() throws Exception {
		// an earlier login bound the gateway; the app kept its details (MainActivity on SYNC_CLOUD)
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		// Writes the phone number, tunnel credentials and gateway serial under the keys the app
		// reads when nobody is logged in.
		SettingUtil.putString(app, "phoneNumber", PHONE);
		SettingUtil.putString(app, "vpnusername", SDKConfig.vpnusername);
		SettingUtil.putString(app, "vpnpassword", SDKConfig.vpnpassword);
		SettingUtil.putString(app, "sn", SDKConfig.sn);
		SmartHomeClient.logout();

		FloatActivity login = loginPage();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_other_nologin).getVisibility());
		// Finding the gateway at home takes time, so the button is tapped again on each poll until
		// it starts a page.
		assertTrue("found at home", await(15, () -> {
			tap(login, R.id.login_other_nologin);
			return shadowOf(login).peekNextStartedActivity() != null;
		}));
		FloatActivity devices = opened(login);
		assertTrue(page(devices) instanceof NoLoginDevicePage);
		assertTrue(await(10, () -> devices.findViewById(R.id.device_item_title) != null));
		assertEquals("墙壁开关", text(devices.getWindow().getDecorView(), R.id.device_item_title));
		page(login).close();
	}

	@Test
	public void resetThePasswordWithAnSmsCodeThenLogInWithIt() throws Exception {
		registered();
		FloatActivity login = loginPage();
		tap(login, R.id.login_forget_password);
		FloatActivity pw = opened(login);
		assertTrue(page(pw) instanceof PasswordPage);
		expect(pw, R.id.password_code_click, R.string.input_mobile);
		type(pw, R.id.password_mobile_text, PHONE);
		// The code from registration is remembered so the wait below accepts only a new one.
		String before = smsCode();
		tap(pw, R.id.password_code_click);
		assertTrue(await(5, () -> smsCode() != null && !smsCode().equals(before)));
		expect(pw, R.id.password_ok, R.string.pls_input_code);
		type(pw, R.id.password_code_text, smsCode());
		type(pw, R.id.password_password_text, "new123");
		type(pw, R.id.password_password2_text, "new124");
		expect(pw, R.id.password_ok, R.string.dissame_password);
		type(pw, R.id.password_password2_text, "new123");
		tap(pw, R.id.password_ok);
		assertTrue(await(10, () -> pw.isFinishing()));

		// login returns 1 for a refused password: the old password now fails and the new one
		// works.
		assertEquals(1, SmartHomeClient.login(PHONE, "secret1"));
		assertEquals(0, SmartHomeClient.login(PHONE, "new123"));
	}

	/** logged in (saved login), MainActivity started on the My tab */
	private MainActivity myTab() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		// Clears the serial set by bindAtHome, and the isstarted flag marks the app as having been
		// started before.
		SDKConfig.sn = null;
		SettingUtil.putBoolean(app, "isstarted", true);
		MainActivity main = startMain();
		// The child at index 3 of the bottom bar is the My tab; the nickname check shows it has
		// loaded.
		assertTrue(await(10, () -> main.isLogin));
		((ViewGroup) main.findViewById(R.id.main_status_bar)).getChildAt(3).performClick();
		assertTrue(await(10, () -> "小明".equals(text(main.getWindow().getDecorView(), R.id.my_name))));
		// Drops everything started during start-up so opened returns the page that the next tap
		// starts.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theAccountPageChangesNicknamePasswordAndAvatar() throws Exception {
		MainActivity main = myTab();
		tap(main, R.id.my_name);
		FloatActivity acc = opened(main);
		assertTrue(page(acc) instanceof AccountPage);
		assertEquals(PHONE, text(acc.getWindow().getDecorView(), R.id.account_user_text));

		tap(acc, R.id.account_nickname);
		((EditText) dialog().findViewById(R.id.dialog_nickname_value)).setText("小红");
		dialog().findViewById(R.id.dialog_nickname_btn_yes).performClick();
		assertTrue(await(10, () -> "小红".equals(text(acc.getWindow().getDecorView(), R.id.account_nickname_text))));

		tap(acc, R.id.account_password);
		Dialog pw = dialog();
		((EditText) pw.findViewById(R.id.dialog_password_old)).setText("secret1");
		((EditText) pw.findViewById(R.id.dialog_password_new)).setText("pass12");
		((EditText) pw.findViewById(R.id.dialog_password_new2)).setText("pass13");
		pw.findViewById(R.id.dialog_password_btn_yes).performClick();
		// Mismatched new passwords are refused at once with a toast, before any request is made.
		assertEquals(acc.getString(R.string.dissame_password), toast());
		((EditText) pw.findViewById(R.id.dialog_password_new2)).setText("pass12");
		pw.findViewById(R.id.dialog_password_btn_yes).performClick();
		assertTrue(await(10, () -> acc.getString(R.string.modify_success).equals(toast())));

		// the avatar from the album: the phone's gallery hands a picture, its crop app writes the square
		tap(acc, R.id.account_icon);
		ListView items = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The first item of the chooser picks the picture from the album.
		items.performItemClick(null, 0, 0);
		Intent pick = shadowOf(acc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result hands a content URI, which makes the page start a crop request.
		shadowOf(acc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(acc).getNextStartedActivityForResult().intent;
		Uri output = crop.getParcelableExtra("output");
		File file = new File(output.getPath());
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			// Writes a 300 by 300 JPEG where the crop request asked for its output, since no crop
			// app runs under Robolectric.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(acc).receiveResult(crop, Activity.RESULT_OK, null);
		// After the upload, the page's result carries icon true and the current nickname.
		assertTrue("uploaded", await(10, () -> shadowOf(acc).getResultIntent() != null
				&& shadowOf(acc).getResultIntent().getBooleanExtra("icon", false)));
		assertEquals("小红", shadowOf(acc).getResultIntent().getStringExtra("name"));
		// Fetches the account's new icon URL and expects a non-empty body.
		assertTrue(com.selvemex.http.ServiceUtil.request2("GET", null, SmartHomeClient.getAccount().iconURL, null).length > 0);

		assertEquals(1, SmartHomeClient.login(PHONE, "secret1"));
		assertEquals(0, SmartHomeClient.login(PHONE, "pass12"));
	}

	@Test
	public void logOutClearsTheSavedLoginAndStopsMQAndTheVPNRelay() throws Exception {
		MainActivity main = myTab();
		// Waits up to 30 seconds for the message-queue service to come up, so the logout can be
		// seen to close its channel.
		assertTrue("MQ started", await(30, () -> SmartHomeClient.isMQServiceActive()));
		tap(main, R.id.my_logout);
		dialog().findViewById(R.id.dialog_confirm_yes).performClick();
		// Logging out finishes MainActivity and opens the login page.
		assertTrue(await(10, () -> main.isFinishing()));
		assertTrue(page(opened(main)) instanceof LoginPage);
		assertFalse(ConfigFileManage.existFile());
		assertNull(SDKConfig.accessToken);
		assertFalse("MQ channel closed", com.selvemex.smarthome.rabbitmq.MQConfig.EventChannel.isOpen());
	}

	@Test
	public void cancelTheAccountAfterItsPasswordAndReturnToLogin() throws Exception {
		MainActivity main = myTab();
		tap(main, R.id.my_name);
		FloatActivity acc = opened(main);
		tap(acc, R.id.account_canceled);
		FloatActivity c = opened(acc);
		// Cancelling is a two-step flow: the password is checked first, and only then is the
		// confirmation body shown.
		assertTrue(page(c) instanceof CanceledPage);
		expect(c, R.id.canceled_password_next, R.string.pls_input_password);
		type(c, R.id.canceled_password_text, "wrong1");
		tap(c, R.id.canceled_password_next);
		assertTrue(await(10, () -> c.getString(R.string.password_error).equals(toast())));
		type(c, R.id.canceled_password_text, "secret1");
		tap(c, R.id.canceled_password_next);
		assertTrue(await(10, () -> c.findViewById(R.id.canceled_body).getVisibility() == View.VISIBLE));
		tap(c, R.id.canceled_btn_ok);
		assertTrue(await(10, () -> main.isFinishing()));
		assertTrue(page(opened(main)) instanceof LoginPage);
		// Afterwards the old password is refused, and the cloud lists no members paired to the
		// gateway.
		assertEquals(1, SmartHomeClient.login(PHONE, "secret1"));
		assertTrue("pairing removed", hosts.cloud().members(hosts.gateway().sn()).isEmpty());
	}

	@Test
	public void anExpiredTokenIsRefreshedAndAnExpiredRefreshLeadsToLogin() throws Exception {
		// With a one-second token life, sleeping 1100 ms makes the saved access token expire
		// before the next start.
		System.setProperty("cloud.tokenSeconds", "1");
		registerAndLogin(PHONE, sms);
		String first = SDKConfig.accessToken;
		Thread.sleep(1100);
		// a saved login whose token expired: the start-up refreshes it and goes on
		System.setProperty("cloud.tokenSeconds", "600");
		SettingUtil.putBoolean(app, "isstarted", true);
		MainActivity main = startMain();
		assertTrue(await(10, () -> main.isLogin));
		// Start-up must have replaced the expired token with a new one.
		assertFalse(first.equals(SDKConfig.accessToken));
		assertTrue(SDKConfig.expiredTime > System.currentTimeMillis() - 1000);
		closeApp();

		// once the refresh token is refused too (invalid_grant), the app drops to the login page
		System.setProperty("cloud.tokenSeconds", "1");
		System.setProperty("cloud.refreshSeconds", "1");
		// Logs in again so the new token and refresh token both get one-second lives, and both
		// expire during the sleep.
		assertEquals(0, SmartHomeClient.login(PHONE, "secret1"));
		Thread.sleep(1100);
		MainActivity again = startMain();
		assertTrue(await(10, () -> again.isFinishing()));
		Intent next = shadowOf(again).getNextStartedActivity();
		// MainActivity finishes and starts a page that resolves to the login page.
		assertTrue(FloatPage.instanceMap.get(next.getIntExtra("hashCode", 0)) instanceof LoginPage);
		// A refresh attempted directly also fails.
		assertFalse(SmartHomeHelper.refreshToken());
	}

	@Test
	public void loginTellsAWrongPasswordFromAnUnreachableCloud() throws Exception {
		registerAndLogin(PHONE, sms);
		// A wrong password returns 1 and deletes the saved login.
		assertEquals(1, SmartHomeClient.login(PHONE, "abc999"));
		assertFalse("invalid_grant clears the saved login", ConfigFileManage.existFile());
		hosts.stop();
		// With the hosts stopped, the same call returns -1, which distinguishes an unreachable
		// cloud from a refused password.
		assertEquals(-1, SmartHomeClient.login(PHONE, "secret1"));
		// Restarts the hosts so the after-each method has running hosts to stop.
		hosts = Hosts.launch();
	}
}

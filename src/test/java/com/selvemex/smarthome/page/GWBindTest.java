/*
 * Covers the ways of binding the gateway: scanning its code, typing it by hand, loading it into
 * the AP bind page, and searching the LAN with a check code, plus a wrong code, a discovery nobody
 * answers and a gateway whose Wi-Fi uplink stays down. Each activity is followed with open and
 * closed, so each step acts on the page the previous one started. Success is judged by
 * assertBound, which needs SN both in SDKConfig.sn and in the saved config file.
 */
package com.selvemex.smarthome.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.karics.library.zxing.android.CaptureActivity;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Binding the gateway: by the scanner, by hand, by LAN search; failures, retries and the Wi-Fi help. */
@RunWith(RobolectricTestRunner.class)
public class GWBindTest extends GatewayPagesBase {
	/**
	 * The serial the bind and search pages must report.
	 */
	private static final String SN = "HG2024A1B2C3";

	/** the scanner, opened from the given activity, reads the code */
	private void scan(Activity from, String code) {
		// The code goes into the scanner's manual input and is returned; the scanner must close,
		// so the caller's next open finds the page it started.
		CaptureActivity scanner = open(from, CaptureActivity.class);
		type(scanner, R.id.capture_input, code);
		tap(scanner, R.id.return_scan_result);
		closed(scanner);
	}

	private static Dialog checkCodeDialog() {
		// Null until the check-code dialog is showing, which suits await.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.dialog_checkcode_text) != null) {
				return d;
			}
		}
		return null;
	}

	private static boolean shown(Activity a, int id) {
		// isShown also needs every ancestor visible, so a hidden section counts as not shown.
		return a.findViewById(id).isShown();
	}

	/** the binding synced from the cloud is kept, in memory and in the saved file */
	private void assertBound() throws Exception {
		// Memory alone is not enough: the file must hold the same sn.
		assertTrue(await(20, () -> SN.equals(SDKConfig.sn)
				&& SN.equals(new JSONObject(ConfigFileManage.getFileContent()).optString("sn"))));
	}

	@Test
	public void scanningTheCodeBindsAndTheDeviceTabListsTheGatewaysDevices() throws Exception {
		startLoggedIn();
		final View root = main.getWindow().getDecorView();
		assertTrue(shows(root, "添加网关"));
		tap(main, R.id.device_gw_layout);
		// This code leads to a successful bind within 40 s; "111111" below does not.
		scan(main, "428613");

		final FloatActivity bind = open(main, FloatActivity.class);
		assertTrue("bind page found the gateway", await(40, () -> shown(bind, R.id.gwbind_success)));
		assertEquals("SN: " + SN, text(bind, R.id.gwbind_success_sn));
		// as a person reads the result, the phone's discovery finds the newly bound gateway at home
		assertTrue(await(20, () -> main.isHomeNetwork()));
		tap(bind, R.id.gwbind_title_back);
		closed(bind);

		assertTrue("device tab lists the gateway's devices", await(40, () -> shows(root, "墙壁开关")));
		// Once bound, the add-gateway entry disappears from the tab.
		assertFalse(shows(root, "添加网关"));
		assertBound();
	}

	@Test
	public void aWrongCodeGoesBackToTheScannerAndAFailedSearchSearchesAgain() throws Exception {
		startLoggedIn();
		tap(main, R.id.device_item_gw_header);
		scan(main, "111111");
		final FloatActivity bind = open(main, FloatActivity.class);
		assertTrue(await(30, () -> shown(bind, R.id.gwbind_result)));
		// A rejected code shows the check-input hint; the result button returns to the scanner.
		assertEquals(string(R.string.pls_check_input_sn), text(bind, R.id.gwbind_result_hint2));
		tap(bind, R.id.gwbind_result_btn);
		closed(bind);

		// the scanner again, while nothing answers the discovery
		int port = SDKConfig.multicastPort;
		// Discovery goes to a port nothing listens on; finally restores it even if an assertion
		// fails.
		SDKConfig.multicastPort = port + 1;
		try {
			Thread.sleep(300);
			scan(main, "428613");
			final FloatActivity again = open(main, FloatActivity.class);
			// idle advances 21000 ms, past the search, so the failure hint about the gateway's
			// Wi-Fi shows.
			idle(21000);
			assertTrue(shown(again, R.id.gwbind_result));
			assertEquals(string(R.string.pls_check_connect_gw_wifi), text(again, R.id.gwbind_result_hint2));
			// The port is restored before retrying so the second search can find the gateway.
			SDKConfig.multicastPort = port;
			tap(again, R.id.gwbind_result_btn);
			assertTrue(shown(again, R.id.gwbind_body));
			assertTrue("found on the second search", await(60, () -> shown(again, R.id.gwbind_success)));
		} finally {
			SDKConfig.multicastPort = port;
		}
		assertBound();
	}

	@Test
	public void theAPBindPageBindsTheGatewayItFinds() throws Exception {
		startLoggedIn();
		// The code is loaded straight into the page, with no scanner.
		APBindPage.getInstance().load("428613");
		open(main, FloatActivity.class);
		assertBound();
	}

	@Test
	public void theCodeTypedByHandNeedsEightCharacters() throws Exception {
		startLoggedIn();
		tap(main, R.id.device_item_gw_header);
		CaptureActivity scanner = open(main, CaptureActivity.class);
		tap(scanner, R.id.capture_input_div);
		closed(scanner);
		FloatActivity input = open(main, FloatActivity.class);
		// Seven characters: the page toasts the hint and stays open; the eight-character
		// "HG428613" is accepted.
		type(input, R.id.input_sn_text, "HG42861");
		tap(input, R.id.input_sn_ok);
		assertEquals(string(R.string.pls_input_sn), toast());
		assertFalse(input.isFinishing());
		// back returns to the scanner
		tap(input, R.id.input_sn_title_back);
		closed(input);
		scanner = open(main, CaptureActivity.class);
		tap(scanner, R.id.capture_input_div);
		closed(scanner);

		input = open(main, FloatActivity.class);
		type(input, R.id.input_sn_text, "HG428613");
		tap(input, R.id.input_sn_ok);
		closed(input);
		final FloatActivity bind = open(main, FloatActivity.class);
		assertTrue(await(40, () -> shown(bind, R.id.gwbind_success)));
		assertEquals("SN: " + SN, text(bind, R.id.gwbind_success_sn));
		assertBound();
	}

	@Test
	public void searchingTheLanAsksAnEightCharacterCheckCodeAndBinds() throws Exception {
		startLoggedIn();
		tab(3);
		tap(main, R.id.my_item_gw);
		FloatActivity add = open(main, FloatActivity.class);
		// Confirming before ticking the check box only toasts; after ticking, the page closes and
		// the search starts.
		tap(add, R.id.gwadd_ok);
		assertEquals(string(R.string.pls_finish_operation), toast());
		tap(add, R.id.gwadd_check);
		tap(add, R.id.gwadd_ok);
		closed(add);

		final FloatActivity search = open(main, FloatActivity.class);
		assertTrue("gateway found", await(30, () -> checkCodeDialog() != null));
		final Dialog code = checkCodeDialog();
		// Exit asks to stop the search; answering no keeps the check-code dialog open.
		code.findViewById(R.id.dialog_checkcode_exit).performClick();
		idle(300);
		dialogWith(string(R.string.confirm_stop_search)).findViewById(R.id.dialog_confirm_no).performClick();
		idle(300);
		assertTrue(code.isShowing());

		EditText et = (EditText) code.findViewById(R.id.dialog_checkcode_text);
		// Six characters are refused with a hint; an eight-character wrong code gets the error
		// dialog; the right one completes the search.
		et.setText("428613");
		code.findViewById(R.id.dialog_checkcode_ok).performClick();
		idle(300);
		assertEquals(string(R.string.pls_input_checkcode), toast());
		et.setText("HG428600");
		code.findViewById(R.id.dialog_checkcode_ok).performClick();
		assertTrue(await(20, () -> dialogWith(string(R.string.checkcode_error)) != null));
		dialogWith(string(R.string.checkcode_error)).findViewById(R.id.dialog_prompt_ok).performClick();
		et.setText("HG428613");
		code.findViewById(R.id.dialog_checkcode_ok).performClick();
		assertTrue(await(20, () -> shown(search, R.id.gwsearch_success)));
		assertEquals("SN: " + SN, text(search, R.id.gwsearch_success_sn));

		tap(search, R.id.gwsearch_success_btn);
		assertTrue(await(30, () -> dialogWith(string(R.string.bind_success)) != null));
		dialogWith(string(R.string.bind_success)).findViewById(R.id.dialog_prompt_ok).performClick();
		idle(300);
		// Accepting the bind-success dialog finishes the search page.
		assertTrue(search.isFinishing());
		closed(search);
		assertBound();
	}

	@Test
	public void aGatewayThatCannotJoinItsWifiGetsHelpAndASecondSearch() throws Exception {
		startBound();
		// Location mode is set in secure settings before the flow begins.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		// the gateway works as a Wi-Fi client; its upstream link is off
		assertEquals("0", SmartHomeClient.setWifiWorkMode("sta").back_errorCode);
		tap(main, R.id.device_item_gw_header);
		final FloatActivity gw = open(main, FloatActivity.class);
		assertTrue(await(20, () -> SN.equals(text(gw, R.id.gw_sn_text))));
		// Changing the gateway asks for confirmation, then scans from the gateway page.
		tap(gw, R.id.gw_change);
		tapDialog(R.id.dialog_gateway_btn_yes);
		scan(gw, "428613");
		final FloatActivity bind = open(main, FloatActivity.class);
		forget(main);

		// the bind page asks for the gateway's upstream Wi-Fi first
		assertTrue(starts(main, 40));
		final FloatActivity wifi = open(main, FloatActivity.class);
		type(wifi, R.id.wifi_password_title, "home12345");
		forget(main);
		tap(wifi, R.id.wifi_ok);
		assertTrue(await(20, () -> wifi.isFinishing()));
		closed(wifi);

		// six polls of the link, five seconds apart, then the help page
		for (int i = 0; i < 120 && shadowOf(main).peekNextStartedActivityForResult() == null; i++) {
			idle(1000);
			Thread.sleep(50);
		}
		FloatActivity help = open(main, FloatActivity.class);
		// The help page offers the uplink case, which leads to a hint page that refuses to
		// continue until its check box is ticked.
		assertTrue(shown(help, R.id.gwnosearch_wifishanglian_div));
		tap(help, R.id.gwnosearch_wifishanglian_div);
		closed(help);
		FloatActivity hint = open(main, FloatActivity.class);
		tap(hint, R.id.aphint_ok);
		assertEquals(string(R.string.pls_confirm_connect), toast());
		tap(hint, R.id.aphint_check);
		forget(main);
		tap(hint, R.id.aphint_ok);
		closed(hint);
		// the bind page searches again, finds the gateway and asks for its Wi-Fi once more
		assertTrue(shown(bind, R.id.gwbind_body));
		assertTrue(starts(main, 60));
		FloatActivity wifiAgain = open(main, FloatActivity.class);
		// leaving the Wi-Fi page leaves the bind page too
		tap(wifiAgain, R.id.wifi_title_back);
		assertTrue(bind.isFinishing());
	}
}

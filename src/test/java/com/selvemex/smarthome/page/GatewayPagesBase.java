package com.selvemex.smarthome.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.smarthome.config.SDKConfig;
import com.torvivex.smarthomemobile.AppTestBase;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gateway pages as the phone runs them: hosts up, each activity the app starts opened in turn. */
public abstract class GatewayPagesBase extends AppTestBase {
	protected static final String PHONE = "13800000011";
	protected Hosts hosts;
	protected MainActivity main;
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	/** each started activity with the one that started it and the intent, for its result */
	private final Map<Activity, Object[]> starters = new HashMap<Activity, Object[]>();
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startHosts() throws Exception {
		hosts = launchHosts(sms);
	}

	@After
	public void stopHosts() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (Exception e) {
				// already gone with its page
			}
		}
		stopAll(hosts);
	}

	/** a user who registered and logged in once and bound nothing: the app starts on the device tab */
	protected MainActivity startLoggedIn() throws Exception {
		registerAndLogin(PHONE, sms);
		SDKConfig.accessToken = null;
		SDKConfig.phoneNumber = null;
		SettingUtil.putBoolean(app, "isstarted", true);
		main = startMain();
		assertTrue("logged in", await(20, () -> PHONE.equals(SDKConfig.phoneNumber) && main.hasNetwork));
		return main;
	}

	/** a user who bound the gateway in an earlier run: a cold start at home */
	protected MainActivity startBound() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		main = startAtHome();
		return main;
	}

	/** runs the activity the app started last from the given one, as the phone shows it on top */
	protected <T extends Activity> T open(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = null;
		for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null;) {
			started = next;
		}
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, started.intent).setup();
		controllers.add(c);
		starters.put(c.get(), new Object[] { from, started.intent });
		idle(300);
		return c.get();
	}

	/** the activity finished: its result goes back to the activity that started it */
	protected void closed(Activity a) {
		assertTrue(a.isFinishing());
		Object[] s = starters.get(a);
		shadowOf((Activity) s[0]).receiveResult((Intent) s[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle(300);
	}

	/** forgets the activities the app started from the given one so far */
	protected static void forget(Activity from) {
		while (shadowOf(from).getNextStartedActivityForResult() != null) {
			// started earlier
		}
	}

	/** waits until the app starts an activity from the given one */
	protected static boolean starts(Activity from, int seconds) throws Exception {
		return await(seconds, () -> shadowOf(from).peekNextStartedActivityForResult() != null);
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(300);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** the open dialog that shows the text (others, such as the app's permission prompts, may be over it) */
	protected static Dialog dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
				return d;
			}
		}
		return null;
	}

	protected static void tapDialog(int id) {
		dialog().findViewById(id).performClick();
		idle(300);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected String string(int id) {
		return app.getString(id);
	}

	/** a visible text anywhere under v */
	protected static boolean shows(View v, String text) {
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

	/** the tab at index i of the bottom bar */
	protected void tab(int i) {
		((ViewGroup) main.findViewById(R.id.main_status_bar)).getChildAt(i).performClick();
		idle(500);
	}
}

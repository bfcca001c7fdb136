/*
 * Runs the app end to end under Robolectric against the hosts launched for each test. Each test
 * first calls startBound, which replays registration, login and pairing through AppTestBase,
 * cold-starts MainActivity and waits for the app's MQ consumer. It then raises events from the
 * gateway or cloud side of the hosts and reads their effects off the screen: overlay windows found
 * through WindowManagerGlobal, the inbox FloatActivity opened from the main screen, and the badge
 * on MainActivity. Singletons that outlive a test are reset by reflection before the new phone
 * starts, and stopAll tears everything down afterwards.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.selvemex.android.util.MsgUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.DiskLog;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.selvemex.smarthome.rabbitmq.MQRunService;
import com.selvemex.smarthome.window.AlarmWindow;
import com.selvemex.smarthome.openvpnclient.core.OpenVPNService;
import com.selvemex.smarthomemobile.util.AliyunUtil;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.selvemex.smarthome.window.NotifyWindow;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import hosts.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

/** Gateway and cloud events over the real broker, as a bound phone with the overlay allowed sees them. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTestBase {
	/**
	 * The account under test; its queue name "Selvemex.13800000014.queue" is built from it
	 * wherever a consumer is checked.
	 */
	private static final String PHONE = "13800000014";
	/**
	 * WATER is the sensor id handed to the gateway's sensor calls, SN the serial startBound
	 * expects back in SDKConfig.sn, and OWNER a second family member used by the notice tests.
	 */
	private static final String WATER = "00158D0001A2B303", SN = "HG2024A1B2C3", OWNER = "13900000014";
	private Hosts hosts;
	/**
	 * Receives the hosts' stdout while they launch; registerAndLogin finds the six-digit SMS code
	 * for PHONE in it.
	 */
	private final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	/**
	 * Set only by startBound; openInbox and every badge check read it, so each test calls
	 * startBound first.
	 */
	private MainActivity main;

	@Before
	public void startHosts() throws Exception {
		// The old windows are forgotten before the hosts start, so no event of this test can reach
		// a window left over from an earlier one.
		forgetWindows();
		hosts = launchHosts(sms);
	}

	/** the app's window singletons outlive an earlier test's phone: they forget the windows it showed */
	private static void forgetWindows() throws Exception {
		for (Object w : new Object[] { AlarmWindow.getIntance(), NotifyWindow.getIntance() }) {
			// The private field is looked up by its name "wm", so renaming it in the window
			// classes makes this setup fail with NoSuchFieldException.
			Field wm = w.getClass().getDeclaredField("wm");
			wm.setAccessible(true);
			wm.set(w, null);
		}
		// Notices still queued for the banner window are dropped, so an earlier test's banner
		// cannot show up in this one.
		Field queued = NotifyWindow.class.getDeclaredField("msgList");
		queued.setAccessible(true);
		((List<?>) queued.get(NotifyWindow.getIntance())).clear();
		AlarmWindow.getIntance().close();
		NotifyWindow.getIntance().close();
	}

	@After
	public void stopHosts() {
		// stopAll closes the activity, stops both broker services and the hosts, and waits out
		// pending MQ start threads.
		stopAll(hosts);
	}

	/** registered, logged in and bound by an earlier run, overlay allowed; the app starts and its MQ consumer listens */
	private void startBound() throws Exception {
		registerAndLogin(PHONE, sms);
		bindAtHome(PHONE);
		// The pairing made by bindAtHome is cleared from memory, so the cold start has to rebuild
		// SDKConfig.sn from saved state and find the gateway itself; the await below checks that
		// SN comes back.
		SDKConfig.sn = null;
		SDKConfig.host = null;
		SettingUtil.putBoolean(app, "isstarted", true);
		// a fresh install: the inbox file on the card holds nothing from an earlier test
		MsgUtil.deleteAllMsg(app);
		// The alarm and notice windows are then added as TYPE_APPLICATION_OVERLAY views, which is
		// the type overlays() filters on.
		ShadowSettings.setCanDrawOverlays(true);
		// the phone plays sounds, its ringer is up
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		main = startMain();
		// Waits up to 40 s for three conditions together: the service is active, SN is restored
		// and the broker reports a consumer on this phone's queue. Events are raised only after
		// this, so none is published before anyone listens.
		assertTrue("MQ listens for the gateway", await(40, () -> SmartHomeClient.isMQServiceActive() && SN.equals(SDKConfig.sn)
				&& MQConfig.EventChannel.consumerCount("Selvemex." + PHONE + ".queue") > 0));
	}

	@Test
	public void aTrippedSensorRingsTheAlarmWindowAndTheInboxSyncsItToTheAlarmTab() throws Exception {
		startBound();
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The screen is reported off, so the wake lock asserted below must come from the alarm
		// itself.
		shadowOf(pm).setIsInteractive(false);

		hosts.gateway().sensor(WATER, true);
		assertTrue("alarm window", await(15, () -> overlayText(R.id.alarm_message) != null));
		assertEquals("水浸告警", overlayText(R.id.alarm_message));
		Ringtone ring = ring();
		assertTrue("the ring plays", ring.isPlaying());
		assertTrue("the screen is woken and kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
		// Confirming closes the window, stops the ring and re-enables the keyguard; the next three
		// assertions check each of these.
		find(overlays(), R.id.alarm_ok).performClick();
		idle(100);
		assertEquals(null, overlayText(R.id.alarm_message));
		assertFalse("the ring stops", ring.isPlaying());
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue("the lock screen is back", ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("t"))).isEnabled());

		// the inbox's first sync with the gateway's alarms only marks the time; later alarms are fetched
		Activity inbox = openInbox();
		// An empty syncMsgTime means the inbox has not synced yet; once it is set, later alarms
		// are fetched from the gateway.
		assertTrue(await(10, () -> !SettingUtil.getString(app, "syncMsgTime").isEmpty()));
		inbox.findViewById(R.id.message_title_back).performClick();
		idle(200);
		// A real pause of more than a second, so the next alarm is stamped clearly after the
		// marked sync time and counts as new.
		Thread.sleep(1100);
		// The sensor is cleared before being tripped again, so the second trip is a fresh change
		// and raises a second alarm.
		hosts.gateway().sensor(WATER, false);
		hosts.gateway().sensor(WATER, true);
		assertTrue(await(15, () -> overlayText(R.id.alarm_message) != null));
		find(overlays(), R.id.alarm_ok).performClick();
		Activity again = openInbox();
		assertTrue("synced from the gateway", await(10, () -> "厨房：检测到漏水".equals(text(again, R.id.message_item_title))));
		// Only the second alarm lies after the marked time, so the serious count is 1 rather than
		// 2.
		assertEquals("1", text(again, R.id.message_item_serious_num));
	}

	@Test
	public void noticesShowAsABannerCountOnTheBadgeAndTheRemovedMemberLosesTheGateway() throws Exception {
		// another person of the home bound the gateway first: they own the family
		hosts.cloud().memberJoins(SN, OWNER, "阿丽");
		startBound();
		hosts.gateway().offline();
		assertTrue("banner", await(15, () -> overlayText(R.id.notify_title) != null));
		assertTrue(overlayText(R.id.notify_title), overlayText(R.id.notify_title).startsWith("网关已离线，请检查网络和电源("));
		assertEquals("1", text(main, R.id.main_message_new));
		// 2.5 s of looper time passes with no tap; the banner must close on its own within it.
		idle(2500);
		assertEquals("the banner goes by itself", null, overlayText(R.id.notify_title));
		// the speaker's voice command: no typed handler, the banner from the cloud's template tells it
		hosts.gateway().speaker("00158D0001A2B301", true);
		assertTrue("speaker banner", await(15, () -> overlayText(R.id.notify_title) != null));
		assertTrue(overlayText(R.id.notify_title), overlayText(R.id.notify_title).startsWith("小度音箱打开了客厅的墙壁开关("));
		idle(2500);

		// The badge goes from "1" to "2": the offline notice plus the removal notice.
		hosts.cloud().memberRemoved(SN, PHONE);
		assertTrue("badge", await(15, () -> "2".equals(text(main, R.id.main_message_new))));
		assertTrue("the pairing is dropped", SDKConfig.sn == null || SDKConfig.sn.isEmpty());
		Activity inbox = openInbox();
		// The inbox opens on the alarm list; this tab switches it to normal notices, and opening
		// the inbox clears the badge, which then reads null.
		inbox.findViewById(R.id.message_item_normal_title).performClick();
		idle(100);
		assertEquals("[阿丽 将 小明 移出了家庭, 网关已离线]", texts(inbox, R.id.message_item_title).toString());
		assertEquals(null, text(main, R.id.main_message_new));
	}

	@Test
	public void theInboxSortsByLevelMarksUnreadAndDeletesOneOrAll() throws Exception {
		startBound();
		Activity inbox = openInbox();
		// The inbox is opened and closed once so its first sync marks the time; after the pause
		// the three events below count as new.
		inbox.findViewById(R.id.message_title_back).performClick();
		idle(200);
		Thread.sleep(1100);
		hosts.gateway().offline();
		hosts.gateway().reboot();
		hosts.cloud().memberJoins(SN, OWNER, "阿丽");
		// Only two of the three events reach the inbox: the tab below reads "普通消息(2)", so the
		// reboot adds no entry.
		assertTrue(await(15, () -> "2".equals(text(main, R.id.main_message_new))));

		inbox = openInbox();
		// alarms first: notices are normal, not alarms
		assertEquals("[]", texts(inbox, R.id.message_item_title).toString());
		inbox.findViewById(R.id.message_item_normal_title).performClick();
		idle(100);
		assertEquals("普通消息(2)", text(inbox, R.id.message_item_normal_title));
		assertEquals("newest first", "[小明 将 阿丽 加入了家庭, 网关已离线]", texts(inbox, R.id.message_item_title).toString());
		// The unread marker is still visible on the entries while the badge on the main screen is
		// already gone.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.message_item_flag).getVisibility());
		assertEquals(null, text(main, R.id.main_message_new));

		// The first entry's menu is opened and "删除" removes that entry, the newest one, leaving
		// only the offline notice.
		inbox.findViewById(R.id.message_item_more).performClick();
		idle(100);
		tapInPopup("删除");
		assertEquals("[网关已离线]", texts(inbox, R.id.message_item_title).toString());
		inbox.findViewById(R.id.message_item_more).performClick();
		idle(100);
		tapInPopup("全部删除");
		assertEquals("[]", texts(inbox, R.id.message_item_title).toString());
		// With every entry deleted, the empty placeholder view is shown.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.message_null).getVisibility());
	}

	@Test
	public void anAlarmPushedToTheBoundAccountIsHandledLikeTheMqEventUntilPushIsTurnedOff() throws Exception {
		startBound();
		CloudPushService push = PushServiceFactory.getCloudPushService();
		// A non-null device id shows that push registration has finished before the alarm is
		// raised.
		assertTrue("registered with the phone's device id", await(10, () -> push.getDeviceId() != null));
		// the broker consumer is stopped: only the push channel, bound to the account at login, carries the alarm
		MQRunService.stop();
		hosts.gateway().sensor(WATER, true);
		assertTrue("pushed alarm", await(15, () -> "水浸告警".equals(overlayText(R.id.alarm_message))));
		find(overlays(), R.id.alarm_ok).performClick();

		AliyunUtil.getInstance().turnOffPush();
		hosts.gateway().sensor(WATER, false);
		hosts.gateway().sensor(WATER, true);
		// After push is turned off, the new trip must show no window within 3 s, so await is
		// expected to run out and return false.
		assertFalse("push is off", await(3, () -> overlayText(R.id.alarm_message) != null));
	}

	@Test
	public void theVpnRelayCarriesBytesBothWaysOverItsOwnVhostToTheGateway() throws Exception {
		startBound();
		// Waits for the relay channel to be open with its own consumer on the same queue name as
		// the event channel.
		assertTrue("relay consumer", await(20, () -> MQConfig.VPNChannel != null && MQConfig.VPNChannel.isOpen()
				&& MQConfig.VPNChannel.consumerCount("Selvemex." + PHONE + ".queue") > 0));
		// what the VPN client writes to the local port comes out at the gateway; its answer comes back
		try (Socket tunnel = new Socket("127.0.0.1", MQConfig.localListenPort)) {
			tunnel.setSoTimeout(10000);
			tunnel.getOutputStream().write(("GET /home/devices HTTP/1.1\r\nHost: gateway\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			byte[] head = new byte[9];
			int n = 0;
			// read may return fewer bytes than asked, so the loop fills all 9; a return of -1 at
			// end of stream fails the assertion instead of looping forever.
			while (n < head.length) {
				int r = tunnel.getInputStream().read(head, n, head.length - n);
				assertTrue("the gateway answers", r > 0);
				n += r;
			}
			assertEquals("HTTP/1.1 ", new String(head, StandardCharsets.UTF_8));
		}
		// the gateway tells of the remote access: opened, then closed
		assertTrue(await(15, () -> "2".equals(text(main, R.id.main_message_new))));
		// the event consumer on vhost "/" with the same queue name is untouched
		assertTrue(MQConfig.EventChannel.consumerCount("Selvemex." + PHONE + ".queue") > 0);
	}

	@Test
	public void theTunnelReportsConnectedOverTheRelayPortAndClosedOnceStopped() throws Exception {
		startBound();
		// the person allowed the app's VPN on the phone's consent dialog before
		ShadowVpnService.setPrepareResult(null);
		main.startVPN();
		// Robolectric only records started services, so the intent is taken here and the service
		// is created and started by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the VPN service is started", started);
		Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1);
		assertTrue("connected", await(10, () -> main.isConnectedVPN()));
		SmartHomeClient.stopVPN();
		// Both flags must be false; a tunnel still reconnecting would leave isConnectingVPN true.
		assertTrue("closed", await(10, () -> !main.isConnectedVPN() && !main.isConnectingVPN()));
	}

	@Test
	public void logLinesGoToTheBrokerAndToDiskAndNoClosedChannelErrorFollowsAStop() throws Exception {
		// a fresh process: the disk log's writer thread of an earlier test's phone is gone
		Field diskLog = DiskLog.class.getDeclaredField("instance");
		diskLog.setAccessible(true);
		// The static instance is nulled by reflection, so the first log call creates a fresh
		// DiskLog with its own writer.
		diskLog.set(null, null);
		startBound();
		// the log collector's end of log.exchange
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		try (com.rabbitmq.client.Connection collector = factory.newConnection()) {
			Channel ch = collector.createChannel();
			ch.exchangeDeclare("log.exchange", BuiltinExchangeType.DIRECT);
			// A server-named queue is bound with the routing key before the line is logged; a
			// direct exchange drops messages that match no bound queue.
			String q = ch.queueDeclare().getQueue();
			ch.queueBind(q, "log.exchange", "Selvemex.log.key");
			Logger.getInstance().i("EventsTest", "logs", "a line for the log");
			StringBuilder got = new StringBuilder();
			// Each poll takes at most one message with auto-ack and appends its body; the line
			// counts as published once its JSON "message" field appears.
			assertTrue("published", await(10, () -> {
				GetResponse r = ch.basicGet(q, true);
				if (r != null) {
					got.append(new String(r.getBody(), StandardCharsets.UTF_8));
				}
				return got.toString().contains("\"message\":\"a line for the log\"");
			}));
		}
		File file = new File(Environment.getExternalStorageDirectory(), "smarthome/sm.log");
		// The disk log appends a CSV-style line, so the check looks for ",INFO," followed by the
		// message text.
		assertTrue("written to disk", await(10, () -> file.exists()
				&& new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(",INFO,a line for the log")));

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is captured around the stop and the next log line; a publish on the closed
		// channel would print AlreadyClosedException there.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			MQRunService.stop();
			Logger.getInstance().i("EventsTest", "logs", "a line after the stop");
		} finally {
			System.setErr(stderr);
		}
		assertFalse(err.toString("UTF-8"), err.toString("UTF-8").contains("AlreadyClosedException"));
	}

	/* ---------------- the phone ---------------- */

	private Activity openInbox() {
		main.findViewById(R.id.main_message).performClick();
		idle(200);
		// Robolectric records the started activity without launching it, so the inbox is built
		// from the captured intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull("the inbox opens", intent);
		Activity a = Robolectric.buildActivity(FloatActivity.class, intent).setup().get();
		idle(500);
		return a;
	}

	private Ringtone ring() throws Exception {
		// The ringtone is kept in a private field, so it is read by reflection to check whether it
		// is playing.
		Field f = AlarmWindow.class.getDeclaredField("ringtone");
		f.setAccessible(true);
		return (Ringtone) f.get(AlarmWindow.getIntance());
	}

	/** the overlay windows on the screen */
	private static List<View> overlays() {
		List<View> shown = new ArrayList<View>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Only root views of overlay type are kept, so activity windows and popups are
			// ignored.
			if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
					&& ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
				shown.add(root);
			}
		}
		return shown;
	}

	private static String overlayText(int id) {
		View v = find(overlays(), id);
		// Returns null when the view is missing or hidden, which the tests use as "window closed".
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static View find(List<View> roots, int id) {
		for (View root : roots) {
			View v = root.findViewById(id);
			// isShown is false when the view or any ancestor is hidden, so a view in a closed
			// window is skipped.
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	private static List<String> texts(Activity a, int id) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		// Hidden subtrees are pruned whole, so entries of the tab not shown are not collected; the
		// rest come back depth-first in layout order, which is the order the list assertions
		// compare.
		if (!v.isShown()) {
			return;
		}
		if (v.getId() == id) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	/** a finger on the popup menu's item */
	private static void tapInPopup(String item) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Every window is searched, including the popup menu's own window, which is not an
			// overlay.
			View hit = findText(root, item);
			if (hit != null) {
				// The matched label is usually not clickable itself, so the search climbs to the
				// nearest clickable ancestor, the menu row.
				while (!hit.isClickable()) {
					hit = (View) hit.getParent();
				}
				hit.performClick();
				idle(100);
				return;
			}
		}
		throw new AssertionError("no " + item + " on the screen");
	}

	private static View findText(View v, String text) {
		// The text must match exactly and be shown, so "删除" does not match "全部删除".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = findText(((ViewGroup) v).getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Returns null when the view is missing or hidden; the badge reads null once the inbox has
		// been opened.
		return v == null || !v.isShown() ? null : ((TextView) v).getText().toString();
	}
}

/*
 * Stand-in for the phone: starts the stand-in hosts, then runs the app under Robolectric as its
 * Android device. It opens the app's launcher activity, opens every activity the app starts
 * (FloatActivity for each FloatPage, the scanner, ...), allows the runtime permissions the app
 * asks for as a person would, gives a surface view its surface once it shows (so a player can
 * start), turns the phone to landscape while the top activity asks for it, keeps the main looper
 * running in step with the clock, and reads
 * typed lines on stdin:
 *   show                    the visible texts of the screen with their id names, open dialogs,
 *                           popups and overlay windows, and the toasts shown since the last show
 *   tap <id-name|text>      tap a view found by its id name or its text (<id-name>#2: the second
 *                           view of that id name on the screen)
 *   type <id-name> <text>   type text into an input field
 *   hold <id-name|text>     press and hold (long-click) a view
 *   slide <id-name> <value> drag a slider to the value and lift the finger
 *   pull <id-name> [up]     drag a list down from its top (refresh), or up from its end (more)
 *   back                    press the back key
 *   wait <seconds>          let the app run for a while
 *   open                    tap the app's icon on the home screen (after leaving it with back)
 *   link <url>              tap a link to url in the open web page
 *   file                    tap the open web page's file input (photo upload)
 *   js <Name>.<method> <args...>
 *                           call a bridge method of the open web page (the object the app added to
 *                           its WebView as window.<Name>, e.g. WebJS, JDJS) as the page's script
 *                           would, on a bridge thread; prints what it returns and the scripts the
 *                           app sent back to the page. Arguments are split at spaces ("..." keeps
 *                           spaces); a method of one parameter takes the whole rest of the line
 *   quit
 * and the lines of Hosts.command that make things happen at home (e.g. "alarm <deviceId>": a
 * sensor trips on the stand-in gateway).
 * What the app writes to stdout, stderr and android.util.Log goes to the phone's log file
 * (-Dphone.log=..., default target/phone.log), as on a phone it goes to logcat.
 * Not a test (no *Test name): main() runs it through JUnitCore, so System.in stays the console,
 * e.g. mvn exec:java -Dexec.mainClass=hosts.PhoneLauncher -Dexec.classpathScope=test
 */
package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.suke.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneLauncher {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Hosts hosts = Hosts.launch();
		System.out.println("hosts: cloud http://127.0.0.1:" + Hosts.CLOUD_PORT + ", gateway http://127.0.0.1:" + Hosts.GATEWAY_PORT
				+ " (sn " + hosts.gateway().sn() + ", pairing code " + hosts.gateway().code() + "), discovery udp 127.0.0.1:"
				+ Hosts.DISCOVERY_PORT);
		// the phone runs in Robolectric's own class loader: it reaches these hosts through this key
		System.getProperties().put("phone.hosts", hosts);
		System.out.println("starting the phone ...");
		Result result = JUnitCore.runClasses(PhoneLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("phone stopped: " + failure.getMessage());
			System.out.println(failure.getTrace());
		}
		hosts.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	/** an activity on the phone's back stack */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Intent intent;
		int requestCode;
		int state;
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	/** any activity that ever ran: its shadow reads the phone-wide list of started activities */
	private Activity anyActivity;
	private Application app;
	private long lastTick;
	private int toastsSeen;
	private int serviceStarts;
	/** the person's screen; System.out is the phone's log while the app runs */
	private PrintStream console;

	@Test
	public void phone() throws Exception {
		console = System.out;
		PrintStream err = System.err;
		File logFile = new File(System.getProperty("phone.log", "target/phone.log"));
		if (logFile.getAbsoluteFile().getParentFile() != null) {
			logFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		PrintStream log = new PrintStream(new FileOutputStream(logFile), true, "UTF-8");
		console.println("phone log: " + logFile.getPath());
		System.setOut(log);
		System.setErr(log);
		ShadowLog.stream = log;
		try {
			run();
		} finally {
			System.setOut(console);
			System.setErr(err);
			log.close();
		}
	}

	private void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the phone plays any sound the app hands it (an alarm's ring), each 3 s long
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					lines.put(line);
				}
			} catch (Exception e) {
			}
			lines.add("quit");
		}, "phone-stdin");
		reader.setDaemon(true);
		reader.start();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			throw new IllegalStateException("the app has no launcher activity in its manifest");
		}
		// the phone's storage is mounted; its camera app is answered in photos()
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
		lastTick = System.nanoTime();
		open(launch, -1);
		pumpFor(1500);
		console.println("phone ready: show | tap <id-name|text> | type <id-name> <text> | hold <id-name|text> | slide <id-name> <value> | pull <id-name> [up] | back | wait <seconds> | link <url> | file | js <Name>.<method> <args...> | quit");
		console.println("at home: " + Hosts.USAGE);

		while (true) {
			String line = lines.poll(40, TimeUnit.MILLISECONDS);
			pump();
			if (line == null) {
				continue;
			}
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			try {
				command(line);
			} catch (Throwable t) {
				appError(t);
			}
			console.println("> done: " + line);
			console.flush();
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			close(stack.get(i));
		}
		stack.clear();
	}

	/* ---------------- commands ---------------- */

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
		case "show":
			show();
			break;
		case "tap":
			if (w.length < 2) {
				console.println("tap <id-name|text>");
				return;
			}
			tap(line.substring(line.indexOf(' ') + 1).trim());
			pumpFor(300);
			break;
		case "type":
			if (w.length < 3) {
				console.println("type <id-name> <text>");
				return;
			}
			type(w[1], w[2]);
			pumpFor(100);
			break;
		case "back":
			back();
			pumpFor(300);
			break;
		case "open":
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
			pumpFor(1500);
			break;
		case "js":
			if (w.length < 2 || w[1].indexOf('.') < 1) {
				console.println("js <Name>.<method> <args...>");
				return;
			}
			js(w[1].substring(0, w[1].indexOf('.')), w[1].substring(w[1].indexOf('.') + 1), w.length > 2 ? w[2].trim() : "");
			break;
		case "slide":
			View bar = w.length < 3 ? null : find(w[1]);
			if (bar != null && behindDialog(bar)) {
				return;
			}
			if (!(bar instanceof SeekBar) || !bar.isEnabled()) {
				console.println(bar == null ? "slide <id-name> <value>" : "nothing happens: '" + w[1] + "' is no slider or is disabled");
				return;
			}
			SeekBar.OnSeekBarChangeListener finger = shadowOf((SeekBar) bar).getOnSeekBarChangeListener();
			if (finger != null) {
				finger.onStartTrackingTouch((SeekBar) bar);
			}
			((SeekBar) bar).setProgress(Integer.parseInt(w[2].trim()));
			if (finger != null) {
				finger.onStopTrackingTouch((SeekBar) bar);
			}
			pumpFor(300);
			break;
		case "pull":
			View list = w.length < 2 ? null : find(w[1]);
			if (list == null) {
				console.println("pull <id-name> [up]");
				return;
			}
			float x = list.getWidth() / 2f, from = list.getHeight() / 4f, by = (w.length > 2 && w[2].trim().equals("up") ? -1 : 1)
					* list.getResources().getDisplayMetrics().density * 300;
			long at = android.os.SystemClock.uptimeMillis();
			MotionEvent[] moves = { MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, from, 0),
					MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, x, from + by / 3, 0),
					MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_MOVE, x, from + by, 0),
					MotionEvent.obtain(at, at + 150, MotionEvent.ACTION_UP, x, from + by, 0) };
			for (MotionEvent e : moves) {
				list.dispatchTouchEvent(e);
				e.recycle();
			}
			pumpFor(300);
			break;
		case "hold":
			View held = find(line.substring(4).trim());
			if (held != null && behindDialog(held)) {
				return;
			}
			while (held != null && !held.isLongClickable()) {
				held = held.getParent() instanceof View ? (View) held.getParent() : null;
			}
			if (held == null) {
				console.println("nothing happens: '" + line.substring(4).trim() + "' cannot be held");
			} else {
				held.performLongClick();
			}
			pumpFor(300);
			break;
		case "link":
		case "file":
			web(w[0], line.substring(w[0].length()).trim());
			pumpFor(300);
			break;
		case "wait":
			double seconds = w.length > 1 ? Double.parseDouble(w[1]) : 1;
			pumpFor((long) (seconds * 1000));
			break;
		default:
			Object hosts = System.getProperties().get("phone.hosts");
			String reply = hosts == null ? null : (String) hosts.getClass().getMethod("command", String.class).invoke(hosts, line);
			if (reply == null) {
				console.println("show | tap <id-name|text> | type <id-name> <text> | hold <id-name|text> | slide <id-name> <value> | pull <id-name> [up] | back | wait <seconds> | link <url> | file | js <Name>.<method> <args...> | quit");
				console.println("at home: " + Hosts.USAGE);
				return;
			}
			console.print(reply);
			pumpFor(300);
		}
	}

	private void show() {
		Entry top = top();
		if (top == null) {
			console.println("(no app screen open)");
		} else {
			List<View> windows = windows();
			for (int i = windows.size() - 1; i >= 0; i--) {
				View root = windows.get(i);
				console.println("== " + windowName(root) + " ==");
				StringBuilder out = new StringBuilder();
				dump(root, out);
				console.print(out.length() == 0 ? "  (nothing visible)\n" : out);
			}
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (int i = toastsSeen; i < toasts.size(); i++) {
			console.println("toast: " + toastText(toasts.get(i)));
		}
		toastsSeen = toasts.size();
	}

	private void tap(String key) {
		View v = find(key);
		if (v == null) {
			console.println("no visible view '" + key + "'");
			return;
		}
		if (behindDialog(v)) {
			return;
		}
		View t = v;
		while (t != null) {
			if (t instanceof SwitchButton || t instanceof EditText || t.isClickable()) {
				break;
			}
			ViewParent parent = t.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(t);
				list.performItemClick(t, position, list.getItemIdAtPosition(position));
				return;
			}
			t = parent instanceof View ? (View) parent : null;
		}
		if (t == null) {
			console.println("nothing happens: '" + key + "' cannot be tapped");
			return;
		}
		if (!t.isEnabled()) {
			console.println("nothing happens: '" + key + "' is disabled");
			return;
		}
		if (t instanceof EditText) {
			t.requestFocus();
		} else if (t instanceof SwitchButton) {
			// the switch reacts to the finger, not to performClick
			long now = android.os.SystemClock.uptimeMillis();
			float x = t.getWidth() / 2f, y = t.getHeight() / 2f;
			MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
			MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0);
			t.dispatchTouchEvent(down);
			t.dispatchTouchEvent(up);
			down.recycle();
			up.recycle();
		} else {
			t.performClick();
		}
	}

	private void type(String id, String text) {
		View v = find(id);
		if (v != null && behindDialog(v)) {
			return;
		}
		if (!(v instanceof EditText)) {
			console.println(v == null ? "no visible view '" + id + "'" : "'" + id + "' is not an input field");
			return;
		}
		EditText edit = (EditText) v;
		edit.requestFocus();
		edit.setText(text);
		edit.setSelection(edit.getText().length());
	}

	/** what a page's script does with window.<name>.<method>(args): the call runs on the bridge thread */
	private void js(String name, String method, String rest) throws Exception {
		WebView web = null;
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0 && web == null; i--) {
			web = findWebView(windows.get(i));
		}
		Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
		if (bridge == null) {
			console.println(web == null ? "no web page open" : "the page has no window." + name);
			return;
		}
		List<String> words = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(rest);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		java.lang.reflect.Method target = null;
		Object[] args = null;
		for (java.lang.reflect.Method c : bridge.getClass().getMethods()) {
			if (!c.getName().equals(method) || !c.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				continue;
			}
			Class<?>[] types = c.getParameterTypes();
			List<String> given = types.length == 1 && !rest.isEmpty() ? Collections.singletonList(rest) : words;
			if (types.length != given.size()) {
				continue;
			}
			try {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					values[i] = jsValue(types[i], given.get(i));
				}
				target = c;
				args = values;
				break;
			} catch (IllegalArgumentException e) {
			}
		}
		if (target == null) {
			console.println("window." + name + " has no bridge method " + method + " taking " + words.size() + " such argument(s)");
			return;
		}
		String before = shadowOf(web).getLastLoadedUrl();
		java.lang.reflect.Method call = target;
		Object[] callArgs = args;
		Object bridgeObject = bridge;
		Object[] outcome = new Object[2];
		Thread thread = new Thread(() -> {
			try {
				outcome[0] = call.invoke(bridgeObject, callArgs);
			} catch (java.lang.reflect.InvocationTargetException e) {
				outcome[1] = e.getCause();
			} catch (Throwable t) {
				outcome[1] = t;
			}
		}, "JavaBridge");
		thread.start();
		long end = System.currentTimeMillis() + 15000;
		while (thread.isAlive() && System.currentTimeMillis() < end) {
			pumpFor(20);
		}
		pumpFor(300);
		if (thread.isAlive()) {
			console.println("js: " + name + "." + method + " has not returned yet");
		} else if (outcome[1] != null) {
			appError((Throwable) outcome[1]);
		} else {
			console.println("js: " + name + "." + method + " returned " + (target.getReturnType() == void.class ? "(nothing)" : outcome[0]));
		}
		String after = shadowOf(web).getLastLoadedUrl();
		if (after != null && after != before && after.startsWith("javascript:")) {
			console.println("page got: " + after);
		}
	}

	/**
	 * what the web engine does when a person taps in the open page: a link to url (the app's
	 * WebViewClient may take it, else the page loads it), or the page's file input (the app's
	 * WebChromeClient opens its chooser; the files it hands back are printed)
	 */
	private void web(String what, String url) {
		WebView web = null;
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0 && web == null; i--) {
			web = findWebView(windows.get(i));
		}
		if (web == null) {
			console.println("no web page open");
		} else if (what.equals("link")) {
			if (web.copyBackForwardList().getSize() == 0 && shadowOf(web).getLastLoadedUrl() != null) {
				shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
			}
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
			}
			if (url.equals(shadowOf(web).getLastLoadedUrl())) {
				shadowOf(web).pushEntryToHistory(url);
			}
		} else {
			android.webkit.ValueCallback<android.net.Uri[]> files = uris -> console.println("page got file(s): "
					+ (uris == null ? "none" : java.util.Arrays.toString(uris)));
			shadowOf(web).getWebChromeClient().onShowFileChooser(web, files, null);
		}
	}

	private static Object jsValue(Class<?> type, String word) {
		if (type == String.class) {
			return word;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(word);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(word);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(word);
		}
		if (type == boolean.class || type == Boolean.class) {
			if (!word.equals("true") && !word.equals("false")) {
				throw new IllegalArgumentException(word);
			}
			return Boolean.valueOf(word);
		}
		throw new IllegalArgumentException(type.getName());
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView hit = findWebView(((ViewGroup) v).getChildAt(i));
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/**
	 * A touch on a view behind an open dialog: on a phone the dialog takes it as a touch outside it,
	 * which cancels the dialog when it is cancelable that way and reaches nothing behind it. Says so
	 * and returns true when v is behind an open dialog.
	 */
	private boolean behindDialog(View v) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i > windows.indexOf(v.getRootView()); i--) {
			Dialog dialog = dialogOf(windows.get(i));
			if (dialog != null) {
				long now = android.os.SystemClock.uptimeMillis();
				MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -1000, -1000, 0);
				MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, -1000, -1000, 0);
				dialog.dispatchTouchEvent(down);
				dialog.dispatchTouchEvent(up);
				down.recycle();
				up.recycle();
				console.println(dialog.isShowing() ? "nothing happens: a dialog is open and takes the touch outside it"
						: "the touch outside the open dialog closed it");
				return true;
			}
		}
		return false;
	}

	/** the open dialog whose window has the given root view, or null */
	private static Dialog dialogOf(View root) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.getWindow() != null && dialog.getWindow().peekDecorView() == root) {
				return dialog;
			}
		}
		return null;
	}

	private void back() {
		List<View> windows = windows();
		if (windows.isEmpty()) {
			return;
		}
		View root = windows.get(windows.size() - 1);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		Entry top = top();
		if (top != null && root == top.activity.getWindow().getDecorView()) {
			top.activity.dispatchKeyEvent(down);
			top.activity.dispatchKeyEvent(up);
			return;
		}
		Dialog dialog = dialogOf(root);
		if (dialog != null) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
			return;
		}
		root.dispatchKeyEvent(down);
		root.dispatchKeyEvent(up);
	}

	/* ---------------- the screen ---------------- */

	/** the windows a person sees, bottom first: the top activity and what is shown over it */
	private List<View> windows() {
		List<View> shown = new ArrayList<View>();
		Entry top = top();
		if (top == null) {
			return shown;
		}
		View decor = top.activity.getWindow().getDecorView();
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
		int start = all.indexOf(decor);
		shown.add(decor);
		List<View> overlays = new ArrayList<View>();
		for (int i = 0; i < all.size(); i++) {
			View root = all.get(i);
			if (root == decor || isActivityWindow(root) || root.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (isOverlay(root)) {
				overlays.add(root);
			} else if (i > start) {
				shown.add(root);
			}
		}
		shown.addAll(overlays);
		return shown;
	}

	private boolean isActivityWindow(View root) {
		for (Entry e : stack) {
			if (e.activity.getWindow() != null && e.activity.getWindow().peekDecorView() == root) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOverlay(View root) {
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		return lp instanceof WindowManager.LayoutParams
				&& ((WindowManager.LayoutParams) lp).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
	}

	private String windowName(View root) {
		Entry top = top();
		if (top != null && root == top.activity.getWindow().getDecorView()) {
			return top.activity.getClass().getSimpleName();
		}
		if (dialogOf(root) != null) {
			return "dialog";
		}
		if (isOverlay(root)) {
			return "overlay window";
		}
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		if (lp instanceof WindowManager.LayoutParams && String.valueOf(((WindowManager.LayoutParams) lp).getTitle()).startsWith("PopupWindow")) {
			return "popup";
		}
		return "window";
	}

	private void dump(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE || besideScreen(v)) {
			return;
		}
		String line = describe(v);
		if (line != null) {
			out.append("  ").append(line).append('\n');
		}
		if (v instanceof ViewGroup && !(v instanceof WebView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), out);
			}
		}
	}

	private String describe(View v) {
		String id = idName(v);
		String label = id == null ? "" : "[" + id + "] ";
		String tap = v.isClickable() && v.isEnabled() ? "  (tap)" : "";
		if (!v.isEnabled()) {
			tap = "  (disabled)";
		}
		if (v instanceof WebView) {
			// the page shown (back in its history, too); a script the app runs in it is no page
			String url = ((WebView) v).getUrl() == null || ((WebView) v).getUrl().startsWith("javascript:")
					? shadowOf((WebView) v).getLastLoadedUrl() : ((WebView) v).getUrl();
			return label + "web page " + (url == null ? "(blank)" : url);
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			String text = e.getText().toString();
			int variation = e.getInputType() & InputType.TYPE_MASK_VARIATION;
			boolean password = (e.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
					&& (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
					|| (e.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
							&& variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			if (text.isEmpty()) {
				CharSequence hint = e.getHint();
				return label + "input: (empty" + (hint == null ? "" : ", hint \"" + hint + "\"") + ")";
			}
			return label + "input: \"" + (password ? text.replaceAll(".", "•") : text) + "\"";
		}
		if (v instanceof CompoundButton) {
			return label + (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + "\"" + ((CompoundButton) v).getText() + "\"" + tap;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text == null || text.length() == 0) {
				return id != null && v.isClickable() ? label + "(button)" + tap : null;
			}
			return label + "\"" + text.toString().replace("\n", "\\n") + "\"" + tap;
		}
		if (v instanceof SwitchButton) {
			return label + "switch " + (((SwitchButton) v).isChecked() ? "on" : "off") + (v.isEnabled() ? "  (tap)" : "  (disabled)");
		}
		if (v instanceof SeekBar) {
			SeekBar s = (SeekBar) v;
			return label + "slider " + s.getProgress() + "/" + s.getMax() + (v.isEnabled() ? "" : "  (disabled)");
		}
		if (v instanceof ProgressBar) {
			return label + "busy";
		}
		if (v instanceof ImageView) {
			android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
			// a picture the app decoded itself (a photo, an avatar) shows its size
			String size = d instanceof android.graphics.drawable.BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1
					? " " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() : "";
			return id == null && !v.isClickable() ? null : label + "image" + size + tap;
		}
		if (id != null && v.isClickable()) {
			return label + "(area)" + tap;
		}
		return null;
	}

	/** left or right of the screen, like the other pages of a pager; what is below can be scrolled to */
	private static boolean besideScreen(View v) {
		if (v.getWidth() == 0) {
			return false;
		}
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		int screen = v.getRootView().getWidth();
		return at[0] + v.getWidth() <= 0 || screen > 0 && at[0] >= screen;
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** a visible view by id name, else by its text (exact, then a part), topmost window first */
	private View find(String key) {
		List<View> windows = windows();
		java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(key);
		if (nth.matches()) {
			List<View> all = new ArrayList<View>();
			for (int i = windows.size() - 1; i >= 0; i--) {
				collect(windows.get(i), nth.group(1), all);
			}
			int n = Integer.parseInt(nth.group(2));
			return n >= 1 && n <= all.size() ? all.get(n - 1) : null;
		}
		for (int pass = 0; pass < 3; pass++) {
			for (int i = windows.size() - 1; i >= 0; i--) {
				View hit = find(windows.get(i), key, pass);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	private static View find(View v, String key, int pass) {
		if (v.getVisibility() != View.VISIBLE || besideScreen(v)) {
			return null;
		}
		if (pass == 0 && key.equals(idName(v))) {
			return v;
		}
		if (pass > 0 && v instanceof TextView && !(v instanceof EditText)) {
			String text = ((TextView) v).getText().toString();
			if (pass == 1 ? text.equals(key) : !text.isEmpty() && text.contains(key)) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View hit = find(g.getChildAt(i), key, pass);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/** the visible views of an id name, in screen order */
	private static void collect(View v, String id, List<View> all) {
		if (v.getVisibility() != View.VISIBLE || besideScreen(v)) {
			return;
		}
		if (id.equals(idName(v))) {
			all.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, all);
			}
		}
	}

	private static String toastText(Toast toast) {
		try {
			ShadowToast shadow = Shadow.extract(toast);
			Field f = ShadowToast.class.getDeclaredField("text");
			f.setAccessible(true);
			Object text = f.get(shadow);
			if (text != null) {
				return "\"" + text + "\"";
			}
		} catch (Exception e) {
		}
		View view = toast.getView();
		if (view == null) {
			return "(empty)";
		}
		StringBuilder out = new StringBuilder();
		collectTexts(view, out);
		return out.toString().trim();
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append('"').append(((TextView) v).getText()).append("\" ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/* ---------------- the phone's side: looper, activities, permissions ---------------- */

	private void pumpFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(20);
		}
		pump();
	}

	/** runs what the app posted to the main thread, with the clock moved on by the real time passed */
	private void pump() {
		long now = System.nanoTime();
		long elapsed = Math.max(0, (now - lastTick) / 1000000L);
		lastTick = now;
		idle(elapsed);
		for (int i = 0; i < 20; i++) {
			boolean changed = startActivities();
			changed |= finishActivities();
			changed |= answerPermissions();
			changed |= startServices();
			changed |= turnScreen();
			changed |= giveSurfaces(WindowManagerGlobal.getInstance().getWindowViews());
			if (!changed) {
				break;
			}
			idle(0);
		}
	}

	/** the surface views given a surface, with the size it was given */
	private final Map<SurfaceView, String> surfaces = new IdentityHashMap<SurfaceView, String>();

	/**
	 * The person holds the phone upright, and turns it when the top activity asks for landscape
	 * (as a video player does); the activity hears of the change as its manifest asks.
	 */
	private boolean turnScreen() {
		Entry top = top();
		if (top == null) {
			return false;
		}
		int requested = top.activity.getRequestedOrientation();
		boolean land = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				|| requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		if (land == (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			return false;
		}
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		Activity before = top.activity;
		top.controller.configurationChange();
		top.activity = top.controller.get();
		if (top.activity != before) {
			removeWindows(before);
		}
		console.println("phone: turned to " + (land ? "landscape" : "portrait"));
		return true;
	}

	/**
	 * A surface view that shows gets its surface, as the phone's screen gives it one: created, then
	 * sized, sized again when its size changes, and destroyed once the view is gone.
	 */
	private boolean giveSurfaces(List<View> views) {
		boolean changed = false;
		for (SurfaceView v : new ArrayList<SurfaceView>(surfaces.keySet())) {
			if (!v.isAttachedToWindow()) {
				surfaces.remove(v);
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					callback.surfaceDestroyed(holder);
				}
			}
		}
		for (View v : views) {
			String size = Math.max(1, v.getWidth()) + "x" + Math.max(1, v.getHeight());
			if (v instanceof SurfaceView && v.isShown() && !size.equals(surfaces.get(v))) {
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				boolean created = surfaces.containsKey(v);
				surfaces.put((SurfaceView) v, size);
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					if (!created) {
						callback.surfaceCreated(holder);
					}
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
				}
				changed = true;
			} else if (v instanceof ViewGroup) {
				List<View> children = new ArrayList<View>();
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					children.add(((ViewGroup) v).getChildAt(i));
				}
				changed |= giveSurfaces(children);
			}
		}
		return changed;
	}

	private void idle(long millis) {
		try {
			if (millis > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
			} else {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Throwable t) {
			appError(t);
		}
	}

	/** an exception that reached the phone; the whole trace goes to the phone's log */
	private void appError(Throwable t) {
		console.println("!! app error: " + t + " (trace in the phone log)");
		t.printStackTrace();
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private boolean startActivities() {
		if (anyActivity == null) {
			return false;
		}
		ShadowActivity shadow = shadowOf(anyActivity);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started == null) {
			return false;
		}
		// the same start is also kept in the plain list; keep both in step
		shadowOf(app).getNextStartedActivity();
		open(started.intent, started.requestCode);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			// the permission dialog: answered in answerPermissions()
			return;
		}
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		Class<? extends Activity> cls = null;
		if (component != null && component.getPackageName().equals(app.getPackageName())) {
			try {
				cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		if (cls == null) {
			outside(intent, requestCode);
			return;
		}
		int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
		try {
			launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Entry existing = null;
		for (Entry e : stack) {
			if (e.activity.getClass() == cls && !e.activity.isFinishing()) {
				existing = e;
			}
		}
		boolean reuse = existing != null && (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				|| launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == top());
		if (reuse) {
			while (top() != existing) {
				Entry above = top();
				above.activity.finish();
				close(above);
				stack.remove(above);
			}
			pauseTop();
			try {
				existing.controller.newIntent(intent);
			} catch (Throwable t) {
				appError(t);
			}
			resume(existing);
			return;
		}
		pauseTop();
		Entry e = new Entry();
		e.intent = intent;
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(cls, intent);
		e.activity = e.controller.get();
		stack.add(e);
		if (anyActivity == null) {
			anyActivity = e.activity;
		}
		e.state = RESUMED;
		try {
			e.controller.setup();
		} catch (Throwable t) {
			appError(t);
		}
		stopHidden();
	}

	/** an intent for another app or for the phone's own settings screens */
	private void outside(Intent intent, int requestCode) {
		String action = intent.getAction();
		int result = Activity.RESULT_CANCELED;
		Intent data = null;
		if (intent.filterEquals(android.net.VpnService.prepare(app))) {
			// the phone's VPN consent dialog: the person allows the app's VPN, which the phone remembers
			org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
			console.println("phone: allowed the app's VPN connection");
			result = Activity.RESULT_OK;
		} else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action)) {
			ShadowSettings.setCanDrawOverlays(true);
			console.println("phone: allowed the app to display over other apps");
		} else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
			PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
			shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
			console.println("phone: allowed the app to ignore battery optimisation");
			result = Activity.RESULT_OK;
		} else if ((data = photos(intent)) != null) {
			result = Activity.RESULT_OK;
		} else if (Intent.ACTION_DIAL.equals(action)) {
			console.println("phone: the dialer opens with " + intent.getData());
		} else if ("application/vnd.android.package-archive".equals(intent.getType())) {
			console.println("phone: the package installer opens " + intent.getData() + " (" + size(intent.getData()) + " bytes)");
		} else {
			console.println("phone: the app asked to open something outside it, not available here: " + intent
					+ (intent.getData() == null ? "" : " " + intent.getDataString()));
		}
		Entry top = top();
		if (requestCode >= 0 && top != null) {
			try {
				shadowOf(top.activity).receiveResult(intent, result, data);
			} catch (Throwable t) {
				appError(t);
			}
		}
	}

	/**
	 * the camera, the album and the crop screen: a person takes or picks the one photo the phone
	 * has, or crops it; the chooser of a web page's file input is answered from the album. Returns
	 * the result data (an empty Intent when there is none), or null for another intent.
	 */
	private Intent photos(Intent intent) {
		String action = intent.getAction();
		try {
			if (Intent.ACTION_CHOOSER.equals(action) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
				return photos((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
			}
			if ((Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
					&& String.valueOf(intent.getType()).startsWith("image/")) {
				File album = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "IMG_0001.jpg");
				if (!album.exists()) {
					album.getParentFile().mkdirs();
					try (java.io.OutputStream out = new FileOutputStream(album)) {
						out.write(jpeg(null, 640, 480));
					}
				}
				console.println("phone: picked " + album.getName() + " from the album");
				return new Intent().setData(android.net.Uri.fromFile(album));
			}
			if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				write((android.net.Uri) intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), jpeg(null, 640, 480));
				console.println("phone: took a photo");
				return new Intent();
			}
			if ("com.android.camera.action.CROP".equals(action)) {
				byte[] in;
				try (java.io.InputStream stream = open(intent.getData())) {
					in = stream.readAllBytes();
				}
				write((android.net.Uri) intent.getParcelableExtra("output"), jpeg(in, intent.getIntExtra("outputX", 300), intent.getIntExtra("outputY", 300)));
				console.println("phone: cropped the photo");
				return new Intent();
			}
		} catch (Exception e) {
			appError(e);
		}
		return null;
	}

	/** the photo as a JPEG of the given size: the given image scaled, or the phone's one picture */
	private static byte[] jpeg(byte[] from, int width, int height) throws java.io.IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		java.awt.image.BufferedImage source = from == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(from));
		if (source != null) {
			g.drawImage(source, 0, 0, width, height, null);
		} else {
			g.setColor(new java.awt.Color(0x6B81E5));
			g.fillRect(0, 0, width, height);
			g.setColor(java.awt.Color.WHITE);
			g.fillOval(width / 4, height / 4, width / 2, height / 2);
		}
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private java.io.InputStream open(android.net.Uri uri) throws java.io.IOException {
		return "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath()) : app.getContentResolver().openInputStream(uri);
	}

	private void write(android.net.Uri uri, byte[] bytes) throws java.io.IOException {
		if ("file".equals(uri.getScheme())) {
			new File(uri.getPath()).getParentFile().mkdirs();
		}
		try (java.io.OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath())
				: app.getContentResolver().openOutputStream(uri)) {
			out.write(bytes);
		}
	}

	private long size(android.net.Uri uri) {
		try (java.io.InputStream in = open(uri)) {
			return in.readAllBytes().length;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private boolean finishActivities() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (!e.activity.isFinishing() && !e.activity.isDestroyed()) {
				continue;
			}
			boolean wasTop = e == top();
			if (e.state == RESUMED) {
				try {
					e.controller.pause();
				} catch (Throwable t) {
					appError(t);
				}
				e.state = PAUSED;
			}
			stack.remove(i);
			Entry caller = i > 0 && i - 1 < stack.size() ? stack.get(i - 1) : null;
			if (caller != null && e.requestCode >= 0) {
				ShadowActivity finished = shadowOf(e.activity);
				try {
					shadowOf(caller.activity).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
				} catch (Throwable t) {
					appError(t);
				}
			}
			if (wasTop && top() != null) {
				resume(top());
			}
			close(e);
			changed = true;
		}
		return changed;
	}

	/** the phone runs the app's services it starts (e.g. the VPN service) */
	@SuppressWarnings("unchecked")
	private boolean startServices() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		try {
			ComponentName c = intent.getComponent();
			Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(c.getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStarts);
		} catch (Throwable t) {
			appError(t);
		}
		return true;
	}

	private boolean answerPermissions() {
		boolean changed = false;
		for (Entry e : new ArrayList<Entry>(stack)) {
			ShadowActivity.PermissionsRequest request = shadowOf(e.activity).getLastRequestedPermission();
			if (request == null || answeredRequests.contains(request)) {
				continue;
			}
			answeredRequests.add(request);
			String[] permissions = request.requestedPermissions;
			shadowOf(app).grantPermissions(permissions);
			int[] results = new int[permissions.length];
			console.println("phone: allowed " + String.join(", ", permissions).replace("android.permission.", ""));
			try {
				e.activity.onRequestPermissionsResult(request.requestCode, permissions, results);
			} catch (Throwable t) {
				appError(t);
			}
			changed = true;
		}
		return changed;
	}

	private void pauseTop() {
		Entry top = top();
		if (top != null && top.state == RESUMED) {
			try {
				top.controller.pause();
			} catch (Throwable t) {
				appError(t);
			}
			top.state = PAUSED;
		}
	}

	/** activities hidden under another one are stopped, as on a phone */
	private void stopHidden() {
		for (int i = 0; i < stack.size() - 1; i++) {
			Entry e = stack.get(i);
			if (e.state == PAUSED) {
				try {
					e.controller.stop();
				} catch (Throwable t) {
					appError(t);
				}
				e.state = STOPPED;
			}
		}
	}

	private void resume(Entry e) {
		try {
			if (e.state == STOPPED) {
				e.controller.restart();
			}
			if (e.state != RESUMED) {
				e.controller.resume();
			}
		} catch (Throwable t) {
			appError(t);
		}
		e.state = RESUMED;
	}

	private void close(Entry e) {
		try {
			if (e.state == RESUMED) {
				e.controller.pause();
			}
			if (e.state == RESUMED || e.state == PAUSED) {
				e.controller.stop();
			}
			if (!e.activity.isDestroyed()) {
				e.controller.destroy();
			}
		} catch (Throwable t) {
			appError(t);
		}
		e.state = STOPPED;
		removeWindows(e.activity);
	}

	/** the windows an activity showed (its dialogs and popups) go with it once it is destroyed, as on a phone */
	private static void removeWindows(Activity activity) {
		for (View root : new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews())) {
			android.content.Context c = root.getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			if (c == activity && root != activity.getWindow().peekDecorView() && !isOverlay(root)) {
				WindowManagerGlobal.getInstance().removeView(root, true);
			}
		}
	}
}

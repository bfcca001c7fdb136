/*
 * Records user actions as one-line JSON entries appended to a log file on external storage.
 * doAction builds each entry and queues it on a single background thread, so callers never wait on
 * file I/O. The thread removes entries in arrival order and appends each one in UTF-8. When
 * storage is not mounted, an entry is still removed from the queue but is not written. clearLog
 * deletes the file.
 */
package com.selvemex.smarthomemobile.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.android.util.TimeUtil;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutputClicksUtil {

	private static final String TAG = OutputClicksUtil.class.getSimpleName();

	private static final String LOG_PATH = "smarthomemobile/";
	private static final String LOG_FILE = "smarthomemoblie_click.log";

	/**
	 * These are cached after the first lookup, and both are fetched again whenever either one is
	 * still empty.
	 */
	private static String familyid = "";
	private static String sn = "";

	private static void clearLog() {
		try {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File sdCardFile = Environment.getExternalStorageDirectory();

				File file = new File(sdCardFile, LOG_PATH + LOG_FILE);

				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class-level lock serializes appends. The directory is created on demand and the file is
	 * opened in append mode. Closing the writer flushes it before the finally block closes the
	 * underlying stream.
	 */
	private static synchronized void outputLog(String content) throws Exception {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File sdCardFile = Environment.getExternalStorageDirectory();

			File dirFile = new File(sdCardFile, LOG_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			File file = new File(dirFile, LOG_FILE);

			FileOutputStream fos = new FileOutputStream(file, true);
			try {
				Writer out = new OutputStreamWriter(fos, "UTF-8");
				out.write(String.format("%s\n", content));
				out.close();
			} finally {
				fos.close();
			}
		}
	}

	public synchronized static void doAction(final String action, final String description) {
		OutputThread.getInstance().addOpt(createClickEvent(action, description));
	}

	/**
	 * On a JSONException this returns an empty string, which doAction still queues, so the log
	 * gets an empty line.
	 */
	private synchronized static String createClickEvent(String action, String description) {
		try {
			if(TextUtils.isEmpty(familyid) || TextUtils.isEmpty(sn)){
				familyid = SmartHomeHelper.getDeviceId();
				sn = SDKConfig.sn;
			}

			JSONObject xobj = new JSONObject();

			xobj.put("time", TimeUtil.ms2date(System.currentTimeMillis()));
			xobj.put("action", action);
			xobj.put("description", description);
			xobj.put("familyid", familyid);
			xobj.put("sn", sn);

			return xobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	private static class OutputThread extends Thread {

		private static OutputThread instance;
		private boolean isRun = true;
		private boolean isStoping = false;
		private boolean isActive = false;
		private List<String> lst = new ArrayList<String>();

		/**
		 * Starts the thread on first use. After stopThread clears instance, the next call starts a
		 * fresh thread.
		 */
		public static OutputThread getInstance() {
			if (instance == null) {
				instance = new OutputThread();
				instance.start();
			}
			return instance;
		}

		/**
		 * Sets isRun to false and wakes the worker, so its loop ends after the current pass.
		 */
		public void stopThread() {
			Log.i(TAG, "stopThread(): instance = " + instance);
			if (instance != null && instance.isActive) {
				instance.exit();
				instance.isStoping = true;
			}
			instance = null;
		}

		public synchronized void addOpt(String opt) {
			try {
				lst.add(opt);
				this.playNotify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void exit() {
			isRun = false;
			this.playNotify();
		}

		@Override
		public void run() {
			Log.i(TAG, "run(enter): instance = " + this);
			isActive = true;
			while (isRun) {
				try {
					Log.i(TAG, "run(): waiting");
					if (lst.size() == 0) {
						playWait();
					} else {
						Log.i(TAG, "run(): isStoping = " + isStoping + ", lst.size() = " + lst.size());
						while (isStoping) {
							sleep(50L);
							Log.i(TAG, "run(): sleep(50)");
						}

						String opt;
						// Removal takes the lock because addOpt appends to the same list from
						// caller threads.
						synchronized (this) {
							opt = lst.remove(0);
						}
						// The entry has already been removed, so if this write throws, that entry
						// is lost. The catch then pauses five seconds before the loop continues.
						outputLog(opt);
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						sleep(5000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			isActive = false;
			Log.i(TAG, "run(exit): instance = " + this);
		}

		/**
		 * Rechecks the list under the same lock that addOpt holds while adding and notifying. An
		 * entry added after run's unlocked size check is therefore either seen here or wakes this
		 * wait, so no wakeup is missed.
		 */
		private synchronized void playWait() {
			try {
				if (lst.size() == 0) {
					this.wait();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private synchronized void playNotify() {
			try {
				this.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}

/*
 * Polls every 3 seconds until SmartHomeHelper.isLogin() returns true, then makes a single upgrade
 * check. When the reply's code is 0 and its flag is set, it broadcasts the new version, md5,
 * download URL and description as one JSON string under UPGRADE_TYPE.
 */
package com.selvemex.smarthome.upgrade;

import android.util.Log;

import com.selvemex.smarthome.bean.UpgradeInfo;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.util.SmartHomeHelper;

import org.json.JSONObject;

public class CheckUpgradeThread extends Thread {
	private static final String TAG = CheckUpgradeThread.class.getSimpleName();

	@Override
	public void run() {
		Log.i(TAG, "begin check Upgrade.......");
		while (true) {
			if (SmartHomeHelper.isLogin()) {
				break;
			}
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		UpgradeInfo ui = SmartHomeHelper.checkUpgrade();
		// A nonzero code or an unset flag ends the thread without an event, and a failure while
		// building or sending the JSON is ignored.
		if (ui.code == 0 && ui.flag) {
			try {
				JSONObject data = new JSONObject();
				data.put("version", ui.newVersion);
				data.put("md5", ui.md5);
				data.put("downloadURL", ui.downloadURL);
				data.put("description", ui.description);
				BroadcastEvent.sendEvent(BroadcastEvent.UPGRADE_TYPE, data.toString());
			} catch (Exception e) {
				;
			}
		}
	}
}

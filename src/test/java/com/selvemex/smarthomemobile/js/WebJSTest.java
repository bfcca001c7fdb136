/*
 * Checks that the web bridge's record history for 720 hours (30 days) spreads over its day objects
 * with exactly one slot per hour.
 */
package com.selvemex.smarthomemobile.js;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web pages' bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebJSTest {

	@Test
	public void aRecordHistoryOfThirtyDaysHasASlotForEachHour() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The bridge needs an activity and a WebView, so a bare activity is set up through
		// Robolectric.
		WebJS bridge = new WebJS(activity, new WebView(activity));
		JSONArray days = new JSONArray(bridge.getRecords(720, 1));
		int slots = 0;
		for (int i = 0; i < days.length(); i++) {
			// Adds up the historys arrays of every day, so the check does not depend on how the
			// hours are split across days.
			slots += days.getJSONObject(i).getJSONArray("historys").length();
		}
		assertEquals("hourly slots over 720 hours", 720, slots);
	}
}

package com.selvemex.app.core;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.AppTestBase;
import com.torvivex.smarthomemobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PageErrorTest extends AppTestBase {

	@Test
	public void anErrorOnAPageOpensTheErrorWindow() throws Exception {
		// the window is a singleton: one left open by an earlier test belongs to another session
		try {
			ErrWindow.getInstance().close();
		} catch (Exception ignored) {
		}
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		startMain();
		// a request without its flag fails on the page's worker thread
		DevicePage.getInstance().execute();
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		final ShadowWindowManagerImpl windows = Shadow.extract(wm);
		assertTrue(await(5, () -> {
			for (View v : windows.getViews()) {
				TextView text = (TextView) v.findViewById(R.id.err_text);
				if (text != null && text.getText().toString().contains("ArrayIndexOutOfBoundsException")) {
					return true;
				}
			}
			return false;
		}));
		// and the error log on the phone's storage keeps it
		java.io.File errors = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "smarthomemobile/smarthomemoblie_error.log");
		assertTrue(await(10, () -> errors.exists()
				&& new String(java.nio.file.Files.readAllBytes(errors.toPath()), "UTF-8").contains("ArrayIndexOutOfBoundsException")));
	}
}

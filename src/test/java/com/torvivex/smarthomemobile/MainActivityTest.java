/*
 * Robolectric tests of MainActivity's own behaviour: the intro shown on first start and its
 * hand-off to login, the four bottom tabs switching pages, and the fault bar following network and
 * connection broadcasts. Each test starts MainActivity through the base class and drives it with
 * clicks, activity results and broadcasts, then checks the current page or the views.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.FloatPage;
import com.selvemex.smarthome.page.HomePage;
import com.selvemex.smarthome.page.LoginPage;
import com.selvemex.smarthome.page.MarketPage;
import com.selvemex.smarthome.page.MyPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	@Test
	public void firstStartShowsTheIntroWhoseLastPageLeadsToLogin() throws Exception {
		MainActivity main = startMain();
		// On first start MainActivity starts the intro before anything else.
		Intent intro = shadowOf(main).getNextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), intro.getComponent().getClassName());

		FullscreenActivity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intro).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) fullscreen.findViewById(R.id.viewPager);
		// Jumps straight to the intro's last page without smooth scrolling; the idle lets the
		// pager lay that page out.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle(100);
		View experience = null;
		// The pager may hold several pages at once; this keeps the last child whose experience
		// button is visible.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i).findViewById(R.id.experience_now);
			if (v.getVisibility() == View.VISIBLE) {
				experience = v;
			}
		}
		experience.performClick();
		assertTrue(fullscreen.isFinishing());

		// The intro comes back to MainActivity as cancelled; main then finishes and starts the
		// login page.
		shadowOf(main).receiveResult(intro, android.app.Activity.RESULT_CANCELED, null);
		idle(100);
		assertTrue(main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), login.getComponent().getClassName());
		// The intent carries the page's hashCode, the key under which FloatPage.instanceMap holds
		// the page to show.
		assertSame(LoginPage.getInstance(), FloatPage.instanceMap.get(login.getIntExtra("hashCode", 0)));
	}

	@Test
	public void theFourTabsSwitchPages() throws Exception {
		MainActivity main = startMain();
		// With no tab tapped, the device page is the one shown.
		assertTrue(AbstractPage.getCurrentPage() instanceof DevicePage);
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.main_status_bar);
		// Bar children in order: home, market, device, my.
		Class<?>[] pages = { HomePage.class, MarketPage.class, DevicePage.class, MyPage.class };
		for (int i = 0; i < pages.length; i++) {
			bar.getChildAt(i).performClick();
			idle(100);
			assertTrue(AbstractPage.getCurrentPage().getClass().getSimpleName(), pages[i].isInstance(AbstractPage.getCurrentPage()));
		}
	}

	@Test
	public void theFaultBarShowsTheStateItIsTold() throws Exception {
		// A serial number is set before starting, so the activity behaves as one with a gateway.
		SDKConfig.sn = "SN0001";
		MainActivity main = startMain();
		// Discovery is stopped so that only the broadcasts below change the fault bar's state.
		stopDiscovery();
		View fault = main.findViewById(R.id.device_fault);
		TextView title = (TextView) main.findViewById(R.id.device_fault_title);

		// Registered through the internet with the VPN closed, the bar must show the invalid
		// gateway network text.
		broadcast(BroadcastEvent.NETWORK_TYPE, BroadcastEvent.NETWORK_INTERT_REGISTER);
		broadcast(BroadcastEvent.CONNECT_TYPE, BroadcastEvent.CONNECT_VPN_CLOSED);
		assertEquals(View.VISIBLE, fault.getVisibility());
		assertEquals(main.getString(R.string.invalid_gateway_network), title.getText().toString());

		// Registering at home hides the bar again.
		broadcast(BroadcastEvent.NETWORK_TYPE, BroadcastEvent.NETWORK_HOME_REGISTER);
		assertEquals(View.GONE, fault.getVisibility());
	}
}

/*
 * Checks the static rules in DeviceUtil and CommUtil that the device rows rest on, using devices
 * built in memory rather than read from a gateway. DeviceUtil keeps static maps from a view key to
 * its view and from a view key to its cached value. The key is the device id, then the resource
 * type, then the href, joined without separators. A pushed update finds its view through that key,
 * and the before-each method resets these maps so no test sees another's entries.
 */
package com.selvemex.smarthome.page.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvemex.android.util.CommUtil;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the device rows rest on: which row a device gets, which control is its main one, values, versions, online state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
	private Application app;

	@Before
	public void clean() {
		// Views in the push tests need a real application context from Robolectric.
		app = RuntimeEnvironment.getApplication();
		// Both reset calls are needed because the maps are static and would otherwise carry views
		// and values from one test into the next.
		DeviceUtil.reset();
		DeviceUtil.clearCache();
	}

	/**
	 * Resources arrive as pairs of type and href, with the type wrapped as a one-element JSON
	 * array string; for example ("oic.d.light", "oic.r.switch.binary", "/a/l") gives id
	 * "d-oic.d.light" and one resource of type ["oic.r.switch.binary"] at /a/l.
	 */
	private static Device device(String type, String... resources) {
		Device d = new Device();
		d.id = "d-" + type;
		d.type = new String[] { type };
		// Integer division drops a trailing unpaired argument, and no arguments give an empty
		// array.
		d.resources = new DeviceResource[resources.length / 2];
		for (int i = 0; i < d.resources.length; i++) {
			d.resources[i] = new DeviceResource();
			d.resources[i].type = "[\"" + resources[2 * i] + "\"]";
			d.resources[i].href = resources[2 * i + 1];
		}
		return d;
	}

	@Test
	public void theDeviceTypeAndItsResourcesChooseTheRowAndItsMainControl() {
		// The main control type follows from the device type and the resources it has: energy use
		// for a plug, brightness for a dimmable light, media for a camera, open level for a blind.
		assertEquals("oic.r.energy.consumption", DeviceUtil.getResourceType(device("oic.d.smartplug", "oic.r.switch.binary", "/a/Power", "oic.r.energy.consumption", "/a/e")));
		assertEquals("oic.r.light.brightness", DeviceUtil.getResourceType(device("oic.d.light", "oic.r.switch.binary", "/a/l", "oic.r.light.brightness", "/a/b")));
		assertEquals("oic.r.media", DeviceUtil.getResourceType(device("oic.d.camera", "oic.r.media", "/a/MediaResURI")));
		assertEquals("oic.r.openlevel", DeviceUtil.getResourceType(device("oic.d.blind", "oic.r.openlevel", "/a/o")));
		// a light without brightness and a sensor get the plain row
		assertNull(DeviceUtil.getResourceType(device("oic.d.light", "oic.r.switch.binary", "/a/l")));
		assertNull(DeviceUtil.getResourceType(device("oic.d.sensor", "oic.r.sensor.water", "/a/w")));

		// For a plug or a wall switch the binary switch is not the main resource, while for a
		// light it is.
		assertFalse(DeviceUtil.isMainResource(device("oic.d.smartplug"), "oic.r.switch.binary"));
		assertFalse(DeviceUtil.isMainResource(device("oic.d.switch"), "oic.r.switch.binary"));
		assertTrue(DeviceUtil.isMainResource(device("oic.d.light"), "oic.r.switch.binary"));
		assertTrue(DeviceUtil.isMainResource(device("oic.d.alarm"), "oic.r.alarm"));
		// an alarm resource elsewhere is armed by the alarm row, not the switch
		assertFalse(DeviceUtil.isMainResource(device("oic.d.securitypanel"), "oic.r.alarm"));

		// of two switches the one at /Power is the device's own
		assertEquals("/a/Power", DeviceUtil.getResource(device("oic.d.smartplug", "oic.r.switch.binary", "/a/usb", "oic.r.switch.binary", "/a/Power"), "oic.r.switch.binary").href);
	}

	@Test
	public void aCatalogueVersionIsNewerOnlyByItsFirstThreeNumbers() {
		// Versions compare number by number, not as text: 1.0.9 against 1.0.10 compares 9 with 10
		// and finds it newer, and an empty current version is older than any.
		assertTrue(CommUtil.isNewVersion("2.0.0", "2.1.0"));
		assertTrue(CommUtil.isNewVersion("1.0.9", "1.0.10"));
		assertTrue(CommUtil.isNewVersion("", "1.0"));
		assertFalse(CommUtil.isNewVersion("2.0.0", "2.0"));
		assertFalse(CommUtil.isNewVersion("2.1.0", "2.0.9"));
		assertFalse(CommUtil.isNewVersion("1.0.0", "1.0.0.5"));
	}

	@Test
	public void aPushedValueReachesTheViewOfItsResource() {
		ImageView water = new ImageView(app), contact = new ImageView(app);
		TextView waterText = new TextView(app), contactText = new TextView(app);
		// Each status icon holds its label TextView as its tag, and updateStatus writes the text
		// into that label.
		water.setTag(waterText);
		contact.setTag(contactText);
		SeekBar blind = new SeekBar(app);
		// Registers each view under its key, made from the device id, the resource type and the
		// href.
		DeviceUtil.mapViewStatus.put("w" + "oic.r.sensor.water" + "/a/water", water);
		DeviceUtil.mapViewStatus.put("c" + "oic.r.sensor.contact" + "/a/contact", contact);
		DeviceUtil.mapViewStatus.put("b" + "oic.r.openlevel" + "/a/openlevel", blind);

		DeviceUtil.updateStatus("w", new String[] { "oic.r.sensor.water" }, "/a/water", true);
		DeviceUtil.updateStatus("c", new String[] { "oic.r.sensor.contact" }, "/a/contact", true);
		// a pushed href that holds the registered one still finds the view
		DeviceUtil.updateStatus("b", new String[] { "oic.r.openlevel" }, "/gw/a/openlevel", 40);
		assertEquals("异常", waterText.getText().toString());
		assertEquals("打开", contactText.getText().toString());
		assertEquals(40, blind.getProgress());
		// The value is cached under the registered key, not under the pushed href.
		assertEquals(40, DeviceUtil.mapCachedValue.get("b" + "oic.r.openlevel" + "/a/openlevel"));
	}

	@Test
	public void aPushedTypeWithoutAViewDoesNotStopTheTypesAfterIt() {
		ImageView contact = new ImageView(app);
		TextView contactText = new TextView(app);
		contact.setTag(contactText);
		DeviceUtil.mapViewStatus.put("c" + "oic.r.sensor.contact" + "/a/contact", contact);

		// No view is registered for the binary switch under device "c"; the contact sensor listed
		// after it must still be updated.
		DeviceUtil.updateStatus("c", new String[] { "oic.r.switch.binary", "oic.r.sensor.contact" }, "/a/contact", true);
		assertEquals("打开", contactText.getText().toString());
		assertEquals(true, DeviceUtil.mapCachedValue.get("c" + "oic.r.sensor.contact" + "/a/contact"));
	}

	@Test
	public void anOfflineDeviceHasItsControlsSwitchedOffAndDisabledUntilItIsBack() {
		SwitchButton sw = new SwitchButton(app);
		SeekBar bar = new SeekBar(app);
		sw.setChecked(true);
		// Each control is a map from its widget class name to the widget, the form
		// updateOnlineStatus reads.
		List<Map> controls = new ArrayList<Map>();
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("SwitchButton", sw);
		Map<String, Object> b = new HashMap<String, Object>();
		b.put("SeekBar", bar);
		controls.add(a);
		controls.add(b);

		DeviceUtil.updateOnlineStatus(device("oic.d.light"), false, controls);
		// Going offline also unchecks the switch; coming back online only re-enables the controls
		// and does not restore the checked state.
		assertFalse(sw.isChecked());
		assertFalse(sw.isEnabled());
		assertFalse(bar.isEnabled());
		DeviceUtil.updateOnlineStatus(device("oic.d.light"), true, controls);
		assertTrue(sw.isEnabled() && bar.isEnabled());
	}
}

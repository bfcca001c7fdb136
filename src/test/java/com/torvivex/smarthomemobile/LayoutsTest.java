/*
 * Robolectric test that inflates every layout in R.layout, found by reflection, except the names
 * listed as unused, and collects each failure so one run reports them all. It then loads the three
 * page transition animations. The count floor makes sure the loop really inflated layouts, since
 * an empty failure list alone would also pass if no fields were found.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** R.java names that no code inflates (left over from libraries the app no longer has) */
	private static final List<String> UNUSED = Arrays.asList("device_layout_family", "dialog_message_more",
			"hms_download_progress", "hwpush_buttons_layout", "hwpush_icons_layout", "hwpush_layout2", "hwpush_layout4",
			"hwpush_layout7", "hwpush_layout8", "jddevice_item", "layout_empty", "layout_error", "layout_footer",
			"layout_header", "layout_loading", "notify_view", "progress", "push_expandable_big_image_notification",
			"push_expandable_big_text_notification", "push_pure_pic_notification", "upsdk_app_dl_progress_dialog",
			"upsdk_ota_update_view", "view_left_slide_remove", "window_scene_item");

	@Test
	public void everyLayoutAndAnimationLoadsUnderItsPinnedId() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The app theme is set before inflating so that layouts referring to theme attributes can
		// resolve them.
		activity.setTheme(R.style.AppTheme);
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		int count = 0;
		// Each public static field of R.layout holds one layout id.
		for (Field f : R.layout.class.getFields()) {
			if (UNUSED.contains(f.getName())) {
				continue;
			}
			try {
				// Inflating against a throwaway parent without attaching lets layout parameters
				// resolve as they would in a real parent.
				inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
				count++;
			} catch (Exception e) {
				failed.add(f.getName() + ": " + e);
			}
		}
		assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
		// Guards against passing with too few layouts inflated.
		assertTrue(count >= 102);
		// the page transitions stand at R.java's numbers too
		assertNotNull(AnimationUtils.loadAnimation(activity, R.anim.enteranim1));
		assertNotNull(AnimationUtils.loadAnimation(activity, R.anim.enteranim2));
		assertNotNull(AnimationUtils.loadAnimation(activity, R.anim.exitanim));
	}
}

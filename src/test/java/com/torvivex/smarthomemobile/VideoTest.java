/*
 * Tests the full-screen VideoActivity and the VideoWindow overlay under Robolectric, without
 * launching the hosts. Both put a SurfaceView into main_player_layout, and playback only starts
 * once showSurface feeds that view's holder callbacks a created and sized surface. Mute is read by
 * reflection from the static vlcPlayer of each player class, so the activity's VLCPlayer and the
 * window's VLCPlayerInWindow are checked apart. In the activity, turning the screen stops playback
 * until a surface is given again.
 */
package com.torvivex.smarthomemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.selvemex.smarthome.player.VLCPlayer;
import com.selvemex.smarthome.player.VLCPlayerInWindow;
import com.selvemex.smarthome.window.VideoWindow;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Full-screen video and the video overlay: exit, turn and mute act on the player that plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * The same file the catalogue's preview passes as playUrl in SceneTest.
	 */
	private static final String URL = "http://127.0.0.1:18080/cloud/files/scene.home.leave.mp4";

	private static void idle() {
		// Runs the main looper's posted work for 100 ms of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** the phone gives the player's surface view its surface */
	private static void showSurface(ViewGroup layout) {
		SurfaceView surface = null;
		// Takes the last SurfaceView child of the layout.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof SurfaceView) {
				surface = (SurfaceView) layout.getChildAt(i);
			}
		}
		assertNotNull("the player put its surface in the layout", surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes holder callbacks does not
		// disturb the loop; each gets a 640x360 RGBA surface.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
		}
		idle();
	}

	private static float volume(Class<?> player) {
		// Reads the static player of the given class, then its left-channel volume.
		Object vlc = ReflectionHelpers.getStaticField(player, "vlcPlayer");
		return ReflectionHelpers.<Float>getField(vlc, "mLeftVolume");
	}

	@Test
	public void theFullScreenPlayerMutesTurnsAndExits() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("playUrl", URL);
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		VideoActivity video = controller.get();
		ViewGroup layout = video.findViewById(R.id.main_player_layout);
		// Loading shows until the surface exists and playback begins.
		assertTrue(video.findViewById(R.id.main_player_loading).isShown());
		showSurface(layout);
		assertTrue(VLCPlayer.isPlaying());
		assertFalse(video.findViewById(R.id.main_player_loading).isShown());

		// The volume button toggles: the first click sets volume 0, the second restores a positive
		// volume.
		video.findViewById(R.id.main_player_volume).performClick();
		assertEquals(0f, volume(VLCPlayer.class), 0f);
		video.findViewById(R.id.main_player_volume).performClick();
		assertTrue(volume(VLCPlayer.class) > 0f);

		// Turning to landscape stops the player; it only plays again once the surface is given
		// again.
		video.findViewById(R.id.main_player_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
		assertFalse(VLCPlayer.isPlaying());
		idle();
		showSurface(layout);
		assertTrue("plays again on the turned screen", VLCPlayer.isPlaying());

		// Exit stops playback and finishes the activity; the controller is then taken down.
		video.findViewById(R.id.main_player_exit).performClick();
		assertFalse(VLCPlayer.isPlaying());
		assertTrue(video.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void theVideoOverlayMutesItsOwnPlayerTurnsAndClosesOnBack() {
		VideoWindow window = VideoWindow.getIntance();
		window.open(RuntimeEnvironment.getApplication(), URL);
		View root = null;
		// Finds the window root holding the player layout that open() added, the last one if
		// several match.
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v.findViewById(R.id.main_player_layout) != null) {
				root = v;
			}
		}
		assertNotNull(root);
		showSurface((ViewGroup) root.findViewById(R.id.main_player_layout));
		assertTrue(VLCPlayerInWindow.isPlaying());

		root.findViewById(R.id.main_player_volume).performClick();
		assertEquals(0f, volume(VLCPlayerInWindow.class), 0f);
		root.findViewById(R.id.main_player_volume).performClick();
		assertTrue(volume(VLCPlayerInWindow.class) > 0f);

		// In the overlay, turning switches the window's own layout orientation, landscape then
		// back to portrait, and playback is not checked.
		root.findViewById(R.id.main_player_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((WindowManager.LayoutParams) root.getLayoutParams()).screenOrientation);
		root.findViewById(R.id.main_player_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ((WindowManager.LayoutParams) root.getLayoutParams()).screenOrientation);

		// Back stops this window's player and removes its root from the window manager.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(VLCPlayerInWindow.isPlaying());
		assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(root));
	}
}

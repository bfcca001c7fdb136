/*
 * Shows video in a full-screen overlay window kept by one shared instance, with buttons for mute,
 * exit and orientation and a back key that closes it. The first open builds the window and its
 * listeners, and later opens reuse it, refresh the mute icon and start the given URL. Close stops
 * playback, drops any pending close message and removes the window, clearing the window manager
 * and view so that the next open rebuilds them. The mute flag lives on the instance, so it
 * outlasts a close.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvemex.smarthome.player.VLCPlayerInWindow;
import com.selvemex.smarthome.view.util.Size360Util;
import com.torvivex.smarthomemobile.R;

/**
 * 悬浮窗播放视频
 */
public class VideoWindow implements View.OnClickListener {
	private final static String TAG = VideoWindow.class.getSimpleName();
	private static VideoWindow instance = null;

	/**
	 * Creates the instance lazily on first call and then always returns that same object.
	 */
	public static VideoWindow getIntance() {
		if (instance == null) {
			instance = new VideoWindow();
		}
		return instance;
	}

	private final static int TIME_AUTO_CLOSE = 1000 * 3;
	private final static int HANDLE_AUTO_CLOSE = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only HANDLE_AUTO_CLOSE is acted on; close() also removes any such message still
			// queued.
			if (msg.what == HANDLE_AUTO_CLOSE) {
				close();
			}
		}
	};


	private WindowManager wm = null;
	private View view = null;
	private boolean isMute = false;
	private Context mContext = null;

	private ImageView vVolume = null;

	/**
	 * 播放视频
	 *
	 * @param playUrl
	 *            视频地址
	 */
	public void open(Context context, String playUrl) {
		Log.i(TAG, "open(): wm = " + wm + ", view = " + view + ", playUrl = " + playUrl);
		this.mContext = context;
		// A null window manager means no window is showing, so the view is built only on the first
		// open after creation or after close(); otherwise only the icon and the URL are updated.
		if (wm == null) {
			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams para = new WindowManager.LayoutParams();
			para.height = WindowManager.LayoutParams.MATCH_PARENT;
			para.width = WindowManager.LayoutParams.MATCH_PARENT;
			para.format = PixelFormat.TRANSLUCENT;
			// FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive the back key
			// below.
			para.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			// Android O and later need TYPE_APPLICATION_OVERLAY for app overlays, while older
			// versions use TYPE_PHONE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				para.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
			para.windowAnimations = android.R.style.Animation_Translucent;

			view = LayoutInflater.from(context).inflate(R.layout.activity_video, null);
			wm.addView(view, para);

			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
					// Only key-down is forwarded, so a back press closes the window once rather
					// than again on release; other actions return false.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return onKeyDown(keyCode, event);
					} else {
						return false;
					}
				}
			});
			view.requestFocus();

			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_exit));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_control));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_switch));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_volume));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_resolution));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.main_player_loading));

			vVolume = (ImageView) view.findViewById(R.id.main_player_volume);
			vVolume.setOnClickListener(this);

			view.findViewById(R.id.main_player_exit).setOnClickListener(this);
			view.findViewById(R.id.main_player_switch).setOnClickListener(this);
		}

		// This runs on every open, so a reused window shows the mute state kept from earlier use.
		vVolume.setImageResource(this.isMute ? R.drawable.white_volume_mute : R.drawable.white_volume_high);

		playVideo(playUrl);
	}

	/**
	 * 关闭悬浮窗
	 */
	public void close() {
		Log.i(TAG, "close(): wm = " + wm + ", view = " + view);
		VLCPlayerInWindow.stopVideo();
		handler.removeMessages(HANDLE_AUTO_CLOSE);
		if (wm != null && view != null) {
			wm.removeView(view);
		}
		view = null;
		wm = null;
	}

	@Override
	public void onClick(View v) {
		// 控制声音
		if (v.getId() == R.id.main_player_volume) {
			// Each tap flips the flag, sets the gain to full or zero, then refreshes the icon to
			// match.
			if (isMute) {
				this.isMute = false;
				// setVolume takes a 0.0-1.0 gain, not the stream's volume index.
				VLCPlayerInWindow.setVolume(1.0f);
			} else {
				this.isMute = true;
				VLCPlayerInWindow.setVolume(0);
			}
			vVolume.setImageResource(this.isMute ? R.drawable.white_volume_mute : R.drawable.white_volume_high);
		} else if (v.getId() == R.id.main_player_exit) {
			close();
		} else if (v.getId() == R.id.main_player_switch) {
			// turns the window between portrait and landscape, as VideoActivity turns the screen
			WindowManager.LayoutParams para = (WindowManager.LayoutParams) view.getLayoutParams();
			// Any value other than landscape, such as the default unspecified one, becomes
			// landscape, so the first tap gives landscape and the second gives portrait.
			para.screenOrientation = para.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			wm.updateViewLayout(view, para);
		}
	}

	private boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());
		// Every key-down is consumed by returning true, but only back closes the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return true;
	}

	private void playVideo(String playUrl) {
		// A null or empty URL opens the window without starting playback.
		if (!TextUtils.isEmpty(playUrl)) {
			VLCPlayerInWindow.playVideo(playUrl, mContext, (RelativeLayout) view.findViewById(R.id.main_player_layout));
		}
	}
}

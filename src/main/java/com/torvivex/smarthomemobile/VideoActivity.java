package com.torvivex.smarthomemobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.smarthome.player.VLCPlayer;
import com.selvemex.smarthome.view.util.Size360Util;

/**
 * Full-screen player for the "playUrl" it is started with. Started with a "type" (a camera
 * stream from the web page, where type 1 turns the picture by 180 degrees), it plays through
 * SmartPlayer; otherwise through VLCPlayer, as MainActivity's own player did. The buttons are
 * those of VideoWindow: exit, mute and portrait/landscape switch.
 */
public class VideoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = VideoActivity.class.getSimpleName();

	private static final int HANDLE_SWITCH_PLAY = 1;
	private static final int TIME_SWITCH_PLAY = 50;

	private String playUrl;
	private int type;
	/** started with a "type": played by SmartPlayer instead of VLCPlayer */
	private boolean isSmartPlayer;
	private boolean isPaused = false;
	private boolean isMute = false;
	private ImageView vVolume;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HANDLE_SWITCH_PLAY) {
				playVideo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		Intent intent = getIntent();
		playUrl = intent.getStringExtra("playUrl");
		isSmartPlayer = intent.hasExtra("type");
		type = intent.getIntExtra("type", 0);
		Log.i(TAG, "onCreate(): playUrl = " + playUrl + ", isSmartPlayer = " + isSmartPlayer + ", type = " + type);

		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_exit));
		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_control));
		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_switch));
		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_volume));
		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_resolution));
		Size360Util.setViewLayoutParames(findViewById(R.id.main_player_loading));

		vVolume = (ImageView) findViewById(R.id.main_player_volume);
		vVolume.setOnClickListener(this);
		findViewById(R.id.main_player_exit).setOnClickListener(this);
		findViewById(R.id.main_player_switch).setOnClickListener(this);

		vVolume.setImageResource(isMute ? R.drawable.white_volume_mute : R.drawable.white_volume_high);

		playVideo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (isSmartPlayer) {
				if (SmartPlayer.isPlaying()) {
					SmartPlayer.pausePlay();
					isPaused = true;
				}
			} else if (VLCPlayer.isPlaying()) {
				VLCPlayer.pausePlay();
			}
		} catch (Exception e) {
			Log.e(TAG, "onPause(): e = ", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// VLCPlayer starts again by itself when its surface comes back.
		try {
			if (isPaused) {
				isPaused = false;
				SmartPlayer.resumePlay();
			}
		} catch (Exception e) {
			Log.e(TAG, "onResume(): e = ", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(HANDLE_SWITCH_PLAY);
		stopVideo();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_player_volume) {
			isMute = !isMute;
			if (isSmartPlayer) {
				SmartPlayer.setVolume(isMute);
			} else {
				// setVolume takes a 0.0-1.0 gain, not the stream's volume index
				VLCPlayer.setVolume(isMute ? 0 : 1.0f);
			}
			vVolume.setImageResource(isMute ? R.drawable.white_volume_mute : R.drawable.white_volume_high);
		} else if (v.getId() == R.id.main_player_exit) {
			handler.removeMessages(HANDLE_SWITCH_PLAY);
			stopVideo();
			finish();
		} else if (v.getId() == R.id.main_player_switch) {
			// as MainActivity's player: turn the screen, then play again on the new surface
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			stopVideo();
			handler.sendEmptyMessageDelayed(HANDLE_SWITCH_PLAY, TIME_SWITCH_PLAY);
		}
	}

	private void playVideo() {
		// With an empty URL the screen shows, but nothing plays.
		if (TextUtils.isEmpty(playUrl)) {
			return;
		}
		if (isSmartPlayer) {
			SmartPlayer.playVideo(playUrl, this, (RelativeLayout) findViewById(R.id.main_player_layout),
					findViewById(R.id.main_player_loading), type);
		} else {
			VLCPlayer.playVideo(playUrl, this);
		}
	}

	private void stopVideo() {
		if (isSmartPlayer) {
			SmartPlayer.stopVideo();
		} else {
			VLCPlayer.stopVideo();
		}
	}
}

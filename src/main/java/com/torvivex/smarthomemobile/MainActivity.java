/*
 * Main screen of the app: it builds the bottom navigation bar, follows the network and gateway
 * connection state, and passes in-app broadcast events to the pages and to the Event* handlers.
 * onCreate lays out the views, starts the scene and device caches and posts HANDLE_INITIAL;
 * initial() then asks for runtime permissions, registers the connectivity receiver and the event
 * receiver, starts SmartHomeClient, builds the bar and runs a first checkNetwork.
 * MyBroadcastReceiver and checkNetwork write the shared flags networkEventDetail, hasNetwork,
 * isReady, isVPNClose and isVPNConnected. getNetworkStatus, isConnectedGWIfNoToast and updateFault
 * read those flags. The handler runs the delayed work: the splash screen, and the polls that wait
 * for the gateway before playing a video or notifying the scene window.
 */
package com.torvivex.smarthomemobile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.MsgUtil;
import com.selvemex.android.util.NetWorkUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.gif.GifView;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.GWPage;
import com.selvemex.smarthome.page.HomePage;
import com.selvemex.smarthome.page.InvalidGWNetworkPage;
import com.selvemex.smarthome.page.InvalidNetworkPage;
import com.selvemex.smarthome.page.LoginPage;
import com.selvemex.smarthome.page.MarketPage;
import com.selvemex.smarthome.page.MessagePage;
import com.selvemex.smarthome.page.MyPage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.smarthome.player.VLCPlayer;
import com.selvemex.smarthome.update.UpdateManager;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.selvemex.smarthome.view.util.Size360Util;
import com.selvemex.smarthome.window.Scene2Window;
import com.selvemex.smarthome.window.SceneWindow;
import com.selvemex.smarthomemobile.util.AliyunUtil;
import com.selvemex.smarthomemobile.util.Config;
import com.selvemex.smarthomemobile.util.OutputClicksUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.FamilyCache;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.torvivex.smarthomemobile.cache.SceneCache;
import com.torvivex.smarthomemobile.event.EventAlarm;
import com.torvivex.smarthomemobile.event.EventBoot;
import com.torvivex.smarthomemobile.event.EventDevice;
import com.torvivex.smarthomemobile.event.EventDeviceAlarm;
import com.torvivex.smarthomemobile.event.EventDeviceEvent;
import com.torvivex.smarthomemobile.event.EventDeviceManage;
import com.torvivex.smarthomemobile.event.EventFamily;
import com.torvivex.smarthomemobile.event.EventOffline;
import com.torvivex.smarthomemobile.event.EventParse;
import com.torvivex.smarthomemobile.event.EventRA;
import com.torvivex.smarthomemobile.event.EventScene;
import com.torvivex.smarthomemobile.event.EventSceneEvent;
import com.torvivex.smarthomemobile.event.EventThirdParty;
import com.torvivex.smarthomemobile.event.EventUserDataUpdate;
import com.torvivex.smarthomemobile.event.EventUserDeviceManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 应用首页主体, 主要功能如下:
 * 1. 获取网关/网络参数
 * 2. 调度各个模块
 * 3. 事件消息分发
 */
public class MainActivity extends AndroidPopupActivity {
	
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Index into the list built by getNavigationButtonInfos. With that list's order, index 2 is
	 * the DevicePage entry, so that button starts highlighted and its page is the first one
	 * loaded.
	 */
	private static final int DEFAULT_PAGE_NO = 2;
	
	/**
	 * Created and registered in initial() only while null, and unregistered and cleared in
	 * onDestroy, so repeated initial() calls register it once.
	 */
	private NetChangeReceiver netChangeReceiver;
	/**
	 * Receives BroadcastEvent.ACTION intents. It is registered in initial() and released in
	 * onDestroy, the same way as netChangeReceiver.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	private RelativeLayout ivFault;
	private ImageView ivMsgIcon;
	private TextView tvMsgNew;
	private View vMsg;

	private LinearLayout mainlayout;
	/**
	 * The navigation button view that is selected now. Its tag is the map from
	 * getNavigationButtonInfos, and onPause, loadPage, updateFault and the SN-change handler read
	 * the "page" entry from it, so they expect BuildNavigationButton to have run.
	 */
	public View currentSelectedButton;
	/**
	 * Holds the last NETWORK_TYPE detail handled by MyBroadcastReceiver. The empty string means no
	 * event yet. An event equal to this value is dropped as a duplicate, so logout and the
	 * SN-change path reset it to let the next event through.
	 */
	public String networkEventDetail = ""; //上次网络事件详情
	public boolean isLogin = false;
	/**
	 * Set true once a network event settles the state: home network registered, gateway connected,
	 * or VPN closed. getNetworkStatus reports -1 and updateFault does nothing while it is false
	 * and a network is up.
	 */
	public boolean isReady;
	/**
	 * Written only by checkNetwork, from the active NetworkInfo. It starts false, so the first
	 * connected check counts as a transition and may start the cloud sync.
	 */
	public boolean hasNetwork;
	/**
	 * Together with isVPNConnected this encodes three VPN states: connected (false, true), closed
	 * (true, false) and connecting (false, false). The connecting state is also the state before
	 * any event, since both fields default to false.
	 */
	public boolean isVPNClose;
	public boolean isVPNConnected;
	/**
	 * The overlay-permission confirm dialog while it is shown. Both of its buttons cancel it and
	 * set this back to null.
	 */
	private SelvemexDialog grantedConfirmDialog;
	
	/**
	 * Time of the previous back press in milliseconds, used by onKeyDown to require a second press
	 * within 2000 ms before leaving.
	 */
	public long msPreClickexit;

	// 更新管理器
	public UpdateManager mUpdateManager;

	/**
	 * Set in onCreate. Pages and helpers reach the activity through getInstance().
	 */
	private static MainActivity instance;
	
	private TextView start_hint, loadingHint;
	private View startlayout, loadingLayout;
	
	private View mainPlayerLayout;
	/**
	 * Last connected network seen by checkNetwork. It is compared by type and extra info to detect
	 * a switch between networks. initial() resets it to null so the first check after setup
	 * records the network without restarting services.
	 */
	private NetworkInfo lastConnectedNetwork;
	
	private View vPlayingVideo;
	private View vPlayingVideoBtn;

    /**
     * Poll limit for the video wait. With TIME_PLAYING_VIDEO of 2000 ms, the ticks arrive at 2 s,
     * 4 s and so on. Ticks 1 to 14 check reachability, and tick 15, about 30 s after the start,
     * gives up and shows the button.
     */
    private final int playingEventCount = 15;
    /**
     * Reset to 0 by playingVideo and incremented once per HANDLE_PLAYING_VIDEO message.
     */
    private int playingEventIndex = 0;
    /**
     * Same 15-tick limit for the gateway wait started by connectGW. After roughly 30 s the scene
     * window is told that the gateway was not reached.
     */
    private final int connectGWEventCount = 15;
    /**
     * Reset by connectGW and advanced once per HANDLE_CONNECT_GW message.
     */
    private int connectGWEventIndex = 0;
	
	
	//intent里的参数
	private String playVideoUrl;
	/**
	 * The "cmd" extra of the launching intent. Only "connect_gw" has an effect, and it starts the
	 * gateway poll.
	 */
	private String cmd;
	
	/**
	 * Request codes that onActivityResult dispatches on. Any other code is passed to the current
	 * page's callback.
	 */
	private static final int REQUEST_VIDEO_ACTIVITY = 0x60;
	private static final int REQUEST_IGNORE_BATTERY_CODE = 0x3d;
	private static final int REQUEST_DIALOG_PERMISSION = 0x3c;
	
	/**
	 * Request code for the VPN consent screen. startVPN also reuses it to fake a RESULT_OK when no
	 * consent screen is needed.
	 */
	private static final int START_VPN_PROFILE = 70;

	/**
	 * Message codes for handler, each paired with its delay in milliseconds where one is used.
	 */
	private static final int HANDLE_EVENT_AD = 1;
	private static final int TIME_EVENT_AD = 2000;
	
	private static final int HANDLE_NEW_DEVICE = 2;

	private static final int HANDLE_INITIAL = 4;
	private static final int TIME_INITIAL = 200;

	private static final int HANDLE_SHOW_SPLASH = 5;
	private static final int TIME_SHOW_SPLASH = 10;
	
	private static final int HANDLE_SWITCH_PLAY = 6;
	private static final int TIME_SWITCH_PLAY = 50;
	
	private static final int HANDLE_PLAYING_VIDEO = 7;
	private static final int TIME_PLAYING_VIDEO = 2000;
	
	private static final int HANDLE_SYNC_BIND = 8;
	
	private static final int HANDLE_CONNECT_GW = 9;
	private static final int TIME_CONNECT_GW = 2000;


	/**
	 * Loop guard of the thread started by setOICCloudUrl. It becomes true after a successful
	 * response, and reSsetOICCloudUrl clears it to run the registration again.
	 */
	private boolean isSetOICCloudUrl = false;
	/**
	 * Only one registration thread is kept. Starting a new one interrupts the old one, and
	 * onDestroy interrupts it too.
	 */
	private Thread oicCloudUrlThread;

	/**
	 * Cloud sync state used by checkNetwork: 0 means not started or failed with an exception (a
	 * retry is allowed), 1 means started, 2 means synced. A run that returns no bind info leaves
	 * it at 1, which blocks retries until onCreate or onNewIntent resets it to 0.
	 */
	private int syncAccount = 0;

	/**
	 * MainActivity的唯一实例
	 * @return
	 */
	public static MainActivity getInstance() {
		// Null until the first onCreate. After that it is the activity most recently created.
		return instance;
	}

	/**
	 * The field initializer runs while the activity is constructed on the main thread, so this
	 * handler posts to the main looper and every branch may touch views. Each message is wrapped
	 * in a catch so a failing step is only printed.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				if(msg.what == HANDLE_EVENT_AD){
					Log.i(TAG, "handleMessage(HANDLE_EVENT_AD): eventDetail = " + networkEventDetail);
				}else if(msg.what == HANDLE_NEW_DEVICE){
					// Sends code 0 with no payload to whatever page is current.
					AbstractPage.getCurrentPage().onReceive(0, null);
				}else if(msg.what == HANDLE_INITIAL){
					Log.i(TAG, "handleMessage(HANDLE_INITIAL): start");
					// Runs the permission check first. If permissions are missing, initial returns
					// early and is called again from onRequestPermissionsResult.
					initial(true);
					Log.i(TAG, "handleMessage(HANDLE_INITIAL): end");
				}else if(msg.what == HANDLE_SHOW_SPLASH){

					Log.i(TAG, "handleMessage(HANDLE_SHOW_SPLASH): ");
					Intent intent = new Intent(MainActivity.this, FullscreenActivity.class);
					// Started for a result. onActivityResult calls login when the splash has set
					// the "isstarted" setting.
					startActivityForResult(intent, FullscreenActivity.RESULT_SPLASH);
				}else if(msg.what == HANDLE_SWITCH_PLAY){
                    // Sent 50 ms after the player-switch button stops the video, so playback
                    // restarts on the stored URL under the new orientation.
                    VLCPlayer.playVideo(VLCPlayer.playUrl, instance);
				}else if(msg.what == HANDLE_PLAYING_VIDEO){
					playingEventIndex++;
					if(playingEventIndex >= playingEventCount){
						// Gives up only if the overlay is still showing. The user may already have
						// closed it with its button.
						if(vPlayingVideo != null && vPlayingVideo.getVisibility() == View.VISIBLE){
							vPlayingVideo.findViewById(R.id.playing_video_text).setVisibility(View.GONE);
							vPlayingVideoBtn.setVisibility(View.VISIBLE);
						}
					}else{
						// True means VideoActivity was started and the pending poll messages were
						// removed, so no further tick is scheduled.
						if(checkIfPlayVideo()){
							return;
						}
						MainActivity.this.handler.sendEmptyMessageDelayed(HANDLE_PLAYING_VIDEO, TIME_PLAYING_VIDEO);
					}
				}else if(msg.what == HANDLE_CONNECT_GW){
					connectGWEventIndex++;
					if (connectGWEventIndex >= connectGWEventCount){
						// Fifteen ticks passed without reaching the gateway, so the scene window
						// gets a failure.
						notifySceneWindowConnectedGW(false);
					}else {
						// Stops polling once the gateway is reachable. checkIfConnectdGW has
						// already notified the scene window.
						if (checkIfConnectdGW()) {
							return;
						}
						MainActivity.this.handler.sendEmptyMessageDelayed(HANDLE_CONNECT_GW, TIME_CONNECT_GW);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
	};

	/**
	 * The activity reference is stored and handed to AbstractPage, BaseUtil and Base360Util before
	 * the layout is built, so that the page and scaling helpers called later in this method can
	 * reach it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "onCreate(): Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
			instance = this;
			
			AbstractPage.setActivity(this);
			BaseUtil.setActivity(instance);
			Base360Util.setActivity(instance, false);
			// Computed before setContentView, and again in onConfigurationChanged, so the size
			// helper matches the current orientation.
			initScreenOrientation();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			// On Lollipop and later the translucent flags set above are cleared again. The content
			// is laid out under transparent status and navigation bars, with dark status-bar
			// icons.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						|  WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				getWindow().getDecorView().setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
				getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
			}
			// permitAll turns off every StrictMode thread check for the main thread, so disk or
			// network calls made there are not reported.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// The installed VM policy is the one built before detectFileUriExposure is called, so
			// it enables no checks and replaces the platform default. Changes to the builder after
			// build() do not reach the installed policy.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
				builder.detectFileUriExposure();
			}
			setContentView(R.layout.activity_main);
			BaseUtil.setViewLayoutParames(findViewById(R.id.mainbody));
			
			Base360Util.setViewLayoutParames(findViewById(R.id.main_message));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_message_icon));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_message_new));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_fault));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_fault_icon));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_fault_title));
			Base360Util.setViewLayoutParames(findViewById(R.id.main_fault_right));
			
			BaseUtil.setViewLayoutParames(findViewById(R.id.main_status_bar));
			BaseUtil.setViewLayoutParames(findViewById(R.id.start_hint));
			
			BaseUtil.setViewLayoutParames(findViewById(R.id.main_player_loading));
			BaseUtil.setViewLayoutParames(findViewById(R.id.main_player_exit));
			BaseUtil.setViewLayoutParames(findViewById(R.id.main_player_switch));
			BaseUtil.setViewLayoutParames(findViewById(R.id.loadinglayout));
			BaseUtil.setViewLayoutParames(findViewById(R.id.loading_hint));
			
			Base360Util.setViewLayoutParames(findViewById(R.id.playing_video_layout));
			Base360Util.setViewLayoutParames(findViewById(R.id.playing_video_text));
			Base360Util.setViewLayoutParames(findViewById(R.id.playing_video_btn));
			vPlayingVideo = findViewById(R.id.playing_video_layout);
			vPlayingVideoBtn = findViewById(R.id.playing_video_btn);
			ViewUtil.setBackground(vPlayingVideoBtn, ViewUtil.getBackGround(0xff6b81e5, 90));
			// This button appears only after the video wait times out. It hides the overlay and
			// shows the scene window again.
			vPlayingVideoBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						vPlayingVideo.setVisibility(View.GONE);
						vPlayingVideo.findViewById(R.id.playing_video_text).setVisibility(View.GONE);;
						vPlayingVideoBtn.setVisibility(View.GONE);
						resumeSceneWindow();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				
			});

			vMsg = findViewById(R.id.main_message);
			vMsg.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							MessagePage.getInstance().load(null);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			ivMsgIcon = (ImageView) findViewById(R.id.main_message_icon);
			tvMsgNew = (TextView) findViewById(R.id.main_message_new);
			// The badge height is set equal to its width so the unread count sits in a square box
			// that the background rounds.
			ViewUtil.setBackground(tvMsgNew, ViewUtil.getBackGround(0xfff7581c, 360));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvMsgNew.getLayoutParams();
			lp.height = lp.width;
			tvMsgNew.setLayoutParams(lp);
			
			ivFault = (RelativeLayout) findViewById(R.id.main_fault);
			// An empty listener still makes the fault bar clickable, so taps on it are consumed
			// and do not reach the views beneath it.
			ivFault.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			findViewById(R.id.main_fault_right).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// The arrow on the fault bar opens the gateway-network page when a network
						// is up, and the no-network page otherwise.
						if(hasNetwork){
							InvalidGWNetworkPage.getInstance().load(null);
						}else{
							InvalidNetworkPage.getInstance().load(null);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			
			mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
			start_hint = (TextView) findViewById(R.id.start_hint);
			startlayout = findViewById(R.id.startlayout);
			GifView v_startlayout = (GifView) findViewById(R.id.start_loading);
			v_startlayout.setGifImage(R.drawable.waiting);
			// Same as the fault bar: an empty listener so touches on the start overlay do not fall
			// through.
			startlayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			
			mainPlayerLayout = findViewById(R.id.main_player_layout);
			// Closing the player also goes back to portrait if needed and stops VLC playback.
			findViewById(R.id.main_player_exit).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mainPlayerLayout.setVisibility(View.INVISIBLE);
					if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					VLCPlayer.stopVideo();
					
				}
			});
			// Toggles the orientation and stops the video. HANDLE_SWITCH_PLAY restarts it 50 ms
			// later.
			findViewById(R.id.main_player_switch).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}else{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					VLCPlayer.stopVideo();
					handler.sendEmptyMessageDelayed(HANDLE_SWITCH_PLAY, TIME_SWITCH_PLAY);
				}
			});
			
			
			loadingLayout = findViewById(R.id.loadinglayout);
			loadingHint = (TextView) findViewById(R.id.loading_hint);
			GifView loading_gif = (GifView) findViewById(R.id.loading_gif);
			loading_gif.setGifImage(R.drawable.running_gif);
			
			// Login flags are reset and both caches are started and bound to this activity before
			// any network or login event can arrive.
			isLogin = false;
			Config.isLogining = false;
			SceneCache.getInstance().start();
			SceneCache.getInstance().init(this);
			DeviceCache.getInstance().start();
			DeviceCache.getInstance().init(this);
			DeviceUtil.clearCache();

			// Permission checks and receiver setup are posted 200 ms later instead of running
			// inside onCreate.
			handler.sendEmptyMessageDelayed(HANDLE_INITIAL, TIME_INITIAL);

			// Shows the unread count stored by receiveAliyunNotify, which keeps counting while the
			// activity is absent.
			updateNewMsg();
			isReady = false;
			Log.i(TAG, "onCreate(): isVPNClose = " + isVPNClose + ", isVPNConnected = " + isVPNConnected);
			playVideoUrl = "";
			cmd = "";
			Intent intent = getIntent();
			Log.i(TAG, "onCreate(): intent = " + intent + ", playVideoUrl = " + playVideoUrl);
			if(intent != null){
				cmd = intent.getStringExtra("cmd");
				Log.i(TAG, "onCreate(): cmd = " + cmd);
				// Launched with isFromOnNewIntent false: only the 2 s poll starts. Nothing is
				// checked at once, because at this point no network event has set the flags.
				if(cmd != null && cmd.equals("connect_gw")){
                    connectGW(false);
				}
				playVideoUrl = intent.getStringExtra("playUrl");
				Log.i(TAG, "onCreate(): playVideoUrl = " + playVideoUrl);
				// An empty or missing "playUrl" extra leaves the overlay untouched. A URL starts
				// the reachability wait before playing.
				if(!TextUtils.isEmpty(playVideoUrl)){
                    playingVideo(false);
				}
			}

			// Starts the background loop that waits for SDKConfig.host and then registers the
			// cloud URL.
			setOICCloudUrl();

			// A null command makes startSmartHomeService return at its empty check.
			startSmartHomeService(null);
			Log.i(TAG, "onCreate(): getCacheDir = " + getApplication().getCacheDir()
					+ "\ngetFilesDir = " + getFilesDir()
					+ "\ngetExternalCacheDir = " + getExternalCacheDir()
					+ "\nEnvironment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) = " + Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					+ "\nEnvironment.getExternalStorageDirectory() = " + Environment.getExternalStorageDirectory());
			startlayout.setVisibility(View.GONE);
			syncAccount = 0;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Runs when an existing instance receives a new launch intent. It re-reads the same extras as
	 * onCreate, but passes true so that reachability is checked at once and a closed VPN is
	 * restarted over the internet.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent(): ");

		// Removes any pending splash message before posting one, so at most one splash launch is
		// queued.
		handler.removeMessages(HANDLE_SHOW_SPLASH);
		if(!SettingUtil.getBoolean(this, "isstarted")) {
			handler.sendEmptyMessageDelayed(MainActivity.HANDLE_SHOW_SPLASH, TIME_SHOW_SPLASH);
		}
		playVideoUrl = "";
		cmd = "";
		Log.i(TAG, "onNewIntent(): intent = " + intent + ", playVideoUrl = " + playVideoUrl);
		if(intent != null){
			cmd = intent.getStringExtra("cmd");
			Log.i(TAG, "onNewIntent(): cmd = " + cmd);
			if(cmd != null && cmd.equals("connect_gw")){
				connectGW(true);
			}
			playVideoUrl = intent.getStringExtra("playUrl");
			Log.i(TAG, "onNewIntent(): playVideoUrl = " + playVideoUrl);
			if(!TextUtils.isEmpty(playVideoUrl)){
				playingVideo(true);
			}
		}
		syncAccount = 0;
	}
	
	/**
	 * Pauses VLC, stops SmartPlayer and closes the selected page. The cast of the button tag fails
	 * with an exception that is caught here if the bar has not been built yet.
	 */
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause(): AbstractPage.getCurrentPage() = " + AbstractPage.getCurrentPage());

		try {
			if (VLCPlayer.isPlaying()) {
				VLCPlayer.pausePlay();
			}
			if (SmartPlayer.isPlaying()) {
				SmartPlayer.stopVideo();
			}
			Map<String, Object> m = (Map<String, Object>) currentSelectedButton.getTag();
			AbstractPage page = (AbstractPage) m.get("page");
			if(page != null){
				page.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onPause(): ");
	}
	
	protected void onRestart() {
		Log.i(TAG, "onRestart(): ");
		super.onRestart();
	}
	
	protected void onStart() {
		Log.i(TAG, "onStart(): ");
		super.onStart();
	}
	
	protected void onStop() {
		Log.i(TAG, "onStop(): ");
		super.onStop();
	}

	/**
	 * On back, a press more than 2000 ms after the previous one shows a toast and is consumed. For
	 * example, a press at t=10000 with the previous press at 0 gives a gap of 10000 and a toast; a
	 * press at 11500 gives a gap of 1500 and reaches super, which closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", event = " + event.getKeyCode());

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long ms = msPreClickexit;
            msPreClickexit = System.currentTimeMillis();
            if(msPreClickexit - ms > 2000){
                ToastUtil.showToast(this, R.string.exit_press_again);
                return true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp(): keyCode = " + keyCode);
		return super.onKeyUp(keyCode, event);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Undoes the setup in reverse. Each receiver is unregistered only if it was registered and
	 * then cleared, so a second call does not unregister twice.
	 */
	protected void onDestroy() {
		Log.i(TAG, "onDestroy(): ");
		
		handler.removeMessages(HANDLE_SHOW_SPLASH);
		// Interrupting the thread makes its sleep throw InterruptedException. The thread catches
		// it and ends.
		if(oicCloudUrlThread != null){
			oicCloudUrlThread.interrupt();
			oicCloudUrlThread = null;
		}
		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		if(netChangeReceiver != null){
			unregisterReceiver(netChangeReceiver);
			netChangeReceiver = null;
		}


		SceneCache.getInstance().uninit();

		DeviceCache.getInstance().uninit();
		SmartHomeClient.unInit();
		

		// The current page is closed here only when it is the HomePage.
		if(AbstractPage.getCurrentPage() != null && AbstractPage.getCurrentPage() instanceof HomePage) {
			try {
				AbstractPage.getCurrentPage().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "onDestroy(): ");
		//清除图片缓存
		ImageCache.getInstance().clearCache();
		
		super.onDestroy();
	}
	
	
	/**
	 * Video and splash results are handled directly. Every other result goes first to the current
	 * page's callback, and then this activity finishes the VPN, overlay or battery steps.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
			Log.i(TAG, "requestCode="+requestCode + ";START_VPN_PROFILE="+START_VPN_PROFILE +
					";resultCode="+resultCode + ";Activity.RESULT_OK=" + Activity.RESULT_OK);
			if(requestCode == REQUEST_VIDEO_ACTIVITY){
				Log.i(TAG, "onActivityResult(): playVideoUrl = " + playVideoUrl);
				resumeSceneWindow();
			}else if(requestCode == FullscreenActivity.RESULT_SPLASH){
				Log.i(TAG, "onActivityResult(HANDLE_SHOW_SPLASH): 显示广告加载页 startlayout.getVisibility() = " + startlayout.getVisibility());
				// The splash sets "isstarted". Login starts only after that, matching the
				// USER_CONFIG_NOT_LOGIN branch.
				if(SettingUtil.getBoolean(this, "isstarted")){
					login(null);
				}
			}else{
				AbstractPage.getCurrentPage().callback(this, requestCode, resultCode, data);
				if (requestCode == START_VPN_PROFILE) {
					if (resultCode == Activity.RESULT_OK) {
						// The user approved the VPN consent, or startVPN found none was needed, so
						// the client may now start the VPN.
						SmartHomeClient.startVPN();
					}
				} else if (requestCode == REQUEST_DIALOG_PERMISSION){ // 设置页面
					// Back from the overlay settings screen: a toast is shown if the permission is
					// still missing, and the battery-optimization request follows either way, so
					// the two settings are asked for one after the other.
					if (Build.VERSION.SDK_INT >= 23){
						if (!Settings.canDrawOverlays(this)) {
							ToastUtil.showToast(this, R.string.prompt_no_open_window_setting);
						}
					}
					if(!isIgnoringBatteryOptimizations()){
						gotoSettingIgnoringBatteryOptimizations();
					}
				} else if(requestCode == REQUEST_IGNORE_BATTERY_CODE){
					// A refusal only shows a toast asking the user to turn the setting on again.
					if (resultCode == RESULT_OK) {
						Log.d("Hello World!","\u5bee\ufffd\u935a\ue21c\u6e37\u9422\u57ab\u0101\u5bee\u5fd4\u579a\u9354\ufffd");
					} else if (resultCode == RESULT_CANCELED) {
						ToastUtil.showToast(this, R.string.please_open_ignore_battery_setting);
					}
				}
			}
		}catch (Exception e){
        	Log.e(TAG, "", e);
		}
	}
	
	/**
	 * A page that registered AbstractPage.currentActivityResultPermissions receives every
	 * permission result, and this activity then does nothing more with it. Only without such a
	 * page are request code 123 and the camera request handled here.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i(TAG, "onRequestPermissionsResult(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
		Log.i(TAG, "onRequestPermissionsResult(): AbstractPage.currentActivityResultPermissions = " + AbstractPage.currentActivityResultPermissions);
		if(AbstractPage.currentActivityResultPermissions != null){
			AbstractPage.currentActivityResultPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}else{
			if(requestCode == 123){
				// A single REQUEST_INSTALL_PACKAGES entry is the update installer's request, so
				// the APK install continues.
				if(permissions.length == 1 && permissions[0].equals("android.permission.REQUEST_INSTALL_PACKAGES")){
					mUpdateManager.installApk();
				}else{
					boolean isGranded = true;
					// Every entry must be granted. For example, results [GRANTED, DENIED] clear
					// isGranded. An empty result array, as when the request was interrupted, also
					// counts as denied.
					if(grantResults.length > 0){
						for (int i = 0; i < grantResults.length; i++) {
							Log.i(TAG, String.format("onRequestPermissionsResult(%d): permissions[%d] = %s, grantResults[%d] = %d", i, i, permissions[i], i, grantResults[i]));
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
								isGranded = false;
							}
						}
					}else{
						isGranded = false;
					}
					// initial(true) checks again, finds nothing missing and goes on to register
					// receivers and build the UI.
					if(isGranded){
						initial(true);
					}else{
						// On denial the user can go on without the permissions, which runs
						// initial(false) and skips the check, or exit, which finishes the
						// activity.
						String msg = getString(R.string.confirm_permission_leak);
						DialogUtil.showConfirmDialog(this, getString(R.string.setting), msg, getString(R.string.goon), getString(R.string.exit), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								initial(false);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}, null);
					}
				}
			} else if (requestCode==DevicePage.REQ_PERM_CAMERA) {
				// The QR scanner is opened only if the DevicePage is still current and the camera
				// was granted. Otherwise a toast asks for the permission.
				if (AbstractPage.getCurrentPage() instanceof DevicePage){
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						((DevicePage)AbstractPage.getCurrentPage()).startQrCode();
					}else {
						Toast.makeText(this, this.getString(R.string.pls_open_camera_permission), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initScreenOrientation();
	}

	/**
	 * With isCheckPermission true, any missing permission from the eight checked here is requested
	 * and the method returns. The rest of the setup runs on a later call, once all are granted or
	 * the user chooses to go on without them.
	 */
	private void initial(boolean isCheckPermission){
		try{
			if(isCheckPermission){
				Log.i(TAG, "initial(): before check permission");
				List<String> permissions = new ArrayList<>();
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
					permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)){
					permissions.add(Manifest.permission.READ_PHONE_STATE);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
					permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)){
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.RECORD_AUDIO)){
					permissions.add(Manifest.permission.RECORD_AUDIO);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.CAMERA)){
					permissions.add(Manifest.permission.CAMERA);
				}
				if(!PermissionUtil.selfPermissionGranted(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)){
					permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
				}
				if(permissions.size() > 0){
                    PermissionUtil.requestPermissions(this, permissions);
                    Log.i(TAG, "initial(): after check permission - permissions.size() = " + permissions.size());
                    return;
                }
                Log.i(TAG, "initial(): after check permission - permissions.size() = " + permissions.size());
            }
            // Cleared so the first checkNetwork after setup records the current network without
            // restarting MQ, gateway discovery or the VPN.
            lastConnectedNetwork = null;
			if (netChangeReceiver == null) {
				netChangeReceiver = new NetChangeReceiver();
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(netChangeReceiver, filter);
			}

            if(mBroadcastReceiver == null){
                mBroadcastReceiver = new MyBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BroadcastEvent.ACTION);
                // From API 33 a runtime receiver must state whether it is exported, and
                // RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts. On older versions
                // the package-specific permission string limits which senders can reach it.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mBroadcastReceiver, intentFilter, getPackageName() + ".permission.EVENT", null);
                }
            }
            // Cleared before the client starts. The setOICCloudUrl loop keeps sleeping until
            // something sets the host again, such as the CONNECT_SUCCESS response.
            SDKConfig.host = null;
            SmartHomeClient.init(this);
			// The splash is shown on every setup until it has set "isstarted".
			if(!SettingUtil.getBoolean(this, "isstarted")) {
				handler.sendEmptyMessageDelayed(MainActivity.HANDLE_SHOW_SPLASH, TIME_SHOW_SPLASH);
			}
            handler.sendEmptyMessageDelayed(HANDLE_EVENT_AD, TIME_EVENT_AD);

			// The bar must exist before checkNetwork, because checkNetwork ends in updateFault,
			// which reads the selected button's page.
			BuildNavigationButton(getNavigationButtonInfos());
            checkNetwork();
            mUpdateManager = new UpdateManager(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void login(String value){
		Log.i(TAG, "login(): isLogin = " + isLogin + ", isLogining = " + Config.isLogining + ", value = " + value + ", currentPage = " + AbstractPage.getCurrentPage());
		// Re-entry is blocked while a login is already in progress or done. The flag is set only
		// after the login page has loaded.
		if(isLogin || Config.isLogining) return;

        try {
            getInstance().finish();
            LoginPage.getInstance().load(value);
			// Marked as logging in and the cloud token is dropped, so the next login fetches a new
			// one.
			Config.isLogining = true;
			SDKConfig.hwCloudToken = null;
			SDKConfig.hwCloudTokenExpiredTime = 0;
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	public void logout(){
		// Clearing the last network detail lets the next network event through the duplicate
		// check, after the VPN is stopped.
		networkEventDetail = "";
		SmartHomeClient.stopVPN();
		
		try {
			Log.i(TAG, "logout(): ");
			getInstance().finish();
			LoginPage.getInstance().load(null);
			DeviceCache.getInstance().clear();
			SceneCache.getInstance().clear();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * One button is inflated per map. The entry at DEFAULT_PAGE_NO gets the highlight colour and
	 * the "icon_click" drawable, becomes currentSelectedButton, and has its page loaded. Each
	 * button's tag is its map, which is how clicks and the status methods find the page behind a
	 * button.
	 */
	private void BuildNavigationButton(List<Map<String, Object>> list) throws Exception {
		LinearLayout pView = (LinearLayout) findViewById(R.id.main_status_bar);
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> m = list.get(i);
			View v = View.inflate(this, R.layout.main_state_button, null);
			ImageView imageView = (ImageView) v.findViewById(R.id.main_state_btn_iv);
			TextView textView = (TextView) v.findViewById(R.id.main_state_btn_tv);
			textView.setText(m.get("title").toString());
			int colorId = i == DEFAULT_PAGE_NO ? R.color.color_1B82D2 : R.color.color_000000;
			// The drawable ids are stored as boxed Integers, so the cast to int unboxes them.
			Object imgId = m.get(i == DEFAULT_PAGE_NO ? "icon_click" : "icon_normal");
			textView.setTextColor(ContextCompat.getColor(this, colorId));
			imageView.setImageResource((int) imgId);
			pView.addView(v);
			//当前index == 2的时候选中
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			// These layout params exist only because addView gave the view default LinearLayout
			// params; before that the view, inflated with no parent, had none. The "left" margin
			// and the 144 width are in design units converted by BaseUtil.getWidth.
			lp.leftMargin = BaseUtil.getWidth((int) m.get("left"));
			lp.width = BaseUtil.getWidth(144);
			BaseUtil.setViewLayoutParames(imageView);
			BaseUtil.setViewLayoutParames(textView);
			v.setOnClickListener(new NavigationButtonOnClickListener());
			v.setTag(m);
			if (i == DEFAULT_PAGE_NO){
				currentSelectedButton = v;
			}
			if (i == DEFAULT_PAGE_NO){
				AbstractPage page = (AbstractPage) m.get("page");
				page.load(null);
			}
			
		}
	}

	/**
	 * The list order fixes the button indices: 0 home, 1 market, 2 device, 3 my. DEFAULT_PAGE_NO
	 * and switchPage both rely on these positions. Only the first button has a 58-unit left
	 * margin; the others use 20.
	 */
	private List<Map<String, Object>> getNavigationButtonInfos() throws Exception {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> m = new HashMap<>();
		m.put("title", getString(R.string.main_scene));
		m.put("icon_click", R.drawable.main_scene_focus);
		m.put("icon_normal", R.drawable.main_scene);
		m.put("left", 58);
		m.put("page", HomePage.getInstance());
		list.add(m);
		m = new HashMap<>();
		m.put("title", getString(R.string.main_market));
		m.put("icon_click", R.drawable.main_market_focus);
		m.put("icon_normal", R.drawable.main_market);
		m.put("left", 20);
		m.put("page", MarketPage.getInstance());
		list.add(m);
		m = new HashMap<>();
		m.put("title", getString(R.string.main_device));
		m.put("icon_click", R.drawable.main_device_focus);
		m.put("icon_normal", R.drawable.main_device);
		m.put("left", 20);
		m.put("page", DevicePage.getInstance());
		list.add(m);
		m = new HashMap<>();
		m.put("title", getString(R.string.main_my));
		m.put("icon_click", R.drawable.main_my_focus);
		m.put("icon_normal", R.drawable.main_my);
		m.put("left", 20);
		m.put("page", MyPage.getInstance());
		list.add(m);
		return list;
	}

	/**
	 * Clicking the selected button does nothing. Otherwise the old page is closed (a failure there
	 * is only printed, so the switch goes on), the loading view is hidden, the old button gets its
	 * normal style, the new one is highlighted and its page loaded, and the click is reported with
	 * the page's class name.
	 */
	private void loadPage(View view) {
		try {
			Log.i(TAG, "NavigationButtonOnClickListener");
			//如果切换到了同一页面，则不做任何操作
			if(currentSelectedButton == view){
				return;
			}
			try {
				Map<String, Object> m = (Map<String, Object>) currentSelectedButton.getTag();
				AbstractPage page = (AbstractPage) m.get("page");
				if(page != null){
					page.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			getInstance().hideLoadingView();
			Map<String, Object> curMap = (Map<String, Object>) currentSelectedButton.getTag();
			TextView curtextView = (TextView) currentSelectedButton.findViewById(R.id.main_state_btn_tv);
			ImageView curimageView = (ImageView) currentSelectedButton.findViewById(R.id.main_state_btn_iv);
			int curcolorId = R.color.color_000000;
			curtextView.setTextColor(ContextCompat.getColor(this, curcolorId));
			curimageView.setImageResource((int)curMap.get("icon_normal"));

			Map<String, Object> m = (Map<String, Object>) view.getTag();

			TextView textView = (TextView) view.findViewById(R.id.main_state_btn_tv);
			ImageView imageView = (ImageView) view.findViewById(R.id.main_state_btn_iv);
			int colorId = R.color.color_1B82D2;
			textView.setTextColor(ContextCompat.getColor(this, colorId));
			imageView.setImageResource((int)m.get("icon_click"));

			// Updated before the new page loads, so code run by page.load already sees the new
			// selection.
			currentSelectedButton = view;
			AbstractPage page = (AbstractPage) m.get("page");
			page.load(null);

			OutputClicksUtil.doAction(page.getClass().getSimpleName(),"");
		}catch (Exception e){
			Log.e(TAG, "NavigationButtonOnClickListener", e);
		}
	}

	public void switchPage(int index){
		LinearLayout pView = (LinearLayout) findViewById(R.id.main_status_bar);
		// An index at or past the number of buttons, or a missing bar, is ignored. With the four
		// buttons above, switchPage(3) opens MyPage.
		if (pView != null && index < pView.getChildCount()) {
			View v = pView.getChildAt(index);
			loadPage(v);
		}
	}
	
	/**
	 * Runs at setup and on every connectivity broadcast. While connected, it may start a one-time
	 * cloud sync, sets hasNetwork, leaves the no-network page, and restarts the messaging service,
	 * gateway discovery and VPN when the network changed. While disconnected it clears hasNetwork
	 * and shows a toast. updateFault runs in both cases.
	 */
	private void checkNetwork(){
		Log.i(TAG, "updateNetState(): netDetail = " + networkEventDetail);
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
		Log.i(TAG, "updateNetState(): activeInfo = " + activeInfo);
		if(activeInfo != null){
            Log.i(TAG, "updateNetState(): active = " + activeInfo.isConnected() + "," + activeInfo.getTypeName() + "," + activeInfo.getType());
        }
		if(activeInfo != null && activeInfo.isConnected()){
			try {
				Log.i(TAG, "updateNetState(): syncAccount = " + syncAccount);
				// Only a change from no network to network with no sync yet starts the sync
				// thread. It is set to 1 before the thread starts, so a second connectivity event
				// cannot start another sync.
				if(!hasNetwork && syncAccount == 0) {
					syncAccount = 1;
					new Thread() {
						@Override
						public void run() {
							try {
								String sn1 = SDKConfig.sn;
								BindInfo bindInfo = SmartHomeHelper.syncCloud();
								if (bindInfo != null && bindInfo.syncCloudFlag) {
									String sn2 = SDKConfig.sn;
									Log.i(TAG, "updateNetState(): sn1 = " + sn1 + ", sn2 = " + sn2);
									// Null serials count as empty, so a serial that stays missing
									// is not treated as a change. For example, "" before the sync
									// and a new serial after it sends USER_CONFIG_SN_CHANGE with
									// the old value "".
									if(sn1 == null) sn1 = "";
									if(sn2 == null) sn2 = "";
									if (!sn1.equals(sn2)) {
										BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_SN_CHANGE, "sn", sn1);
									}
									// Set to 2 only when bind info came back with the sync flag.
									// An exception resets it to 0 so the next connectivity event
									// tries again.
									syncAccount = 2;
								}
							} catch (Exception e) {
								Log.e(TAG, "updateNetState(): e = ", e);
								syncAccount = 0;
							}
							Log.i(TAG, "updateNetState(): syncAccount = " + syncAccount);
						}
					}.start();
				}
                hasNetwork = true;

                String ip = NetWorkUtil.getIPAddress(this);
                Log.i(TAG, "checkNetwork(): ip = " + ip + ", SDKConfig.host = " + SDKConfig.host);

				if(AbstractPage.getCurrentPage() instanceof InvalidNetworkPage){
					InvalidNetworkPage.getInstance().floatActivity.exit();
				}
				// A switch counts when the network type differs or the extra info differs, for
				// example a move from Wi-Fi to mobile data, or to another Wi-Fi network with other
				// extra info. The first connection after setup is skipped because the previous
				// network is null.
				if(lastConnectedNetwork != null && (lastConnectedNetwork.getType() != activeInfo.getType() || !equalsObj(lastConnectedNetwork.getExtraInfo(), activeInfo.getExtraInfo()))){
					Log.i(TAG, "checkNetwork(): lastConnectedNetwork = " + lastConnectedNetwork);
					Log.i(TAG, "checkNetwork(): restart MQ, reDiscoverGateway, reConnectVPN");
					// Only the messaging-service init runs on a worker thread. Gateway discovery
					// and the VPN reconnect are called here on the main thread.
					new Thread() {
						@Override
						public void run() {
							SmartHomeClient.initMQService(getApplicationContext());
						}
					}.start();
					SmartHomeClient.reDiscoverGateway();
					SmartHomeClient.reConnectVPN();
				}
				lastConnectedNetwork = activeInfo;
             } catch (Exception e){
				 e.printStackTrace();
			}
        } else {
			try {
				hasNetwork = false;
				ToastUtil.showToast(this.getApplicationContext(), R.string.network_error);
			}catch (Exception e){
				e.printStackTrace();
			}
        }
		updateFault();
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null with one non-null is not.
	 */
	private boolean equalsObj(Object obj1, Object obj2){
		return obj1 == null ? obj2 == null : obj1.equals(obj2);
	}

	/**
	 * The answer comes back as a CONNECT_MQ_STATUS broadcast. MyBroadcastReceiver handles it and
	 * asks for "restart_mq" if the service is down.
	 */
	private void checkMQConnectStatus(){
		cmdSmartHomeService("isMQConnect");
	}
	public void cmdSmartHomeService(String cmd){
		startSmartHomeService(cmd);
	}

	/**
	 * Null or empty commands return at once, and unknown commands do nothing. "isMQConnect" and
	 * "restart_mq" each run their client calls on a new thread, so the caller never blocks.
	 */
	private void startSmartHomeService(String cmd){
		try{
			Log.i(TAG, "startSmartHomeService(): cmd = " + cmd);
			if(TextUtils.isEmpty(cmd)) return;
			if(cmd.equals("isMQConnect")){
				new Thread(){
					@Override
					public void run() {
						Log.i(TAG, "startSmartHomeService.run(isMQConnect): ");
						Boolean isMQConnect = SmartHomeClient.isMQServiceActive();
						Log.i(TAG, "startSmartHomeService.run(isMQConnect): isMQConnect = " + isMQConnect);
						// The result is sent on the same action the event receiver listens on, as
						// a CONNECT_TYPE event with detail CONNECT_MQ_STATUS.
						Intent intent = new Intent(BroadcastEvent.ACTION);
						intent.putExtra(BroadcastEvent.TYPE, BroadcastEvent.CONNECT_TYPE);
						intent.putExtra(BroadcastEvent.DETAIL, BroadcastEvent.CONNECT_MQ_STATUS);
						intent.putExtra("isMQConnect", isMQConnect);
						sendBroadcast(intent);
					}
				}.start();
			}else if(cmd.equals("restart_mq")){
				new Thread(){
					@Override
					public void run() {
						try {
							Log.i(TAG, "startSmartHomeService.run(restart_mq): SDKConfig.sn = " + SDKConfig.sn);
							Log.i(TAG, "startSmartHomeService.run(restart_mq): call restart mq before");
							SmartHomeClient.initMQService(getApplicationContext());
							SmartHomeClient.reDiscoverGateway();
							Log.i(TAG, "startSmartHomeService.run(restart_mq): call restart mq after");
						}catch (Exception e){
							Log.e(TAG, "startSmartHomeService.run(restart_mq): e = ", e);
						}
					}
				}.start();
			}
		}catch (Exception e){
			Log.e(TAG, "startSmartHomeService(): e = ", e);
		}
	}

	public void startVPN() {
		// Nothing is attempted until the sync has filled in the VPN user name, password and CA
		// certificate. The log hides the password.
		if(SDKConfig.vpnusername == null || SDKConfig.vpnpassword == null || SDKConfig.cacert == null){
			Log.e(TAG, "startVPN(): vpnusername = " + SDKConfig.vpnusername
					+ ", vpnpassword = " + (SDKConfig.vpnpassword == null ? "null" : "***")
					+ ", cacert = " + SDKConfig.cacert);
			return;
		}
		Intent intentVPN =  SmartHomeClient.getVPNIntent();
		if (intentVPN!=null){
			try {
				startActivityForResult(intentVPN, START_VPN_PROFILE);
			}catch (ActivityNotFoundException ane){
			}
		}else{
			// No consent screen is needed, so the approved path runs directly. The result still
			// goes through the current page's callback before SmartHomeClient.startVPN.
			onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
		}
	}

	/**
	 * From API 23, a missing overlay permission shows a confirm dialog. If the permission is
	 * granted, the flow goes straight to the battery-optimization request. Below API 23 nothing
	 * happens.
	 */
	private void requestSettingCanDrawOverlays(){
		if (Build.VERSION.SDK_INT >= 23){
			if (!Settings.canDrawOverlays(getApplicationContext())) {
				View.OnClickListener yesClick = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(grantedConfirmDialog != null){
							grantedConfirmDialog.cancel();
						}
						grantedConfirmDialog = null;
						// The settings screen opens only on API 26 and later. On 23 to 25,
						// confirming only closes the dialog.
						if (Build.VERSION.SDK_INT >= 26) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_DIALOG_PERMISSION);
						}
					}
				};
				View.OnClickListener noClick = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(grantedConfirmDialog != null){
							grantedConfirmDialog.cancel();
						}
						grantedConfirmDialog = null;
						ToastUtil.showToast(MainActivity.this, R.string.prompt_no_open_window_setting);
					}
				};
				grantedConfirmDialog = DialogUtil.showConfirmDialog(this, null, getString(R.string.confirm_open_window_setting), null, null, yesClick, noClick, null);
			}else{
				if(!isIgnoringBatteryOptimizations()){
					gotoSettingIgnoringBatteryOptimizations();
				}
			}
		}
	}

	/**
	 * Returns false below API 23. The settings call that follows is a no-op there too, because
	 * gotoSettingIgnoringBatteryOptimizations checks the same version.
	 */
	private  boolean isIgnoringBatteryOptimizations() {
		boolean isIgnoring = false;
		if (Build.VERSION.SDK_INT >= 23) {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);
		}
		return isIgnoring;
	}

	private void gotoSettingIgnoringBatteryOptimizations() {
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				Intent intent = new Intent();
				String packageName = getPackageName();
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled with back or an outside tap. It can be closed only
	 * through its single button, whose tag holds the dialog. A caller-supplied listener replaces
	 * the default one that cancels the dialog.
	 */
	private void showPromptDialog(final String msg, final String btnStr, final View.OnClickListener onClickListener){
		try {
			DialogCall call = new DialogCall() {
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt_message));
						BaseUtil.setViewLayoutParames(dialog.findViewById(R.id.dialog_prompt_ok));
						View root = dialog.findViewById(R.id.dialog_prompt);
						root.setTag(dialog);
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_prompt), ViewUtil.getBackGround(0xffffffff, 14));
						((TextView) dialog.findViewById(R.id.dialog_prompt_message)).setText(msg);
						((TextView) dialog.findViewById(R.id.dialog_prompt_ok)).setText(btnStr);
						dialog.findViewById(R.id.dialog_prompt_ok).setTag(dialog);
						if(onClickListener != null){
							dialog.findViewById(R.id.dialog_prompt_ok).setOnClickListener(onClickListener);
						}else{
							dialog.findViewById(R.id.dialog_prompt_ok).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Dialog dlg = (Dialog) v.getTag();
									dlg.cancel();
								}
							});
						}
					}catch (Exception e){
						Log.e(TAG, "", e);
						// Setup errors inside the dialog callback are logged and shown in the
						// error window, not thrown.
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}
				}
			};
			SelvemexDialog dlg = new SelvemexDialog(this, R.layout.dialog_prompt, call);
			dlg.setGravityDirection(Gravity.CENTER);
			// The size is 570 by 450 design units, converted by the BaseUtil scaling helpers.
			dlg.setWidth(BaseUtil.getWidth(570));
			dlg.setHeight(BaseUtil.getHeight(450));
			dlg.show();
		}catch (Exception e){
			Log.e(TAG, "showPromptDialog", e);
		}
	}
	
	
	/**
	 * Handles the in-app event broadcasts. It selects a branch by the TYPE extra, then by DETAIL.
	 * TYPE must be present on every intent, and DETAIL on those whose branch compares it, since
	 * both are dereferenced without a null check.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{
		//可以监测到的网络状态数： (1)断网 (2)A:家庭网络已注册(登录成功也只影响这个状态) B:家庭网络未注册
		//(3)A:互联网,有网没有网关  B:互联网,有网关，未注册  C:互联网，有网关，已注册
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra(BroadcastEvent.TYPE);
			String detail = intent.getStringExtra(BroadcastEvent.DETAIL);
			Log.i(TAG, "onReceive(): type = " + type + ", detail = " + detail);
			if(type.equals(BroadcastEvent.NETWORK_TYPE)){
				//重复的事件就不处理了.
				if(networkEventDetail.equals(detail)){
					System.err.println("nothing to do...");
					return;
				}
				// What is released depends on the previous detail: leaving the registered internet
				// state stops the VPN, and leaving the home state only logs.
				if(detail.equals(BroadcastEvent.NETWORK_INTERT_BAD)){
					//释放资源.
					System.err.println("网络出现问题了.");
					if(networkEventDetail.equals(BroadcastEvent.NETWORK_INTERT_REGISTER)){
						System.err.println("释放互联网络下的资源.");
						SmartHomeClient.stopVPN();
					}else if(networkEventDetail.equals(BroadcastEvent.NETWORK_HOME_REGISTER)){
						System.err.println("释放家庭网络下的资源.");
					}
				}else if(detail.equals(BroadcastEvent.NETWORK_INTERT_REGISTER)){
                    System.err.println("互联网，并且已注册.");
                    if(networkEventDetail.equals(BroadcastEvent.NETWORK_HOME_REGISTER)){
                        System.err.println("release home status resource.");
                    }
					// Moving to internet-registered starts the VPN and sets the flags to the
					// connecting state. CONNECT_* events then move them to connected or closed.
					startVPN();
					isVPNClose = false;
					isVPNConnected = false;
				}else if(detail.equals(BroadcastEvent.NETWORK_INTERT_MAYBE_NO_REGISTER)){
					System.err.println("互联网，未注册.");
				}else if(detail.equals(BroadcastEvent.NETWORK_HOME_REGISTER)){
					System.err.println("家庭网络:已注册.");

					// On the home network the VPN is not needed, so one started under the internet
					// state is stopped.
					if(networkEventDetail.equals(BroadcastEvent.NETWORK_INTERT_REGISTER)){
						System.err.println("释放互联网络下的资源.");
						SmartHomeClient.stopVPN();
					}
					isReady = true;
				}else if(detail.equals(BroadcastEvent.NETWORK_HOME_MAYBE_NO_REGISTER)){
					System.err.println("家庭网络，未注册." + intent.getStringExtra(BroadcastEvent.EXTRA_SN));
				}
				// Stored only after the branches, because they compare against the previous
				// detail.
				networkEventDetail = detail;
				updateFault();
			}else if(type.equals(BroadcastEvent.CONNECT_TYPE)){
				//监听到连接网关成功/失败/关闭
				if(detail.equals(BroadcastEvent.CONNECT_SUCCESS)){
					
					// The flags and caches are updated here right away. The background request
					// only refreshes the host, port and psurl when its response arrives.
					System.err.println("phone connect gateway success.");
					try {
						final String ip = NetWorkUtil.getIPAddress(getApplicationContext());
						Log.i(TAG, "onReceive(CONNECT_SUCCESS): VPN ip = " + ip);
						final String tun0_IP = NetWorkUtil.getAddressByNetworkName("tun0");
						Log.i(TAG, "onReceive(CONNECT_SUCCESS): VPN tun0_IP = " + tun0_IP);
						Log.i(TAG, "onReceive(CONNECT_SUCCESS): gw ip = " + SDKConfig.host + ":" + SDKConfig.port);
						// The gateway's VPN address is saved in settings.
						final String gatewayVPNIp = SmartHomeHelper.getGatewayVPNIp();
						Log.i(TAG, "onReceive(CONNECT_SUCCESS): gatewayVPNIp = " + gatewayVPNIp);
						SettingUtil.putString(MainActivity.this, "gatewayVPNIp", gatewayVPNIp);
						new Thread(){
							@Override
							public void run() {
								try {
									// An HTTPS GET to the gateway's root path. A response with
									// code 0 must carry JSON with "host" and "port". A missing
									// "psurl" clears the stored value so an earlier gateway's
									// value does not stay.
									String url = String.format("https://%s/", gatewayVPNIp);
									Log.i(TAG, "onReceive(CONNECT_SUCCESS).run(): url = " + url);
									HTTPResponseData httpResponseData = HttpClient.get(url);
									Log.i(TAG, "onReceive(CONNECT_SUCCESS).run(): httpResponseData = " + httpResponseData);
									if(httpResponseData.code == 0){
										JSONObject json = new JSONObject(httpResponseData.message);
										SDKConfig.host = json.getString("host");
										SDKConfig.port = json.getInt("port");
										if(json.has("psurl")){
											SDKConfig.psurl = json.getString("psurl");
										}else{
											SDKConfig.psurl = null;
										}
										Log.i(TAG, "onReceive(CONNECT_SUCCESS).run(): SDKConfig.host = " + SDKConfig.host);
										Log.i(TAG, "onReceive(CONNECT_SUCCESS).run(): SDKConfig.port = " + SDKConfig.port);
										Log.i(TAG, "onReceive(CONNECT_SUCCESS).run(): SDKConfig.psurl = " + SDKConfig.psurl);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(TAG, "onReceive(CONNECT_SUCCESS).run(): e = ", e);
								}
							}
						}.start();
					}catch (Exception e){
						e.printStackTrace();
					}
					isVPNClose = false;
					isVPNConnected = true;
					isReady = true;
					// A new gateway link makes both caches reload their lists.
					SceneCache.getInstance().updateList("scenes");
					DeviceCache.getInstance().updateList("devices");
				}else if(detail.equals(BroadcastEvent.CONNECT_VPN_FAILED)){
					System.err.println("phone connect gateway auth failed.");
					SmartHomeClient.stopVPN();
				}else if(detail.equals(BroadcastEvent.CONNECT_VPN_CLOSED)){
					System.err.println("phone connect gateway closed.");
					isVPNClose = true;
					isVPNConnected = false;
					isReady = true;
				}else if(detail.equals(BroadcastEvent.CONNECT_VPN_RECONNECTING)){
					System.err.println("phone connect gateway reconnecting....");
					isVPNClose = false;
					isVPNConnected = false;
				}
				else if(detail.equals(BroadcastEvent.CONNECT_GATEWAY_FAILED)){
					// A failed gateway connection checks whether the messaging service is alive
					// and stops the VPN.
					Log.i(TAG, "onReceive(CONNECT_GATEWAY_FAILED): ");
					checkMQConnectStatus();
					SmartHomeClient.stopVPN();
				}else if(detail.equals(BroadcastEvent.CONNECT_MQ_STATUS)){
					boolean isMQConnect = intent.getBooleanExtra("isMQConnect", false);
					Log.i(TAG, "onReceive(CONNECT_GATEWAY_FAILED):  isMQConnect = " + isMQConnect);
					if(!isMQConnect){
						cmdSmartHomeService("restart_mq");
					}
				}
				// Every CONNECT_TYPE event ends by pushing the new status to the visible page.
				updateFault();
			}else if(type.equals(BroadcastEvent.GATEWAY_TYPE)){
				if(detail.equals(BroadcastEvent.GATEWAY_ILLEGAL)){
					//网关非法,不对网关进行任何操作
					System.err.println("phone find illegal gateway.");
				}
			}
			else if(type.equals(BroadcastEvent.USER_CONFIG_TYPE)){
				//用户配置相关事件
				if(detail.equals(BroadcastEvent.USER_CONFIG_NOT_LOGIN)){
					//用户未登陆/注册
					System.err.println("用户未登陆/注册.");
					isLogin = false;
					// Before the splash has completed, login waits for the splash result in
					// onActivityResult.
					if(SettingUtil.getBoolean(MainActivity.this, "isstarted")) {
						login(null);
					}
				}else if(detail.equals(BroadcastEvent.USER_CONFIG_LOGIN_SUCESS)){
					//用户登陆成功
					System.err.println("用户登陆成功.");
					isLogin = true;
					// After login the messaging service restarts, the start overlay is hidden, the
					// overlay and battery requests start, and the home or device page reloads if
					// it is showing.
					cmdSmartHomeService("restart_mq");
					if(startlayout.getVisibility() == View.VISIBLE) {
						startlayout.setVisibility(View.GONE);
					}
					requestSettingCanDrawOverlays();
					if (AbstractPage.getCurrentPage() instanceof HomePage){
						try {
							HomePage.getInstance().load(null);
						} catch (Exception e){
							e.printStackTrace();
						}
					} else if (AbstractPage.getCurrentPage() instanceof DevicePage){
						try {
							DevicePage.getInstance().load(null);
						} catch (Exception e){
							e.printStackTrace();
						}
					}


					// Binds push to the account's phone number and turns push on, then caches the
					// family members.
					AliyunUtil.getInstance().bindAccount(SDKConfig.phoneNumber);
					AliyunUtil.getInstance().turnOnPush();
					//缓存家庭成员
					FamilyCache.cacheFamilys();

				}else if(detail.equals(BroadcastEvent.USER_CONFIG_LOGIN_FAILED)){
					//用户登陆失败
					System.err.println("用户登陆失败.");
					isLogin = false;
				}
				else if(detail.equals(BroadcastEvent.USER_CONFIG_SN_CHANGE)){
					//网关sn发生变化

					try {
						// A new gateway serial drops the VPN of the old gateway. The cleared
						// detail lets the next network event be handled instead of dropped as a
						// duplicate.
						SmartHomeClient.stopVPN();
						String sn = intent.getStringExtra("sn");
						TextUtils.isEmpty(sn);
					}catch (Exception e){
						e.printStackTrace();
					}
					networkEventDetail = "";
					cmdSmartHomeService("restart_mq");
					// The selected home or device page is told about the new serial, and so is a
					// GWPage if one is current.
					AbstractPage page = (AbstractPage) ((Map<String, Object>) currentSelectedButton.getTag()).get("page");
					if(page instanceof HomePage || page instanceof DevicePage){
						page.onReceive(0, BroadcastEvent.USER_CONFIG_SN_CHANGE);
					}
					if(AbstractPage.getCurrentPage() instanceof GWPage){
						AbstractPage.getCurrentPage().onReceive(0, BroadcastEvent.USER_CONFIG_SN_CHANGE);
					}
				}
				else if(detail.equals(BroadcastEvent.USER_CONFIG_SYNC_CLOUD)){
					// Saves the credentials that the cloud sync placed in SDKConfig, so they are
					// kept in settings.
					SettingUtil.putString(getApplicationContext(), "phoneNumber", SDKConfig.phoneNumber);
					SettingUtil.putString(getApplicationContext(), "vpnusername", SDKConfig.vpnusername);
					SettingUtil.putString(getApplicationContext(), "vpnpassword", SDKConfig.vpnpassword);
					SettingUtil.putString(getApplicationContext(), "sn", SDKConfig.sn);
				}else if(detail.equals(BroadcastEvent.USER_CONFIG_INVALID_TOKEN)){
					//用户登陆过程中token过期
					isLogin = false;
					// isLogin is cleared first so the guard in login lets the call through, unless
					// a login is already in progress. The message string goes to the login page.
					login(getString(R.string.invalid_token));
				}
			}
			else if(type.equals(BroadcastEvent.EVENT_PARSE)) {
				// The other event types are passed as their detail string to the matching Event*
				// handler. Some types are matched ignoring case, and only the first matching
				// branch runs.
				EventParse.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_DEVICE_MANAGE)){
				EventDeviceManage.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_SCENE)){
				EventScene.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_THIRDPARTY)){
				EventThirdParty.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_FAMILY)) {
				EventFamily.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_USERDATA_UPDATE)) {
				EventUserDataUpdate.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_USER_DEVICE_MANAGE)) {
				EventUserDeviceManage.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_EVENT)) {
				EventDeviceEvent.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_DEVICE_ALARM)) {
				EventDeviceAlarm.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_OFFLINE)) {
				EventOffline.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_ALARM)) {
				EventAlarm.handleEvent(MainActivity.this, detail);
			}else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE)) {
				EventDevice.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_RA)) {
				EventRA.handleEvent(MainActivity.this, detail);
			}
			else if(type.equalsIgnoreCase(BroadcastEvent.EVENT_BOOT)) {
				EventBoot.handleEvent(MainActivity.this, detail);
			}
			else if(type.equals(BroadcastEvent.EVENT_SCENE_EVENT)) {
				EventSceneEvent.handleEvent(MainActivity.this, detail);
			}
		}
	}
	
	class NetChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "NetChangeReceiver.onReceive(): ");
			// Each connectivity change runs a full checkNetwork on the main thread.
			checkNetwork();
		}
		
	}
	
	class NavigationButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			loadPage(view);
		}
	}
	
	public void showLoadingView(String hint){
		if(loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
		// A null or empty hint gives an empty label. Both methods are safe to call before onCreate
		// has found these views.
		if(loadingHint != null) loadingHint.setText(TextUtils.isEmpty(hint) ? "" : hint);
	}
	
	public void hideLoadingView(){
		if(loadingLayout != null) loadingLayout.setVisibility(View.GONE);
		if(loadingHint != null) loadingHint.setText("");
	}
	
	/**
	 * @return 是否是家庭网络, true-家庭网络 false-非家庭网络
	 */
	public boolean isHomeNetwork(){
		return !TextUtils.isEmpty(networkEventDetail) && networkEventDetail.equals(BroadcastEvent.NETWORK_HOME_REGISTER);
	}
	
	/**
	 * @return 是否是互联网, true-互联网 false-非互联网
	 */
	public boolean isIntertnetNetwork(){
		return !TextUtils.isEmpty(networkEventDetail) && networkEventDetail.equals(BroadcastEvent.NETWORK_INTERT_REGISTER);
	}
	
	/**
	 * @return true-正在建立VPN连接 false-未在建立VPN连接
	 */
	public boolean isConnectingVPN(){
		// Also true before any VPN event, because both flags start false.
		return !isVPNClose && !isVPNConnected;
	}

	/**
	 * @return true-连接VPN false-未连接VPN
	 */
	public boolean isConnectedVPN(){
		return isVPNConnected;
	}

	public boolean isConnectedGWIfNoToast(Activity activity){

		// The checks run in this order: no network, then no gateway serial, then status. Only
		// status 0 with a serial returns true.
		int status = getNetworkStatus();
		if(status == 1){
			ToastUtil.showToast(activity, R.string.network_error);
			return false;
		}else if(TextUtils.isEmpty(SDKConfig.sn)){
			ToastUtil.showToast(activity, R.string.no_family_member);
			return false;
		}else if(status == 0){
			return true;
		}else if(status == 2) {
			try {
				if(isIntertnetNetwork() && isVPNClose){
					Log.i(TAG, "isConnectedGWIfNoToast(startVPN): isVPNClose = " + isVPNClose + ", networkEventDetail = " + networkEventDetail);
					isVPNClose = false;
					startVPN();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}else{
			// Status -1, state not settled yet, asks the user to try again while the gateway
			// connection is set up.
			ToastUtil.showToast(activity, activity.getString(R.string.connecting_gw_try_again));
		}
		return false;
	}

	public void updateNewMsg(int count){
		if(tvMsgNew == null){ //未初始化前不需要刷新
			return;
		}
		// A count of zero or less hides the badge.
		if(count > 0){
			tvMsgNew.setText(count + "");
			tvMsgNew.setVisibility(View.VISIBLE);
		}else{
			tvMsgNew.setVisibility(View.GONE);
		}
	}

	public void receiveAliyunNotify(String msg, String time, String title, String level) {
		try {
			// A message that MsgUtil does not save is not counted.
			boolean isSave = MsgUtil.saveMsg(getApplicationContext(), time, msg, title, "", level);
			if(!isSave){
				return;
			}
			int count = SettingUtil.getInt(this.getApplicationContext(), "new_msg");
			// The count is capped at 200. A stored 200 becomes 201 and is written back as 200.
			if(++count > 200) count = 200;
			SettingUtil.putInt(this.getApplicationContext(), "new_msg", count);
			Log.i(TAG, "receiveAliyunNotify(): isSave = " + isSave + ", MyApplication.isForeground = " + MyApplication.isForeground);
			// In the background only the stored count changes. updateNewMsg() shows it the next
			// time onCreate runs.
			if (MyApplication.isForeground) {
				updateNewMsg(count);
				if(AbstractPage.getCurrentPage() instanceof  MessagePage) {
					AbstractPage.getCurrentPage().onReceive(0, "receive_new_msg");
				}
			}
		}catch (Exception e){
			Logger.getInstance().e(TAG, "receiveAliyunNotify(): e = ", e.getMessage());
		}
	}

	public void clearNewMsg() {
		SettingUtil.putInt(this.getApplicationContext(), "new_msg", 0);
		updateNewMsg(0);
	}

	public void updateNewMsg(){
		int count = SettingUtil.getInt(this.getApplicationContext(), "new_msg");
		updateNewMsg(count);
	}

	public void updateMessageIcon(boolean isShowAddIcon){
		if(vMsg != null){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vMsg.getLayoutParams();
			// The message button moves to 276 design units when the add icon is shown, and to 314
			// otherwise.
			lp.leftMargin = Base360Util.getWidth(isShowAddIcon ? 276 : 314);
			vMsg.setLayoutParams(lp);
		}
	}
	
	public void updateFault(){
		// Sends code 10 to the selected home, device or market page, but only when the network is
		// down or the state is settled. While a network is up and the state is not yet known,
		// nothing is sent.
		if(!hasNetwork || isReady){
			AbstractPage page = (AbstractPage) ((Map<String, Object>) currentSelectedButton.getTag()).get("page");
			if(page instanceof  HomePage || page instanceof DevicePage || page instanceof MarketPage){
				page.onReceive(10, null);
			}
		}
	}

	/**
	 * -1-状态未确定
	 * 0-无异常
	 * 1-无网络
	 * 2-无网关连接
	 */
	public int getNetworkStatus(){
		int status = -1;
		// Traced: no network gives 1; a network but no event yet, or not ready, gives -1; home
		// registered gives 0; internet registered with the VPN up gives 0; any other settled state
		// gives 2. For example, internet registered with the VPN closed gives 2.
		if(!hasNetwork){
			status = 1;
		}else if(TextUtils.isEmpty(networkEventDetail) || !isReady){
			status = -1;
		}else if(hasNetwork){
            if(isHomeNetwork()){
                status = 0;
            }else if(isIntertnetNetwork() && isConnectedVPN()){
                status = 0;
            }else{
                status = 2;
            }
		}
		return status;
	}



	private void playingVideo(boolean isFromOnNewIntent){
		Log.i(TAG, "playingVideo(): vPlayingVideo = " + vPlayingVideo);
		if(vPlayingVideo == null) return;
		// An empty URL hides the whole overlay, including its text and button.
		if(TextUtils.isEmpty(playVideoUrl)){
			vPlayingVideo.setVisibility(View.GONE);
			vPlayingVideo.findViewById(R.id.playing_video_text).setVisibility(View.GONE);
			vPlayingVideoBtn.setVisibility(View.GONE);
		}else{
			playingEventIndex = 0;
			vPlayingVideo.setVisibility(View.VISIBLE);
			vPlayingVideo.findViewById(R.id.playing_video_text).setVisibility(View.VISIBLE);
			vPlayingVideoBtn.setVisibility(View.GONE);
			// Any earlier poll is removed before the new one is posted, so a second launch
			// restarts the 15-tick count instead of running two polls.
			handler.removeMessages(HANDLE_PLAYING_VIDEO);
			handler.sendEmptyMessageDelayed(HANDLE_PLAYING_VIDEO, TIME_PLAYING_VIDEO);
			// Only a relaunch checks at once and reopens a closed VPN over the internet. The flags
			// from earlier events are valid then, but they are not on a first start.
			if(isFromOnNewIntent){
                checkIfPlayVideo();
				try {
					if(isVPNClose && isIntertnetNetwork()){
						isVPNClose = false;
						startVPN();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	private void connectGW(boolean isFromOnNewIntent){
		Log.i(TAG, "connectGW(): isFromOnNewIntent = " + isFromOnNewIntent);
		// Same pattern as playingVideo: reset the counter, keep a single pending poll, and for a
		// relaunch check at once and reopen a closed VPN.
		connectGWEventIndex = 0;
		handler.removeMessages(HANDLE_CONNECT_GW);
		handler.sendEmptyMessageDelayed(HANDLE_CONNECT_GW, TIME_CONNECT_GW);
		if(isFromOnNewIntent){
			checkIfConnectdGW();
			try {
				if(isVPNClose && isIntertnetNetwork()){
					isVPNClose = false;
					startVPN();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private boolean checkIfConnectdGW(){
		// The gateway counts as reachable on the home network, or on the internet with the VPN
		// connected.
		if (isHomeNetwork() || (isIntertnetNetwork() && isVPNConnected)) {
			handler.removeMessages(HANDLE_CONNECT_GW);
			notifySceneWindowConnectedGW(true);
			return true;
		}
		return false;
	}

	private boolean checkIfPlayVideo(){
	    // Pending ticks are removed once the gateway is reachable. If the overlay was already
	    // closed, false is still returned, so the handler posts the next tick anyway.
	    if (isHomeNetwork() || (isIntertnetNetwork() && isVPNConnected)) {
            handler.removeMessages(HANDLE_PLAYING_VIDEO);
			if(vPlayingVideo != null && vPlayingVideo.getVisibility() == View.VISIBLE) {
				vPlayingVideo.setVisibility(View.GONE);
				vPlayingVideo.findViewById(R.id.playing_video_text).setVisibility(View.GONE);
				vPlayingVideoBtn.setVisibility(View.GONE);
				Intent intent = new Intent(this, VideoActivity.class);
				intent.putExtra("playUrl", playVideoUrl);
				// The result comes back as REQUEST_VIDEO_ACTIVITY, which shows the scene window
				// again.
				startActivityForResult(intent, REQUEST_VIDEO_ACTIVITY);
				return true;
			}
		}
		return false;
	}

	private void resumeSceneWindow(){
		Scene2Window.getIntance().updateViewVisiable(true);
	}
	private void notifySceneWindowConnectedGW(boolean isConnected){
		// The current gateway host and port, access token and VPN credentials go to the scene
		// window together with the result.
		SceneWindow.getIntance().notifyConnectGW(isConnected, SDKConfig.host, SDKConfig.port, SDKConfig.accessToken, SDKConfig.vpnusername, SDKConfig.vpnpassword);
	}

	public void reSsetOICCloudUrl(){
		isSetOICCloudUrl = false;
		setOICCloudUrl();
	}
	private void setOICCloudUrl(){
		// Interrupting the old thread ends it at its next sleep before the new one starts, so two
		// registration loops do not run side by side.
		if(oicCloudUrlThread != null){
			oicCloudUrlThread.interrupt();
		}
		oicCloudUrlThread = new Thread(){
			@Override
			public void run() {
				Log.i(TAG, "setOICCloudUrl(): run() start");
				try {
					while (!isSetOICCloudUrl) {
						// Waits in 5 s steps until a gateway host is known, for example after
						// CONNECT_SUCCESS sets it.
						if(TextUtils.isEmpty(SDKConfig.host)){
							sleep(5000);
							continue;
						}
						ResponseData responseData = SmartHomeClient.setOICCloudUrl();
						Log.i(TAG, "setOICCloudUrl(): isSetOICCloudUrl = " + isSetOICCloudUrl + ", responseData = " + responseData);
						// Code 0 ends the loop for good. A null response or any other code waits 5
						// s and tries again.
						if(responseData != null && responseData.code == 0){
							isSetOICCloudUrl = true;
							break;
						}else {
							sleep(5000);
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				Log.i(TAG, "setOICCloudUrl(): run() end");
			}
		};
		oicCloudUrlThread.start();
	}

	private void initScreenOrientation(){
		try {
			int mCurrentOrientation = getResources().getConfiguration().orientation;
			Log.i(TAG, "initScreenOrientation(): mCurrentOrientation = " + mCurrentOrientation);
			// Only landscape sets the flag. Portrait and any other orientation value are treated
			// as portrait.
			int flag = 0;
			if(mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT){
				flag = 0;
			}else if(mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				flag = 1;
			}
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Size360Util.init(wm, flag == 1);
		}catch (Exception e){
			Log.e(TAG, "initScreenOrientation(): ", e);
		}
	}

	/**
	 * Called by the push base class when the user opens a system notification. Here it only logs
	 * the title, summary and extra parameters.
	 */
	protected void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap) {
		if(extraMap != null){
			for (Map.Entry<String, String> entry : extraMap.entrySet()) {
				Log.i(TAG, "onSysNoticeOpened(): @Get diy param : Key=" + entry.getKey() + " , Value=" + entry.getValue());
			}
		}else{
			Log.i(TAG, "onSysNoticeOpened(): @收到通知 && 自定义消息为空");
		}
		Log.i(TAG, "onSysNoticeOpened(): 收到一条推送通知 ： " + title + ", summary:" + summary);
		Log.d(TAG, "onSysNoticeOpened(): title: " + title + ", content: " + summary + ", extMap: " + extraMap);
	}

	/**
	 * Polls the gateway's online status through SmartHomeClient when a serial is known and the
	 * gateway is not reachable locally or by VPN. It waits 15 s while there is nothing to check,
	 * and 60 s after a failed query. The loop ends after the first successful answer or after
	 * close().
	 */
	class CheckGWOnlineThread extends Thread{

		private boolean isRun = true;
		/**
		 * The last status reported by the gateway. It is 0 until an answer arrives, and
		 * isGWOffline is true only for status 2.
		 */
		private int status;

        /**
         * Stops the loop and wakes a waiting run() at once instead of letting it sleep out 15 or
         * 60 seconds.
         */
        public void close(){
            isRun = false;
            notifyProcess();
        }

		public boolean isGWOffline(){
			return status == 2;
		}

		/**
		 * Both wait and notify lock this thread object, which is why notifyProcess and waitProcess
		 * are synchronized.
		 */
		public synchronized void notifyProcess(){
			notifyAll();
		}

        private synchronized void waitProcess(long time){
            try {
                wait(time);
            }catch (Exception e){

            }
        }

		@Override
		public void run() {
			Log.i(TAG, "CheckGWOnlineThread.run() start isRun = " + isRun);
			try {
                while (isRun) {
                    if(TextUtils.isEmpty(SDKConfig.sn) || isHomeNetwork() || (isIntertnetNetwork() && isVPNConnected)){
                        waitProcess(15000); //15s
                        continue;
                    }
                    GateWayInfo gateWayInfo = SmartHomeClient.getGateWayInfo();
                    Log.i(TAG, "CheckGWOnlineThread.run(): gateWayInfo = " + gateWayInfo);
                    // A response with code 0 stores the gateway's status and ends the thread. Any
                    // other answer resets status to 0 and retries after 60 s.
                    if (gateWayInfo != null && gateWayInfo.code == 0) {
                        status = gateWayInfo.status;
                        break;
                    }
                    status = 0;
                    waitProcess(60000); // 60S
                }
			}catch (Exception e){
				e.printStackTrace();
			}
			Log.i(TAG, "CheckGWOnlineThread.run() end");
		}

	}

}

/*
 * Shows a full-screen alarm overlay for a device event and plays a bundled alarm sound until the
 * alarm is dismissed. One shared instance is used. open builds and adds the window only when wm is
 * null, so a call while the alarm is showing just replaces the message text. close stops the
 * sound, re-enables the keyguard through EventDeviceAlarm, removes the window and nulls the views
 * and wm, which lets the next open build a fresh window. The OK button, the Back key and a
 * HANDLE_AUTO_CLOSE message on the handler all end in close.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.view.util.Size360Util;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.event.EventDeviceAlarm;

import java.util.Map;

public class AlarmWindow implements View.OnClickListener {

    private static final String TAG = AlarmWindow.class.getSimpleName();

    private static AlarmWindow instance;

    private static final int HANDLE_AUTO_CLOSE = 1;
    private static final int TIME_AUTO_CLOSE   = 5000;

    private Context        mContext;
    private WindowManager wm;
    private View          view;
    private View          vAlarm;
    private TextView      tvAlarmMsg;
    private TextView      tvAlarmOK;
    private Ringtone      ringtone;

    private float mCurPosX = 0f;
    private float mCurPosY = 0f;
    private float mPosX = 0f;
    private float mPosY = 0f;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the shared instance.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_AUTO_CLOSE:
                    close();
                    break;
            }
        }
    };

    /**
     * Creates the shared instance on the first call. Window state therefore persists across open
     * and close calls.
     */
    public static AlarmWindow getIntance() {
        if (instance == null) {
            instance = new AlarmWindow();
        }
        return instance;
    }

    /**
     * Reads String values from map: a missing key gives null, and a non-String value throws
     * ClassCastException. location and msg fill the fmt_alarm_msg format, and deviceType and
     * resourceType may swap in a fixed alarm text.
     */
    public void open(Context context, Map map) {

        Log.i(TAG, "open(): wm = " + wm + ", view = " + view + ", map = " + map );

        Logger.getInstance().i(TAG, "open", "context = " + context + ", wm = " + wm + ", view = " + view + ", tvAlarmMsg = " + tvAlarmMsg);

        mContext = context;

        String name = (String)map.get("name");
        String location = (String)map.get("location");
        String time = (String)map.get("time");
        String msg = (String)map.get("msg");
        String deviceType = (String)map.get("deviceType");
        String resourceType = (String)map.get("resourceType");

        Log.i(TAG, "open(): deviceType = " + deviceType + ", resourceType = " + resourceType);

        // A location equal to the no_setting string is blanked so that placeholder never appears
        // in the alarm text. The isEmpty check also keeps a null location away from equals.
        if (!TextUtils.isEmpty(location) && location.equals(mContext.getString(R.string.no_setting))) {
            location = "";
        }

        String text = String.format(context.getString(R.string.fmt_alarm_msg), location, msg);

        // wm doubles as the showing flag. Only the first open after a close builds the overlay and
        // starts the ringtone.
        if (wm == null) {
            wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams para = new WindowManager.LayoutParams();
            para.height = WindowManager.LayoutParams.MATCH_PARENT;
            para.width  = WindowManager.LayoutParams.MATCH_PARENT;
            para.format = PixelFormat.TRANSLUCENT;
            // FLAG_NOT_FOCUSABLE is not set, so the overlay can take key focus and the key
            // listener below receives Back.
            para.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;

            // TYPE_APPLICATION_OVERLAY is required from Android O onward, and older releases use
            // TYPE_SYSTEM_ALERT. Both need the overlay permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                para.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            view = LayoutInflater.from(context).inflate(R.layout.alarm, null);

            wm.addView(view, para);

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
                    // Only key-down events are forwarded, so each press is handled once and not
                    // again on release.
                    if(event.getAction()== KeyEvent.ACTION_DOWN){
                        return onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });
            view.requestFocus();

            vAlarm = view.findViewById(R.id.alarm_layout);
            tvAlarmMsg = view.findViewById(R.id.alarm_message);
            tvAlarmOK  = view.findViewById(R.id.alarm_ok);

            // 屏幕大小适配
            Size360Util.setViewLayoutParames(vAlarm);
            Size360Util.setViewLayoutParames(view.findViewById(R.id.alarm_bg));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.alarm_icon));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.alarm_title));
            Size360Util.setViewLayoutParames(tvAlarmMsg);
            Size360Util.setViewLayoutParames(tvAlarmOK);

            // Runs after the Size360Util scaling, so the background is made square from its scaled
            // width.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)(view.findViewById(R.id.alarm_bg).getLayoutParams());
            lp.height = lp.width;
            ViewUtil.setBackground(view.findViewById(R.id.alarm_bg), ViewUtil.getBackGround(0xFFFFFFFF, Size360Util.getCornetRadius(8)));

            tvAlarmOK.setBackground(ViewUtil.getBackGround(0xFFFFFFFF, 0xFF6B81E5, Size360Util.getCornetRadius(22), Size360Util.scaleWidthSize(1)));

            tvAlarmOK.setOnClickListener(this);

            playRing();
        }

        // Set outside the build block so a repeat open also refreshes the text. tvAlarmMsg is only
        // bound once the window exists.
        tvAlarmMsg.setText(text);

        // Both type strings must be non-empty. The first matching pair replaces the formatted text
        // with a fixed message, while the gw.offline and smartlock cases keep the formatted text.
        if (!TextUtils.isEmpty(deviceType) && !TextUtils.isEmpty(resourceType)) {
            if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.motion")) {
                // 人体红外(Motion)
                tvAlarmMsg.setText(R.string.alarm_intrude);
            } else if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.contact")) {
                // 门磁报警
                tvAlarmMsg.setText(R.string.alarm_intrude);
            } else if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.water")) {
                // 水报警
                tvAlarmMsg.setText(R.string.alarm_water);
            } else if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.carbonmonoxide")) {
                // 一氧化碳报警(CO)
                tvAlarmMsg.setText(R.string.alarm_gas_leakage);
            } else if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.smoke")) {
                // 烟感报警(Smoke)
                tvAlarmMsg.setText(R.string.alarm_fire);
            } else if (deviceType.contains("oic.d.sensor") && resourceType.contains("oic.r.sensor.methane")) {
                // 天然气报警
                tvAlarmMsg.setText(R.string.alarm_gas_leakage);
            } else if (deviceType.contains("gw.offline") && resourceType.contains("gw.offline")) {

            } else if (deviceType.contains("oic.d.smartlock") && resourceType.contains("oic.r.alert")) {
                // 门锁
                // 门锁撬锁
            }
        }
    }

    public void close() {

        Log.i(TAG, "close(): wm = " + wm + ", view = " + view);

        // Cleared first so no delayed auto-close arrives after this teardown.
        handler.removeMessages(HANDLE_AUTO_CLOSE);

        stopRing();

        EventDeviceAlarm.reenableKeyguard();

        if(wm != null && view != null) {
            wm.removeView(view);
        }

        vAlarm = null;
        tvAlarmMsg = null;
        tvAlarmOK = null;

        view = null;
        wm = null;
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick():  v = " + v);
        close();
    }

    /**
     * Returns true for every key, so the overlay consumes all key presses while it has focus; only
     * Back closes it.
     */
    private boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }

        return true;
    }

    //播放本地铃声
    private void playRing() {
        Log.i(TAG, "playRing(): ");
        try{
            // Loads the alarm raw resource through an android.resource URI. getRingtone returns
            // null when it cannot load it, and the resulting failure is caught and logged, so the
            // alarm shows silently.
            ringtone = RingtoneManager.getRingtone(mContext, Uri.parse("android.resource://" + mContext.getPackageName()  + "/" + R.raw.alarm));
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, "playRing(): e = ", e);
        }
    }

    //停止播放铃声
    private void stopRing() {
        try {
            // ringtone is nulled after stopping, so a second close skips the stop.
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            Log.i(TAG, "stopPlay(): end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

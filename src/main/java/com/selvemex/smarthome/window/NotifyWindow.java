/*
 * Shows short notifications as a full-screen translucent overlay that closes itself after two
 * seconds, and queues any that arrive while one is showing. The first open builds and adds the
 * window and displays its message; later opens while wm is non-null only append to msgList. close
 * is the single advance step. With messages queued, it shows the oldest and restarts the timer.
 * Only with the queue empty does it remove the window and null the references, so the next open
 * rebuilds it. The timer, the Back key and a touch release all go through close.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.torvivex.smarthomemobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyWindow {

    private static final String TAG = NotifyWindow.class.getSimpleName();

    private static NotifyWindow instance;

    private static final int HANDLE_AUTO_CLOSE = 1;
    private static final int TIME_AUTO_CLOSE   = 2000;

    private Context        mContext;
    private WindowManager  wm;
    private View           view;
    private View           vNotify;
    private ImageView      ivNotifyIcon;
    private TextView       tvNotifyMsg;
    private TextView       tvNotifyTime;

    private float mCurPosX = 0f;
    private float mCurPosY = 0f;
    private float mPosX = 0f;
    private float mPosY = 0f;

    /**
     * First-in, first-out queue of waiting notifications, each a map with msg, time and type keys.
     * It belongs to the shared instance and survives a close.
     */
    private List<Map<String, String>> msgList = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the shared instance. Each
     * HANDLE_AUTO_CLOSE advances the queue by one.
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

    public static NotifyWindow getIntance() {
        if(instance==null) {
            instance = new NotifyWindow();
        }
        return instance;
    }

    public void open(Context context, String msg, String time, String type) {

        Log.i(TAG, "open(): wm = " +wm + ", view = " + view + ", msg = " + msg + ", time = " + time + ", type = " + type );

        mContext = context;

        if (wm == null) {
            wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams para = new WindowManager.LayoutParams();
            para.height = WindowManager.LayoutParams.MATCH_PARENT;
            para.width  = WindowManager.LayoutParams.MATCH_PARENT;
            para.format = PixelFormat.TRANSLUCENT;
            // These flags keep the overlay from taking focus or touches, so the screen underneath
            // stays usable while a notification shows.
            para.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                         WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                         WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                         WindowManager.LayoutParams.FLAG_FULLSCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                para.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            para.windowAnimations = android.R.style.Animation_Translucent;

            view = LayoutInflater.from(context).inflate(R.layout.notify, null);

            wm.addView(view, para);

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
                    if(event.getAction()== KeyEvent.ACTION_DOWN){
                        return onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Records where a touch starts and where it last moved. On release, whatever
                    // the distance or direction, close runs and either advances or dismisses.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mPosX = event.getX();
                            mPosY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mCurPosX = event.getX();
                            mCurPosY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Vertical travel over 25 px in either direction counts as a swipe,
                            // and close runs afterwards in every case.
                            if (mCurPosY - mPosY > 0 && (Math.abs(mCurPosY - mPosY) > 25)) {
                                //向下滑动

                            } else if (mCurPosY - mPosY < 0 && (Math.abs(mCurPosY - mPosY) > 25)) {
                                //向上滑动

                            }

                            close();

                            break;
                    }
                    return true;
                }
            });


            view.requestFocus();

            vNotify = view.findViewById(R.id.notify_layout);
            ivNotifyIcon   = view.findViewById(R.id.notify_icon);
            tvNotifyMsg   = view.findViewById(R.id.notify_title);
            tvNotifyTime  = view.findViewById(R.id.notify_description);

            BaseUtil.setWindowStatusBar(view.findViewById(R.id.statusbar));

            BaseUtil.setViewLayoutParames(vNotify);
            BaseUtil.setViewLayoutParames(ivNotifyIcon);
            BaseUtil.setViewLayoutParames(tvNotifyMsg);
            BaseUtil.setViewLayoutParames(tvNotifyTime);
            BaseUtil.setViewLayoutParames(view.findViewById(R.id.notify_shadow));
            BaseUtil.setViewLayoutParames(view.findViewById(R.id.notify_layout_bg));

            ViewUtil.setBackground(vNotify, ViewUtil.getBackGround(0xFFFFFFFF, 30));

            ViewUtil.setBackground(view.findViewById(R.id.notify_layout_bg), ViewUtil.getBackGround(0x11000000, 30));

            updateData(msg, time, type);
        } else {
            // Queued rather than shown at once, so the visible message keeps its full two seconds
            // and this one follows on a later close.
            Map<String, String> map = new HashMap<>();
            map.put("msg",  msg);
            map.put("time", time);
            map.put("type", type);
            msgList.add(map);
        }
    }

    public void close() {

        Log.i(TAG, "close(): wm = " +wm + ", view = " + view);

        // Example: three quick opens show the first and queue two. Each close then shows the next
        // for two seconds, so the window goes away after about six seconds.
        if (msgList.size() > 0) {
            Map<String, String> map = msgList.remove(0);
            String msg  = map.get("msg");
            String time = map.get("time");
            String type = map.get("type");

            updateData(msg, time, type);
        } else {
            // Only with an empty queue is the timer cancelled and the window removed.
            handler.removeMessages(HANDLE_AUTO_CLOSE);

            if(wm!=null && view!=null){
                wm.removeView(view);
            }

            vNotify = null;
            ivNotifyIcon   = null;
            tvNotifyMsg    = null;
            tvNotifyTime   = null;

            view = null;
            wm = null;
        }
    }

    /**
     * Every key press is consumed, and Back advances or dismisses just as the timer does.
     */
    private boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }

        return true;
    }

    /**
     * type must be non-null because equals is called on it, and the views must already be bound,
     * so this runs only once the window is built. EVENT_LEVEL_SERIOUS gets its own icon colour,
     * and every other type keeps the default.
     */
    private void updateData(String msg, String time, String type) {

        int color = 0xFF38C0E9;
        if (type.equals(BroadcastEvent.EVENT_LEVEL_SERIOUS)) {
            color = 0xFFD21E1E;
        }

        ViewUtil.setBackground(ivNotifyIcon, ViewUtil.getBackGround(color, 90));

        tvNotifyMsg.setText(msg);
        tvNotifyTime.setText(time);

        // Removing before sending restarts the timer, so each shown message gets the full
        // TIME_AUTO_CLOSE and at most one auto-close is pending.
        handler.removeMessages(HANDLE_AUTO_CLOSE);
        handler.sendEmptyMessageDelayed(HANDLE_AUTO_CLOSE, TIME_AUTO_CLOSE);
    }
}

/*
 * Shows smart-home scene events as one full-screen overlay window added through WindowManager,
 * with a title, a device list, screenshot thumbnails, a camera play button and paging between
 * messages. The single instance is reached through getIntance(). open() builds the window on its
 * first call and then files each incoming SceneEvent2 by messageId into msgList, one page per
 * message. Screenshot file names gather in each event's screenShotFiles, and only the displayed
 * page's bitmaps are decoded into mBitmap. close() tears the window down, deletes every cached
 * screenshot file and resets the state, so the next open() starts from scratch.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.util.FileCache;
import com.selvemex.smarthome.view.bean.SceneDevice;
import com.selvemex.smarthome.view.bean.SceneEvent2;
import com.selvemex.smarthome.view.util.Size360Util;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import java.util.ArrayList;
import java.util.List;

public class Scene2Window implements android.view.View.OnClickListener {
    private static final String TAG = Scene2Window.class.getSimpleName();

    private View view, vScene, vBtn, vBtnPrev, vBtnNext, vImagesScroll, vPlay, vImageLayout;
    private LinearLayout vDevices, vImages;
    private TextView tvSceneTitle, tvBtnNum, tvImageTitle;
    private ImageView vImage;

    /**
     * The shared window; close() resets its fields but keeps this object, so later opens reuse it.
     */
    private static Scene2Window instance = null;
    private Context mContext = null;
    private WindowManager wm = null;
    private WindowManager.LayoutParams mPara = null;

    /**
     * Event on the page now displayed, not necessarily the newest one; prev and next replace it
     * with msgList.get(currentPage).
     */
    private SceneEvent2 mSceneEvent = null;
    /**
     * One entry per distinct messageId in arrival order; a list index is a page number, so entry 0
     * is the first message received.
     */
    private List<SceneEvent2> msgList = new ArrayList<SceneEvent2>();
    /**
     * Zero-based index into msgList of the displayed page, kept within 0..msgList.size()-1 by the
     * paging checks.
     */
    private int currentPage;
    /**
     * Decoded screenshots of the displayed event, slot i holding screenshot number i+1; slots for
     * screenshots not yet received stay null.
     */
    private Bitmap[] mBitmap;

    private static final int HANDLE_AUTO_CLOSE = 1;
    /**
     * Delay in milliseconds for an auto-close message, which the handler answers by closing the
     * window.
     */
    private static final int TIME_AUTO_CLOSE = 3 * 1000;
    private static final int HANDLE_DELAY_SHOW = 2;
    /**
     * A new message's window stays hidden and transparent for 6000 ms before the scene is
     * revealed.
     */
    private static final int TIME_DELAY_SHOW = 6 * 1000;

    /**
     * Runs on the thread that created this object and turns the two delayed message codes into
     * close() or a reveal of the scene.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == HANDLE_AUTO_CLOSE) {
                close();
            } else if(msg.what == HANDLE_DELAY_SHOW) {
                updateViewVisiable(true);
            }
        }
    };

    public static Scene2Window getIntance() {
        if (instance == null) {
            instance = new Scene2Window();
        }
        return instance;
    }

    /**
     * Called once per screenshot; events with the same messageId are pieces of one message, and
     * currentNum is the 1-based position of this screenshot among totalNum.
     */
    public void open(Context context, SceneEvent2 scene) {
        Log.i(TAG, "open(): wm = "+wm+", view = "+ view+", scene = "+scene);
        mContext = context;
        // close() sets wm back to null, so the window and its views are built only on the first
        // open() after a close.
        if (wm == null) {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams para = new WindowManager.LayoutParams();
            para.height = WindowManager.LayoutParams.MATCH_PARENT;
            para.width = WindowManager.LayoutParams.MATCH_PARENT;
            para.format = PixelFormat.TRANSLUCENT;
            para.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;   //8.0+要弹出悬浮窗使用此特性
            } else {
                // Before Android 8.0 an overlay above other apps uses the system alert type
                // instead.
                para.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            para.windowAnimations = android.R.style.Animation_Translucent;
            mPara = para;
            view = LayoutInflater.from(context).inflate(R.layout.window_scene2, null);
            // The view must be attached before the listeners and layout changes below, and before
            // setViewTouchable can update it.
            wm.addView(view, para);

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            // Only ACTION_DOWN is forwarded, so each key press is handled once and the matching
            // ACTION_UP is left unconsumed.
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    Log.i(TAG, "onKey(): keyCode = "+keyCode+", action = "+event.getAction());
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });
            view.requestFocus();

            vScene = view.findViewById(R.id.scene);
            tvSceneTitle = view.findViewById(R.id.scene_title);
            vDevices = view.findViewById(R.id.scene_devices);
            vImagesScroll = view.findViewById(R.id.scene_images_scroll);
            vImages = view.findViewById(R.id.scene_images);
            vPlay = view.findViewById(R.id.scene_camrea);
            vBtn = view.findViewById(R.id.scene_btn);
            vBtnPrev = view.findViewById(R.id.scene_btn_prev);
            tvBtnNum = view.findViewById(R.id.scene_btn_num);
            vBtnNext = view.findViewById(R.id.scene_btn_next);
            vImageLayout = view.findViewById(R.id.scene_image_layout);
            tvImageTitle = view.findViewById(R.id.scene_image_title_text);
            vImage = view.findViewById(R.id.scene_image);

            Size360Util.setViewLayoutParames(vScene);
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_exit));
            Size360Util.setViewLayoutParames(tvSceneTitle);
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_devices));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_scroll));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_camrea));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_prev));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_num));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_next));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_space_bottom));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_layout));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_div));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_back));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_text));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_prev));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_next));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image));

            ViewUtil.setBackground(vScene, ViewUtil.getBackGround(Color.WHITE, Size360Util.getCornetRadius(8)));
            ViewUtil.setBackground(view.findViewById(R.id.scene_devices), ViewUtil.getBackGround(0xFFF3F4FA, Size360Util.getCornetRadius(8)));
            ViewUtil.setBackground(view.findViewById(R.id.scene_camrea), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF6B81E5, Size360Util.getCornetRadius(22), Size360Util.scaleWidthSize(1)));

            view.findViewById(R.id.scene_exit).setOnClickListener(this);
            view.findViewById(R.id.scene_camrea).setOnClickListener(this);
            view.findViewById(R.id.scene_btn_prev).setOnClickListener(this);
            view.findViewById(R.id.scene_btn_next).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_back).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_prev).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_next).setOnClickListener(this);

            // Starts with the scene shown and the full-size image viewer hidden; the first-event
            // branch below hides the scene again at once.
            updateViewVisiable(true);
            vImageLayout.setVisibility(View.GONE);
            vScene.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "open(): currentNum = "+scene.currentNum
                +", totalNum = "+scene.totalNum
                +", mSceneEvent = "+mSceneEvent);

        try {
            // No event held means this is the first message since the window opened.
            if(mSceneEvent == null) {
                mSceneEvent = scene;
                // Arrays are sized by totalNum and filled by position: currentNum 2 of totalNum 3
                // lands in slot 1, leaving slots 0 and 2 null until those screenshots arrive.
                mSceneEvent.screenShotFiles = new String[mSceneEvent.totalNum];
                mBitmap = new Bitmap[mSceneEvent.totalNum];
                mSceneEvent.screenShotFiles[mSceneEvent.currentNum-1] = mSceneEvent.screenShot;

                msgList.add(scene);
                mBitmap[mSceneEvent.currentNum-1] = FileCache.getBitmap(mSceneEvent.screenShot);
                currentPage = 0;

                // The scene stays hidden and the window passes touches through until the delayed
                // message reveals it.
                handler.sendEmptyMessageDelayed(HANDLE_DELAY_SHOW, TIME_DELAY_SHOW);
                updateViewVisiable(false);
            } else {
                Log.i(TAG, "open(): mSceneEvent.messageId = "+mSceneEvent.messageId+", scene.messageId = "+scene.messageId);
                if(!mSceneEvent.messageId.equals(scene.messageId)) {  //如果是新的消息，创建新的对象
                    for(int i=0; i<msgList.size(); i++) {
                        // A message already paged to keeps the file name only; its bitmaps are
                        // decoded when the user pages to it.
                        if(msgList.get(i).messageId.equals(scene.messageId)) { //如果已存在，只更新截图
                            msgList.get(i).screenShotFiles[scene.currentNum-1] = scene.screenShot;
                            return;
                        }
                    }
                    scene.screenShotFiles = new String[scene.totalNum];
                    scene.screenShotFiles[scene.currentNum-1] = scene.screenShot;

                    msgList.add(scene);
                    Log.i(TAG, "open(): msgList.size() = "+msgList.size());
                    // The displayed page does not change; only the page counter and arrows are
                    // refreshed to count the new message.
                    updateBottomBtn();
                    return;
                }

                // Same message as the displayed page: file and bitmap go into the slot for this
                // screenshot's number.
                mSceneEvent.screenShotFiles[scene.currentNum-1] = scene.screenShot;
                mBitmap[scene.currentNum-1] = FileCache.getBitmap(scene.screenShot);

                // While the scene is still waiting to appear, each new screenshot restarts the
                // full 6 s wait; once it is visible, content is only refreshed.
                if(handler.hasMessages(HANDLE_DELAY_SHOW)) {
                    Log.i(TAG, "open(): handler.hasMessages(HANDLE_DELAY_SHOW) = true");
                    handler.removeMessages(HANDLE_DELAY_SHOW);
                    handler.sendEmptyMessageDelayed(HANDLE_DELAY_SHOW, TIME_DELAY_SHOW);
                }
            }

            // Reached for the first event and for more screenshots of the displayed event, so
            // thumbnails show every slot filled so far.
            updateData(mSceneEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        Log.i(TAG, "close(): wm = "+wm +", view = "+view);
        // Pending auto-close and delayed-show messages are removed, so none of them acts on the
        // next window.
        handler.removeMessages(HANDLE_AUTO_CLOSE);
        handler.removeMessages(HANDLE_DELAY_SHOW);

        // close() can run when no window was added, for example from the handler or a second exit
        // tap, so removal is guarded.
        if (wm != null && view != null) {
            wm.removeView(view);
        }

        try {
            // Screenshot files are deleted for every message, not just the displayed one, since
            // none can be shown after closing.
            for(int i=0; i<msgList.size(); i++) {
                SceneEvent2 s = msgList.get(i);
                if(s!=null && s.screenShotFiles!=null) {
                    FileCache.deleleFiles(s.screenShotFiles);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        msgList.clear();
        releaseBitmapCache();
        mBitmap = null;
        mSceneEvent = null;
        vScene = null;
        tvSceneTitle = null;
        vDevices = null;
        vImageLayout = null;
        view = null;
        wm = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scene_exit) {
            close();
        } else if (v.getId() == R.id.scene_camrea) {
            // Playback needs a first play entry with a non-empty url; otherwise a toast reports
            // that no video is available.
            if (mSceneEvent != null && mSceneEvent.playInfos!=null && mSceneEvent.playInfos.size()>0
                    && !TextUtils.isEmpty(mSceneEvent.playInfos.get(0).url)) {
                try {
                    // The scene is hidden and the window made untouchable so the launched activity
                    // can take input underneath.
                    updateViewVisiable(false);
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("playUrl", mSceneEvent.playInfos.get(0).url);
                    // The context may not be an activity, and starting an activity from a
                    // non-activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtil.showToast(mContext, R.string.no_video_url);
            }
        } else if (v.getId() == R.id.scene_image_title_back) {
            if(vImageLayout!=null) {
                vImageLayout.setVisibility(View.GONE);
                vScene.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.scene_btn_prev) { //上一页
            // Going back is allowed only from page 1 onward; page 0 has no previous page.
            if(currentPage > 0 && currentPage < msgList.size()) {
                currentPage--;
                // Bitmaps of the page being left are recycled first; the new page's are decoded
                // from its stored file names, null slots included.
                releaseBitmapCache();
                mSceneEvent = msgList.get(currentPage);
                mBitmap = null;
                if(mSceneEvent.screenShotFiles!=null && mSceneEvent.screenShotFiles.length>0) {
                    mBitmap = new Bitmap[mSceneEvent.screenShotFiles.length];
                    for(int i=0; i<mSceneEvent.screenShotFiles.length; i++) {
                        mBitmap[i] = FileCache.getBitmap(mSceneEvent.screenShotFiles[i]);
                    }
                }
                updateData(mSceneEvent);
                // Thumbnails scroll back to the first image and any open full-size viewer closes,
                // so the new page starts at its overview.
                vImagesScroll.scrollTo(0, 0);
                vImageLayout.setVisibility(View.GONE);
                vScene.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.scene_btn_next) { //下一页
            // Going forward is allowed only while a later page exists, for example currentPage 1
            // of 3 pages moves to 2.
            if(currentPage >= 0 && currentPage < msgList.size()-1) {
                currentPage++;
                releaseBitmapCache();
                mSceneEvent = msgList.get(currentPage);
                mBitmap = null;
                if(mSceneEvent.screenShotFiles!=null && mSceneEvent.screenShotFiles.length>0) {
                    mBitmap = new Bitmap[mSceneEvent.screenShotFiles.length];
                    for(int i=0; i<mSceneEvent.screenShotFiles.length; i++) {
                        mBitmap[i] = FileCache.getBitmap(mSceneEvent.screenShotFiles[i]);
                    }
                }
                updateData(mSceneEvent);
                vImagesScroll.scrollTo(0, 0);
                vImageLayout.setVisibility(View.GONE);
                vScene.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.scene_image_title_prev) {
            // Stepping needs at least two images; vImage's tag holds the shown index, set when a
            // thumbnail opened the viewer.
            if(vImage!=null && mBitmap!=null && mBitmap.length>1) {
                int index = (int) vImage.getTag();
                index--;
                // Wraps around: with 3 images, stepping back from index 0 shows index 2, titled
                // 3/3.
                if(index<0) {
                    index = mBitmap.length-1;
                }
                tvImageTitle.setText(String.format("%d/%d", index+1, mBitmap.length));
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);
            }
        } else if (v.getId() == R.id.scene_image_title_next) {
            if(vImage!=null && mBitmap!=null && mBitmap.length>1) {
                int index = (int) vImage.getTag();
                Log.i(TAG, "onClick(): index = "+index);
                index++;
                // Wraps forward: with 3 images, index 2 steps to 0 and the title reads 1/3.
                if(index>=mBitmap.length) {
                    index = 0;
                }
                Log.i(TAG, "onClick(): index = "+index);
                tvImageTitle.setText(String.format("%d/%d", index+1, mBitmap.length));
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);
            }
        } else if (v.getId() == R.id.scene_image_item_thumb) {
            if(vImageLayout!=null) {
                // Each thumbnail carries its slot index under tag_update, set in updateData, and
                // this index seeds the viewer's own tag.
                int index = (int) v.getTag(R.id.tag_update);
                Log.i(TAG, "onClick(): index = "+index);
                tvImageTitle.setText(String.format("%d/%d", index+1, mBitmap.length));
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);

                vScene.setVisibility(View.GONE);
                vImageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The back key first leaves the full-size viewer and is consumed; with the scene showing it
     * closes the window. While the scene is hidden, the key is not handled here.
     */
    private boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown(): keyCode = "+keyCode+", isLongPress = "+event.isLongPress());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(vImageLayout!=null && vImageLayout.getVisibility()==View.VISIBLE) {
                vImageLayout.setVisibility(View.GONE);
                vScene.setVisibility(View.VISIBLE);
                return true;
            } else if(vScene!=null && vScene.getVisibility()==View.VISIBLE) {
                close();
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole scene page for the given event from scratch, so it can be called again
     * for each new screenshot or page change.
     */
    private void updateData(SceneEvent2 scene) {
        Log.i(TAG, "updateData(): scene = "+scene+", mBitmap = "+mBitmap);
        tvSceneTitle.setText(scene.name);

        vDevices.removeAllViews();
        for(int i=0; i<scene.devices.size(); i++) {
            View vItem = LayoutInflater.from(mContext).inflate(R.layout.window_scene2_device_item, null);
            vDevices.addView(vItem);

            Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_device_item_location));
            Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_device_item_name));
            Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_device_item_message));

            TextView tvLocation = vItem.findViewById(R.id.scene_device_item_location);
            TextView tvName = vItem.findViewById(R.id.scene_device_item_name);
            TextView tvMessage = vItem.findViewById(R.id.scene_device_item_message);

            SceneDevice d = scene.devices.get(i);
            // Empty or null device fields are shown as blank text.
            tvLocation.setText(TextUtils.isEmpty(d.location)?"":d.location);
            tvName.setText(TextUtils.isEmpty(d.name)?"":d.name);
            tvMessage.setText(TextUtils.isEmpty(d.message)?"":d.message);
        }
        vDevices.setVisibility(scene.devices.size()>0 ? View.VISIBLE : View.GONE);

        vImages.removeAllViews();
        if(mBitmap!=null) {
            // One thumbnail per slot, including null slots for screenshots not yet received, so
            // the count always equals totalNum of the displayed event.
            for (int i = 0; i < mBitmap.length; i++) {
                Log.i(TAG, "updateData(): mBitmap["+i+"] = "+mBitmap[i]);
                View vItem = LayoutInflater.from(mContext).inflate(R.layout.window_scene2_image_item, null);
                vImages.addView(vItem);
                Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_image_item_thumb));
                Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_image_item_no));
                Size360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_image_item_space));

                ImageView iv = vItem.findViewById(R.id.scene_image_item_thumb);
                TextView tv = vItem.findViewById(R.id.scene_image_item_no);

                ViewUtil.setBackground(iv, ViewUtil.getBackGround(0xFF000000, 8));
                ViewUtil.setBackground(tv, ViewUtil.getBackGround(0xEF000000, 8));

                iv.setImageBitmap(mBitmap[i]);
                tv.setText(String.format("%d/%d", i+1, mBitmap.length));

                iv.setTag(R.id.tag_update, i);
                iv.setOnClickListener(this);
            }
        }
        // Visibility follows the file-name array rather than mBitmap, so the strip can show even
        // when decoding failed.
        vImagesScroll.setVisibility((scene.screenShotFiles!=null && scene.screenShotFiles.length>0) ? View.VISIBLE : View.GONE);

        vPlay.setVisibility(scene.playInfos.size()>0 ? View.VISIBLE : View.GONE);

        updateBottomBtn();
    }

    /**
     * The paging bar shows only with two or more messages. The previous arrow is hidden on the
     * first page and the next arrow on the last, with a counter such as 2/3.
     */
    public void updateBottomBtn() {
        vBtn.setVisibility(msgList.size()>1 ? View.VISIBLE : View.GONE);
        if(msgList.size()>1) {
            vBtnPrev.setVisibility(currentPage==0 ? View.GONE : View.VISIBLE);
            vBtnNext.setVisibility(currentPage==msgList.size()-1 ? View.GONE : View.VISIBLE);
            tvBtnNum.setText(String.format("%d/%d", currentPage+1, msgList.size()));
        }
    }

    /**
     * Hiding also makes the window fully transparent and untouchable, so the user can keep using
     * the apps underneath while the overlay waits. Showing dims the screen with half-transparent
     * black.
     */
    public void updateViewVisiable(boolean isVisiable) {
        if (vScene != null) {
            if (isVisiable) {
                vScene.setVisibility(View.VISIBLE);
                setViewTouchable(true);
                view.setBackgroundColor(Color.parseColor("#7F000000"));
            } else {
                vScene.setVisibility(View.GONE);
                setViewTouchable(false);
                view.setBackgroundColor(Color.parseColor("#00000000"));
            }
        }
    }

    /**
     * Both flags are first set with OR, so each bit is known to be on. Subtracting a bit that is
     * on then clears exactly that bit: with flags 0x408 plus NOT_FOCUSABLE 0x8, subtracting 0x8
     * gives back 0x400.
     */
    private void setViewTouchable(boolean isTouchable) {
        Log.i(TAG, "setViewTouchable(): isTouchable = "+isTouchable+", wm = "+wm +", view = "+view+", mPara = "+mPara);
        if (wm != null && view != null && mPara != null) {
            Log.i(TAG, "setViewTouchable(): mPara.flags = " + mPara.flags);
            mPara.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mPara.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if (isTouchable) {
                mPara.flags -= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mPara.flags -= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            Log.i(TAG, "setViewTouchable(): mPara.flags = " + mPara.flags);
            // Flag changes take effect only once the updated params are passed back to the window
            // manager.
            wm.updateViewLayout(view, mPara);
        }
    }

    /**
     * Recycles each decoded bitmap that is not already recycled and drops the array. Callers must
     * decode again before the thumbnails or viewer use mBitmap.
     */
    private void releaseBitmapCache() {
        try {
            if(mBitmap!=null) {
                for (int i=0; i<mBitmap.length; i++) {
                    if (mBitmap[i] != null && !mBitmap[i].isRecycled()) {
                        mBitmap[i].recycle();
                    }
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBitmap = null;
    }
}

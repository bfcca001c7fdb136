/*
 * Shows a full-screen overlay window for scene events and lets the user browse each event's
 * images, fetched from a gateway. open builds the overlay on first use and then either replaces
 * the shown scene or queues it in msgList for paging, depending on isOverOld; close removes the
 * overlay and resets state so the next open rebuilds it. The detail button hides the scene card,
 * shows the image grid with a loading hint and starts MainActivity with a connect_gw command.
 * notifyConnectGW then supplies host, port and VPN credentials and calls loadImages, whose worker
 * thread downloads every image into mBitmap and reports back through handler, which fills the
 * grid. Thumbnails open a single-image viewer with wrapping prev and next buttons and a button
 * that saves the shown image to a file.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ImageUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.http.HttpClient;
import com.selvemex.smarthome.view.bean.SceneEvent;
import com.selvemex.smarthome.view.util.Size360Util;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so that one onClick handles every overlay button and each thumbnail,
 * dispatching on view id.
 */
public class SceneWindow implements View.OnClickListener
{
    
    private static final String TAG = SceneWindow.class.getSimpleName();
    
    /**
     * Message codes for handler: HANDLE_AUTO_CLOSE only hides the save toast and does not close
     * the window, HANDLE_LOAD_IMAGE shows loaded images and HANDLE_LOAD_FAILED shows the failure
     * hint.
     */
    private static final int HANDLE_AUTO_CLOSE = 1;
    private static final int HANDLE_LOAD_IMAGE = 2;
    private static final int HANDLE_LOAD_FAILED = 3;
    
    /**
     * Milliseconds the save toast stays visible before HANDLE_AUTO_CLOSE hides it.
     */
    private static final int TIME_AUTO_CLOSE = 3000;
    
    // When true, a new scene replaces the shown one instead of being queued in msgList
    private static boolean isOverOld = true;
    
    /**
     * Created lazily by getIntance.
     */
    private static SceneWindow instance;
    
    /**
     * Root overlay view, non-null from the open that builds the window until close, and added to
     * wm once in that span.
     */
    private View view;
    
    private WindowManager.LayoutParams mPara;
    
    /**
     * A null wm means no overlay is shown; open checks it to decide whether to build the window,
     * and close resets it.
     */
    private WindowManager wm;
    
    private View vScene, vBtn, vBtnPrev, vBtnNext, vImageLayout, vImagesLayout;
    
    private RelativeLayout vImagesList;
    
    private ImageView vImage;
    
    private TextView tvSceneTitle, tvSceneMsg, tvSceneDetail, tvBtnNum, tvImagesHint, tvImageTitle;
    
    /**
     * Scenes available for paging with prev and next. It is filled only when isOverOld is false,
     * so in replace mode it stays empty and the paging bar stays hidden.
     */
    private List<SceneEvent> msgList = new ArrayList<>();
    
    /**
     * Scene on screen; onClick, updateImages and loadImages dereference it, so it must be set
     * while the overlay is open.
     */
    private SceneEvent mSceneEvent;
    
    private Context mContext;
    
    /**
     * Index into msgList of the scene on screen; it is reset to 0 only when the window is built.
     */
    private int currentPage;
    
    /**
     * Gateway connection details stored by notifyConnectGW and read by the loader thread to build
     * each image URL.
     */
    private String host, accessToken, vpnusername, vpnpassword;
    
    /**
     * One slot per image of the current scene, filled by the loader thread. The array's identity
     * is the token handler uses to reject results from a load that was released or replaced; null
     * when no images are held.
     */
    private Bitmap[] mBitmap;
    
    private int port;
    
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object; the loader thread posts its results here so that views are touched only
     * on that thread.
     */
    private Handler handler = new Handler()
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == HANDLE_AUTO_CLOSE)
            {
                if (vImageLayout != null)
                {
                    // Hides the saved toast that the download button shows.
                    vImageLayout.findViewById(R.id.scene_image_toast).setVisibility(View.GONE);
                }
            }
            else if (msg.what == HANDLE_LOAD_IMAGE)
            {
                // A null vImagesLayout means close() ran while images were loading, and a different
                // array means the cache was released or replaced, so the late result is dropped.
                if (vImagesLayout != null && msg.obj == mBitmap)
                {
                    // Loading is done, so the hint is hidden; notifyConnectGW checks this hint and
                    // will not start another load while it is gone.
                    tvImagesHint.setVisibility(View.GONE);
                    updateImages();
                }
            }
            else if (msg.what == HANDLE_LOAD_FAILED)
            {
                if (vImagesLayout != null && msg.obj == mBitmap)
                {
                    // The hint stays visible with failure text, so a later successful
                    // notifyConnectGW can still retry the load.
                    tvImagesHint.setText(R.string.load_failed_from_gw);
                }
            }
        }
    };
    
    public SceneWindow()
    {
        
    }
    
    /**
     * Returns the shared instance, creating it on first use; an object made through the public
     * constructor holds separate window state.
     */
    public static SceneWindow getIntance()
    {
        if (instance == null)
        {
            instance = new SceneWindow();
        }
        return instance;
    }
    
    /**
     * On the first call after construction or close it creates and adds the window, wires
     * listeners and scales views; later calls reuse that window. With isOverOld true every call
     * replaces the shown scene; otherwise the first scene is shown and later ones are appended to
     * msgList without changing the page. Example with isOverOld false: three calls give msgList
     * size 3, page 0 and a bar reading 1/3 with only next visible.
     */
    public void open(Context context, SceneEvent scene)
    {
        Log.i(TAG, "open(): wm = " + wm + ", view = " + view + ", scene = " + scene);
        mContext = context;
        if (wm == null)
        {
            wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            LayoutParams para = new LayoutParams();
            para.height = LayoutParams.MATCH_PARENT;
            para.width = LayoutParams.MATCH_PARENT;
            para.format = PixelFormat.TRANSLUCENT;
            para.flags = LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_FULLSCREEN;
            // From Android O an overlay window must use TYPE_APPLICATION_OVERLAY, and earlier
            // releases use TYPE_SYSTEM_ALERT; both need the overlay permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                para.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else
            {
                para.type = LayoutParams.TYPE_SYSTEM_ALERT;
            }
            para.windowAnimations = android.R.style.Animation_Translucent;
            mPara = para;
            // Inflated with no parent, so the window gets its size from para when it is added
            // below.
            view = LayoutInflater.from(context).inflate(R.layout.window_scene, null);
            wm.addView(view, para);
            // The root must be focusable and hold focus to receive key events, which is how the
            // back key reaches onKeyDown.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(new OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
                    // Only key-down events are handled; every other action returns false and is
                    // not consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        return onKeyDown(keyCode, event);
                    }
                    return false;
                }
            });
            view.requestFocus();
            vScene = view.findViewById(R.id.scene);
            tvSceneTitle = (TextView)view.findViewById(R.id.scene_title);
            tvSceneMsg = (TextView)view.findViewById(R.id.scene_description);
            tvSceneDetail = (TextView)view.findViewById(R.id.scene_detail);
            vBtn = view.findViewById(R.id.scene_btn);
            vBtnPrev = view.findViewById(R.id.scene_btn_prev);
            tvBtnNum = (TextView)view.findViewById(R.id.scene_btn_num);
            vBtnNext = view.findViewById(R.id.scene_btn_next);
            vImagesLayout = view.findViewById(R.id.scene_images_layout);
            vImagesList = (RelativeLayout)view.findViewById(R.id.scene_images_list);
            tvImagesHint = (TextView)view.findViewById(R.id.scene_images_hint);
            vImageLayout = view.findViewById(R.id.scene_image_layout);
            tvImageTitle = (TextView)view.findViewById(R.id.scene_image_title_text);
            vImage = (ImageView)view.findViewById(R.id.scene_image);
            // Rescales the layout params of each listed view through Size360Util, including the
            // window's own root children.
            Size360Util.setViewLayoutParames(vScene);
            Size360Util.setViewLayoutParames(tvSceneTitle);
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_exit));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_icon));
            Size360Util.setViewLayoutParames(tvSceneMsg);
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_detail));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_prev));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_num));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_btn_next));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_layout));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_title_div));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_title_back));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_title_text));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_scroll));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_list));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_images_hint));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_layout));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_div));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_back));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_text));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_prev));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_title_next));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_download));
            Size360Util.setViewLayoutParames(view.findViewById(R.id.scene_image_toast));
            // Rounded backgrounds are built in code: a white card with radius 12 and a blue detail
            // button with radius 8, both radii passed through Size360Util.
            ViewUtil.setBackground(vScene, ViewUtil.getBackGround(Color.WHITE, Size360Util.getCornetRadius(12)));
            ViewUtil.setBackground(view.findViewById(R.id.scene_detail),
                    ViewUtil.getBackGround(0xFF258FFC, Size360Util.getCornetRadius(8)));
            // Every clickable control shares this object's onClick, which switches on view id.
            view.findViewById(R.id.scene_exit).setOnClickListener(this);
            view.findViewById(R.id.scene_detail).setOnClickListener(this);
            view.findViewById(R.id.scene_btn_prev).setOnClickListener(this);
            view.findViewById(R.id.scene_btn_next).setOnClickListener(this);
            view.findViewById(R.id.scene_images_title_back).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_back).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_prev).setOnClickListener(this);
            view.findViewById(R.id.scene_image_title_next).setOnClickListener(this);
            view.findViewById(R.id.scene_image_download).setOnClickListener(this);
            // A fresh window starts on the scene card, with the single-image viewer hidden.
            vImageLayout.setVisibility(View.GONE);
            vScene.setVisibility(View.VISIBLE);
            currentPage = 0;
            mSceneEvent = scene;
            Log.i(TAG, "updateData(): mSceneEvent = " + mSceneEvent);
            // In queue mode the first scene becomes page 0 of msgList; in replace mode the block
            // after this branch shows it instead.
            if (!isOverOld)
            {
                msgList.add(scene);
                updateData(mSceneEvent);
            }
        }
        else if (!isOverOld)
        {
            // Window already open in queue mode: the scene is appended and the bar refreshed, but
            // the shown scene does not change.
            msgList.add(scene);
            updateBottomBtn();
        }
        // Replace mode shows the new scene whether or not the window was just built, and leaves
        // msgList untouched.
        if (isOverOld)
        {
            mSceneEvent = scene;
            updateData(mSceneEvent);
        }
    }
    
    /**
     * Cancels any pending toast hide, removes the overlay and drops the queue, bitmaps and scene.
     * Nulling vImagesLayout and mBitmap makes handler ignore any load result still in flight, and
     * nulling wm makes the next open rebuild everything. With no window open it only clears
     * fields.
     */
    public void close()
    {
        Log.i(TAG, "close(): wm = " + wm + ", view = " + view);
        handler.removeMessages(HANDLE_AUTO_CLOSE);
        if (wm != null && view != null)
        {
            wm.removeView(view);
        }
        msgList.clear();
        releaseBitmapCache();
        mBitmap = null;
        mSceneEvent = null;
        vScene = null;
        tvSceneTitle = null;
        tvSceneMsg = null;
        vImagesLayout = null;
        vImageLayout = null;
        view = null;
        wm = null;
    }
    
    /**
     * Exit closes; detail opens the image grid; scene prev and next page through msgList; the two
     * title back buttons step out one layer; viewer prev and next cycle images; a thumbnail opens
     * the viewer; download saves the shown image.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.scene_exit)
        {
            close();
        }
        else if (v.getId() == R.id.scene_detail)
        {
            // With no images updateData labels this button close, so the click closes the overlay.
            if (mSceneEvent.images.size() <= 0)
            {
                close();
                return;
            }
            // Shows the grid with its loading hint; the hint staying visible is the condition
            // notifyConnectGW checks before starting loadImages.
            tvImagesHint.setVisibility(View.VISIBLE);
            vImagesLayout.setVisibility(View.VISIBLE);
            vScene.setVisibility(View.GONE);
            try
            {
                // The activity is started with cmd=connect_gw, and NEW_TASK is needed because
                // mContext need not be an activity.
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("cmd", "connect_gw");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (v.getId() == R.id.scene_btn_prev)
        {
            // The bounds keep the page inside msgList: page 1 of 3 goes to page 0, after which
            // updateBottomBtn hides prev.
            if (currentPage > 0 && currentPage < msgList.size())
            {
                currentPage--;
                mSceneEvent = msgList.get(currentPage);
                updateData(mSceneEvent);
            }
        }
        else if (v.getId() == R.id.scene_btn_next)
        {
            // Advances only below the last page: page 1 of 3 goes to page 2, after which next is
            // hidden.
            if (currentPage >= 0 && currentPage < msgList.size() - 1)
            {
                currentPage++;
                mSceneEvent = msgList.get(currentPage);
                updateData(mSceneEvent);
            }
        }
        else if (v.getId() == R.id.scene_images_title_back)
        {
            // Leaving the grid discards the thumbnails and recycles the bitmaps, so opening
            // details again needs a new load.
            vImagesLayout.setVisibility(View.GONE);
            vImagesList.removeAllViews();
            vScene.setVisibility(View.VISIBLE);
            releaseBitmapCache();
            this.mBitmap = null;
        }
        else if (v.getId() == R.id.scene_image_title_back)
        {
            vImageLayout.setVisibility(View.GONE);
            vImagesLayout.setVisibility(View.VISIBLE);
        }
        else if (v.getId() == R.id.scene_image_title_prev)
        {
            // Steps back through the images and wraps from the first to the last: with 3 images
            // index 0 becomes 2 and the title reads 3/3. The current index is kept in vImage's
            // tag, which a thumbnail click sets.
            if (mBitmap != null && mBitmap.length > 1)
            {
                int index = (int)vImage.getTag();
                index--;
                if (index < 0)
                {
                    index = mBitmap.length - 1;
                }
                tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);
            }
        }
        else if (v.getId() == R.id.scene_image_title_next)
        {
            if (mBitmap != null && mBitmap.length > 1)
            {
                int index = (int)vImage.getTag();
                Log.i(TAG, "onClick(): index = " + index);
                // Wraps from the last image to the first: with 3 images index 2 becomes 0 and the
                // title reads 1/3.
                index++;
                if (index >= mBitmap.length)
                {
                    index = 0;
                }
                Log.i(TAG, "onClick(): index = " + index);
                tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);
            }
        }
        else if (v.getId() == R.id.scene_image_item_thumb)
        {
            if (vImageLayout != null)
            {
                // The thumbnail's grid position, stored under tag_update by updateImages, equals
                // its slot in mBitmap.
                int index = (int)v.getTag(R.id.tag_update);
                Log.i(TAG, "onClick(): index = " + index);
                if (mBitmap != null && mBitmap.length > 0)
                {
                    tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
                }
                else
                {
                    tvImageTitle.setText("0/0");
                }
                // Stored on vImage so that prev, next and download know which bitmap is shown.
                vImage.setTag(index);
                vImage.setImageBitmap(mBitmap[index]);
                vImagesLayout.setVisibility(View.GONE);
                vImageLayout.setVisibility(View.VISIBLE);
            }
            
        }
        else if (v.getId() == R.id.scene_image_download)
        {
            if (vImageLayout != null)
            {
                int index = (int)vImage.getTag();
                Log.i(TAG, "onClick(): index = " + index);
                // The file is named after the current time; while that name exists in the public
                // Downloads directory a counter is added, so TIME.jpg is followed by TIME_1.jpg,
                // then TIME_2.jpg.
                String time = TimeUtil.date2fmt(System.currentTimeMillis(), "yyyyMMddHHmmss");
                String filename = time + ".jpg";
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                for (int n = 1; new File(dir, filename).exists(); n++)
                {
                    filename = time + "_" + n + ".jpg";
                }
                // Where the file is written is decided by ImageUtil.saveBitmap; the name check
                // above looks only in Downloads.
                ImageUtil.saveBitmap(mContext, mBitmap[index], filename);
                // Shows the saved toast and restarts its timer, so after repeated saves it hides 3
                // seconds after the last one.
                vImageLayout.findViewById(R.id.scene_image_toast).setVisibility(View.VISIBLE);
                handler.removeMessages(HANDLE_AUTO_CLOSE);
                handler.sendEmptyMessageDelayed(HANDLE_AUTO_CLOSE, TIME_AUTO_CLOSE);
            }
        }
    }
    
    /**
     * Back steps out one layer at a time: viewer to grid, grid to scene card (releasing the
     * bitmaps as the grid back button does), then scene card to closing the overlay. Returns true
     * when it consumed the key by switching layers; the closing case and other keys return false.
     */
    private boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (vImageLayout != null && vImageLayout.getVisibility() == View.VISIBLE)
            {
                vImageLayout.setVisibility(View.GONE);
                vImagesLayout.setVisibility(View.VISIBLE);
                return true;
            }
            if (vImagesLayout != null && vImagesLayout.getVisibility() == View.VISIBLE)
            {
                vImagesLayout.setVisibility(View.GONE);
                vImagesList.removeAllViews();
                vScene.setVisibility(View.VISIBLE);
                releaseBitmapCache();
                mBitmap = null;
                return true;
            }
            if (vScene != null && vScene.getVisibility() == View.VISIBLE)
            {
                close();
            }
        }
        return false;
    }
    
    /**
     * Shows the scene text and labels the detail button view detail or close depending on whether
     * the scene has images, which matches what onClick does with that button.
     */
    private void updateData(SceneEvent scene)
    {
        Log.i(TAG, "updateData(): scene = " + scene);
        tvSceneMsg.setText(scene.descption);
        tvSceneDetail.setText(scene.images.size() > 0 ? R.string.view_detail : R.string.close);
        updateBottomBtn();
    }
    
    /**
     * The paging bar appears only with more than one queued scene. Example: with 4 scenes on index
     * 3, next is hidden, prev is shown and the text reads 4/4.
     */
    public void updateBottomBtn()
    {
        vBtn.setVisibility(msgList.size() > 1 ? View.VISIBLE : View.GONE);
        if (msgList.size() > 1)
        {
            vBtnPrev.setVisibility(currentPage == 0 ? View.GONE : View.VISIBLE);
            vBtnNext.setVisibility(currentPage == msgList.size() - 1 ? View.GONE : View.VISIBLE);
            tvBtnNum.setText(String.format("%d/%d", currentPage + 1, msgList.size()));
        }
    }
    
    /**
     * The connection details are stored every time, but a load starts only while the grid is open
     * and its hint still shows, that is, before any images have been displayed. After a successful
     * load, later notifications change nothing on screen.
     */
    public void notifyConnectGW(boolean isConnected, String host, int port, String accessToken, String vpnusername,
            String vpnpassword)
    {
        Log.i(TAG, "notifyConnectGW(): isConnected = " + isConnected + ", host = " + host + ", port = " + port
                + ", vpnusername = " + vpnusername);
        this.host = host;
        this.port = port;
        this.accessToken = accessToken;
        this.vpnusername = vpnusername;
        this.vpnpassword = vpnpassword;
        if (vImagesLayout != null && vImagesLayout.getVisibility() == View.VISIBLE
                && tvImagesHint.getVisibility() == View.VISIBLE)
        {
            if (isConnected)
                loadImages();
            else
                tvImagesHint.setText(R.string.load_failed_from_gw);
        }
    }
    
    /**
     * Rebuilds the thumbnail grid; mBitmap must have at least as many slots as the scene has
     * images, which loadImages ensures by sizing it from that list.
     */
    private void updateImages()
    {
        vImagesList.removeAllViews();
        for (int i = 0; i < mSceneEvent.images.size(); i++)
        {
            View v = LayoutInflater.from(mContext).inflate(R.layout.window_scene_image_item, null);
            vImagesList.addView(v);
            Size360Util.setViewLayoutParames(v.findViewById(R.id.scene_image_item_thumb));
            Size360Util.setViewLayoutParames(v.findViewById(R.id.scene_image_item_time));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            // Three per row: the row is i / 3 and the column i % 3, spaced 106 high and 116 wide
            // before scaling; for example i = 4 lands in row 1, column 1, at top 106 and left 116.
            lp.topMargin = Size360Util.scaleHeightSize(i / 3 * 106);
            lp.leftMargin = Size360Util.scaleWidthSize(i % 3 * 116);
            v.setLayoutParams(lp);
            v.findViewById(R.id.scene_image_item_thumb).setOnClickListener(this);
            v.findViewById(R.id.scene_image_item_thumb).setTag(R.id.tag_update, i);
            ((ImageView)v.findViewById(R.id.scene_image_item_thumb)).setImageBitmap(mBitmap[i]);
            String time = TimeUtil.date2fmt(mSceneEvent.images.get(i).time, "MM-dd HH:mm:ss");
            ((TextView)v.findViewById(R.id.scene_image_item_time)).setText(time);
        }
    }
    
    /**
     * Recycles every bitmap in mBitmap that is still alive and then clears the field, even if
     * recycling throws. Clearing it also makes handler drop the result of a load still running,
     * because handler compares messages against this field.
     */
    private void releaseBitmapCache()
    {
        try
        {
            if (mBitmap != null)
            {
                for (int i = 0; i < mBitmap.length; i++)
                {
                    if (mBitmap[i] != null && !mBitmap[i].isRecycled())
                    {
                        mBitmap[i].recycle();
                    }
                    System.gc();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        mBitmap = null;
    }
    
    /**
     * Recycles the old bitmaps, installs a new array as mBitmap and starts a thread to fill it.
     * With no images it posts a result at once, carrying the current mBitmap.
     */
    private void loadImages()
    {
        Log.i(TAG, "loadImages(): mSceneEvent.images.size() = " + mSceneEvent.images.size());
        if (mSceneEvent.images.size() > 0)
        {
            releaseBitmapCache();
            // The scene and the array are captured so the thread keeps writing to its own array
            // even if mSceneEvent or mBitmap change meanwhile.
            final SceneEvent scene = mSceneEvent;
            final Bitmap[] bitmaps = new Bitmap[scene.images.size()];
            mBitmap = bitmaps;
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        for (int i = 0; i < scene.images.size(); i++)
                        {
                            String url = CommUtil.fmtGWUrl(scene.images.get(i).url, host, port, vpnusername,
                                    vpnpassword);
                            // Each image is fetched with a blocking GET on this worker thread; its
                            // slot holds whatever ImageUtil returns for the bytes.
                            byte[] b = HttpClient.request2(url, "get", null, null);
                            Bitmap bmp = ImageUtil.getPicFromBytes(b, null);
                            Log.i(TAG, "loadImage.run(): bmp = " + bmp + ", url = " + url + ", b.length = "
                                    + (b == null ? 0 : b.length));
                            bitmaps[i] = bmp;
                        }
                        // Sent only after every image has been tried. If any request throws,
                        // a failure message is sent instead.
                        handler.obtainMessage(HANDLE_LOAD_IMAGE, bitmaps).sendToTarget();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "loadImage.run(): e = ", e);
                        // The partly filled array is sent, so handler can still tell whether this
                        // load is the current one.
                        handler.obtainMessage(HANDLE_LOAD_FAILED, bitmaps).sendToTarget();
                    }
                }
            }.start();
        }
        else
        {
            // Uses the same message as a finished load, so handler treats the empty case through
            // updateImages, which then adds no thumbnails.
            handler.obtainMessage(HANDLE_LOAD_IMAGE, mBitmap).sendToTarget();
        }
    }
    
}

/*
 * Shows a full-screen overlay window that presents one event's screenshots as a strip of numbered
 * thumbnails and a full-size viewer with previous and next paging. open() builds the overlay and
 * looks up its views the first time it runs. Each later call stores the incoming screenshot in the
 * slot given by its currentNum, and starts a fresh set of arrays when the messageId changes. The
 * single shared instance holds the current event, its bitmap array and the view references, which
 * the click, key and handler callbacks all read. close() either switches to the next event waiting
 * in msgList, or removes the window, deletes the event's files and recycles its bitmaps.
 */
package com.selvemex.smarthome.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.util.FileCache;
import com.selvemex.smarthome.view.bean.NurseEvent;
import com.selvemex.smarthome.view.util.Size360Util;
import com.torvivex.smarthomemobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance, obtained through getIntance(), owns the overlay, so at most one event is shown at
 * a time.
 */
public class NurseWindow implements View.OnClickListener {
	
	private static final String TAG = NurseWindow.class.getSimpleName();
	
	//消息框自动关闭计时时间
	private static final int TIME_AUTO_CLOSE = 3000;
	
	/**
	 * The what code handled by the handler field, which calls close() on receipt.
	 */
	private static final int HANDLE_AUTO_CLOSE = 1;
	
	private static final boolean isOverMsg = true;
	
	private static NurseWindow instance;
	
	private NurseEvent mNurseEvent;
	/**
	 * Index i holds the bitmap for screenshot i+1, parallel to mNurseEvent.screenShotFiles. Slots
	 * stay null until that screenshot arrives.
	 */
	private Bitmap[] mBitmap;
	
	private WindowManager wm;
	private View view;
	
	private Context mContext;
	private LinearLayout vThumb;
	private TextView tvNum;
	private View vImageLayout;
	private View vNurse;
	private TextView tvImageTitle;
	private ImageView vImage;
	
	/**
	 * Events waiting to be shown. close() shows the head of this list instead of removing the
	 * window while it is non-empty.
	 */
	private List<NurseEvent> msgList = new ArrayList<NurseEvent>();

	/**
	 * Creates the instance on the first call and returns the same object after that.
	 */
	public static NurseWindow getIntance() {
		if (instance == null) {
			instance = new NurseWindow();
		}
		return instance;
	}
	
	public void open(Context context, NurseEvent nurse) {
		Log.i(TAG, "open(): wm = " + wm + ", view = " + view + ", nurse = " + nurse);
		mContext = context;
		// A null wm means no window is on screen. close() resets it to null, so the next open()
		// builds the overlay again.
		if (wm == null) {
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			
			WindowManager.LayoutParams para = new WindowManager.LayoutParams();
			para.height = WindowManager.LayoutParams.MATCH_PARENT;
			para.width = WindowManager.LayoutParams.MATCH_PARENT;
			para.format = PixelFormat.TRANSLUCENT;
			//全屏显示，窗口布局占满整个屏幕
			para.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			// From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
			// the system alert type.
			if (Build.VERSION.SDK_INT >= 26) {
				para.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				para.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}
			
			para.windowAnimations = android.R.style.Animation_Translucent;
			
			// The inflate call gets a null parent because the window manager, not a view group,
			// becomes the parent through addView.
			view = LayoutInflater.from(context).inflate(R.layout.window_nurse, null);
			wm.addView(view, para);
			
			// The root view must hold focus, or the key listener never receives the back key.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
					// Only key-down events reach onKeyDown, so one press of back acts once rather
					// than on both down and up.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return onKeyDown(keyCode, event);
					} else {
						return false;
					}
				}
			});
			view.requestFocus();
			
			vNurse = view.findViewById(R.id.nurse);
			vThumb = (LinearLayout)view.findViewById(R.id.nurse_thumbs);
			tvNum = (TextView)view.findViewById(R.id.nurse_num);
			vImageLayout = view.findViewById(R.id.nurse_image_layout);
			tvImageTitle = (TextView)view.findViewById(R.id.nurse_image_title_text);
			vImage = (ImageView)view.findViewById(R.id.nurse_image);
			
			Size360Util.setViewLayoutParames(vNurse);
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_title));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_exit));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_thumbs_scroll));
			Size360Util.setViewLayoutParames(vThumb);
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_num));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_layout));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_title_div));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_title_back));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_title_text));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_title_prev));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image_title_next));
			Size360Util.setViewLayoutParames(view.findViewById(R.id.nurse_image));
			
			ViewUtil.setBackground(vNurse, ViewUtil.getBackGround(Color.WHITE, 15));
			ViewUtil.setBackground(vThumb, ViewUtil.getBackGround(0xFFF5F5F5, 15));
			ViewUtil.setBackground(tvNum, ViewUtil.getBackGround(Color.BLACK, 8));
			
			// All four buttons share onClick, which tells them apart by view id.
			view.findViewById(R.id.nurse_exit).setOnClickListener(this);
			view.findViewById(R.id.nurse_image_title_back).setOnClickListener(this);
			view.findViewById(R.id.nurse_image_title_prev).setOnClickListener(this);
			view.findViewById(R.id.nurse_image_title_next).setOnClickListener(this);
		}
		
		Log.i(TAG, "updateData(): currentNum = " + nurse.currentNum + ", totalNum = " + nurse.totalNum + ", mNurseEvent = " + mNurseEvent);
		try {
			// For the first event, the arrays are sized to totalNum and the screenshot goes in
			// slot currentNum-1. For example, with totalNum 3 and currentNum 2, slot 1 is filled
			// and slots 0 and 2 stay null.
			if (mNurseEvent == null) {
				mNurseEvent = nurse;
				mNurseEvent.screenShotFiles = new String[mNurseEvent.totalNum];
				mBitmap = new Bitmap[mNurseEvent.totalNum];
				//mNurseEvent.currentNum范围是：1~totalNum
				mNurseEvent.screenShotFiles[mNurseEvent.currentNum - 1] = mNurseEvent.screenShot;
				mBitmap[mNurseEvent.currentNum - 1] = FileCache.getBitmap(mNurseEvent.screenShot);
			} else {
				// A different messageId means a new event. The previous event's files and bitmaps
				// are released, and the window returns to the thumbnail page before the new arrays
				// are built.
				if (!mNurseEvent.messageId.equals(nurse.messageId)) {
					//更新之前清除待更新的事件所有的文件和已经加载的图片
					clearBitmapFileCache();
					vImage.setImageBitmap(null);
					vImageLayout.setVisibility(View.GONE);
					vNurse.setVisibility(View.VISIBLE);
					mNurseEvent = nurse;
					mNurseEvent.screenShotFiles = new String[mNurseEvent.totalNum];
					mBitmap = new Bitmap[mNurseEvent.totalNum];
					//mNurseEvent.currentNum范围是：1~totalNum
					mNurseEvent.screenShotFiles[mNurseEvent.currentNum - 1] = mNurseEvent.screenShot;
					mBitmap[mNurseEvent.currentNum - 1] = FileCache.getBitmap(mNurseEvent.screenShot);
				} else {
					//nurse.currentNum范围是：1~totalNum
					mNurseEvent.screenShotFiles[nurse.currentNum - 1] = nurse.screenShot;
					mBitmap[nurse.currentNum - 1] = FileCache.getBitmap(nurse.screenShot);
				}
			}
			// The whole thumbnail strip is rebuilt after every part, so newly filled slots appear.
			updateData(mNurseEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Either advances to the next waiting event or tears the window down completely.
	 */
	public void close() {
		Log.i(TAG, "close(): wm = " + wm + ", view = " + view);
		if (msgList.size() > 0) {
			clearBitmapFileCache();
			mNurseEvent = msgList.remove(0);
			mBitmap = null;
			// A waiting event's bitmaps are reloaded from the file paths recorded while it was
			// being received.
			if (mNurseEvent.screenShotFiles != null && mNurseEvent.screenShotFiles.length > 0) {
				mBitmap = new Bitmap[mNurseEvent.screenShotFiles.length];
				for (int i = 0; i < mNurseEvent.screenShotFiles.length; i ++) {
					mBitmap[i] = FileCache.getBitmap(mNurseEvent.screenShotFiles[i]);
				}
			}
			
			updateData(mNurseEvent);
			vImageLayout.setVisibility(View.GONE);
			vNurse.setVisibility(View.VISIBLE);
		} else {
			// Drops any pending auto-close message so the handler does not call close() again
			// after teardown.
			handler.removeMessages(HANDLE_AUTO_CLOSE);
			if (wm != null && view != null) {
				wm.removeView(view);
			}
			
			//最后一次显示的消息，要删除
			clearBitmapFileCache();
			mBitmap = null;
			mNurseEvent = null;
			
			// Clearing these references makes the next open() create a new window and look up new
			// views.
			vNurse = null;
			wm = null;
			view = null;
		}
	}
	
	/**
	 * The handler is created with the default constructor, so it runs on the looper of the thread
	 * that created the instance.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_AUTO_CLOSE) {
				close();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nurse_exit) {
			close();
		} else if (v.getId() == R.id.nurse_image_title_back) {
			if (vImageLayout != null) {
				vImageLayout.setVisibility(View.GONE);
			}
			if (vNurse != null) {
				vNurse.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.nurse_image_title_prev) {
			if (vImage != null && mBitmap != null && mBitmap.length > 1) {
				// The tag holds the index of the bitmap on display, set by a thumbnail click.
				// Going back from 0 wraps to the end, so with 3 bitmaps, 0 becomes 2.
				int index = (Integer)vImage.getTag();
				index --;
				if (index < 0) {
					index = mBitmap.length - 1;
				}
				
				tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
				vImage.setTag(index);
				vImage.setImageBitmap(mBitmap[index]);
			}
		} else if (v.getId() == R.id.nurse_image_title_next) {
			if (vImage != null && mBitmap != null && mBitmap.length > 1) {
				int index = (Integer)vImage.getTag();
				index ++;
				// Going forward past the end wraps to the first image, so with 3 bitmaps, 2
				// becomes 0.
				if (index >= mBitmap.length) {
					index = 0;
				}
				
				tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
				vImage.setTag(index);
				vImage.setImageBitmap(mBitmap[index]);
			}
		} else if (v.getId() == R.id.nurse_item_thumb) {
			if (vImageLayout != null && mBitmap != null && mBitmap.length > 0) {
				// This tag holds the slot index that updateData gave the thumbnail.
				int index = (Integer)v.getTag(R.id.tag_update);
				Log.i(TAG, "onClick(): index = " + index);
				
				tvImageTitle.setText(String.format("%d/%d", index + 1, mBitmap.length));
				vImage.setTag(index);
				vImage.setImageBitmap(mBitmap[index]);
				vNurse.setVisibility(View.GONE);
				vImageLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The first back press leaves the full-size view, and the next one closes the window.
	 * Returning true consumes every key-down event while the overlay has focus.
	 */
	private boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (vImageLayout != null && vImageLayout.getVisibility() == View.VISIBLE) {
				vImageLayout.setVisibility(View.GONE);
				vNurse.setVisibility(View.VISIBLE);
			} else {
				close();
			}
		}
		return true;
	}
	
	/**
	 * Adds one thumbnail per slot, labelled "i+1/length". Empty slots show no image. The counter
	 * shows totalNum.
	 */
	private void updateData(NurseEvent nurse) {
		vThumb.removeAllViews();
		for (int i = 0; i < mBitmap.length; i ++) {
			View vItem = LayoutInflater.from(mContext).inflate(R.layout.window_nurse_item, null);
			vThumb.addView(vItem);
			Size360Util.setViewLayoutParames(vItem.findViewById(R.id.nurse_item_thumb));
			Size360Util.setViewLayoutParames(vItem.findViewById(R.id.nurse_item_no));
			Size360Util.setViewLayoutParames(vItem.findViewById(R.id.nurse_item_space));
			
			ImageView iv = (ImageView)vItem.findViewById(R.id.nurse_item_thumb);
			TextView tv = (TextView)vItem.findViewById(R.id.nurse_item_no);
			ViewUtil.setBackground(iv, ViewUtil.getBackGround(Color.BLACK, 15));
			ViewUtil.setBackground(tv, ViewUtil.getBackGround(0xEF000000, 8));
			
			iv.setImageBitmap(mBitmap[i]);
			tv.setText(String.format("%d/%d", i + 1, mBitmap.length));
			iv.setTag(R.id.tag_update, i);
			iv.setOnClickListener(this);
		}
		tvNum.setText("" + mNurseEvent.totalNum);
	}
	
	/**
	 * Deletes the current event's screenshot files, then recycles its loaded bitmaps. Callers run
	 * it before replacing mNurseEvent so the old event's files are the ones removed. It always
	 * ends with mBitmap set to null.
	 */
	private void clearBitmapFileCache() {
		try {
			if (mNurseEvent != null && mNurseEvent.screenShotFiles != null) {
				FileCache.deleleFiles(mNurseEvent.screenShotFiles);
			}
			
			if (mBitmap != null) {
				for (int i = 0; i < mBitmap.length; i ++) {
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

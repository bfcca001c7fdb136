/*
 * Shows caught exceptions in a full-screen overlay window and also passes each one to
 * OutputErrorsUtil for the log file. The singleton builds the overlay on the first open() after a
 * close and reuses it afterwards. Each new trace is appended under the earlier ones. Any key-down
 * on the overlay calls close(), which removes the view and clears wm, view and txtError, so the
 * next open() builds the overlay again.
 */
package com.selvemex.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.smarthomemobile.util.OutputErrorsUtil;
import com.torvivex.smarthomemobile.R;

public class ErrWindow {
	private static final String TAG = ErrWindow.class.getSimpleName();
	private static ErrWindow instance;
	private WindowManager wm;
	private View view;
	private TextView txtError;

	public static ErrWindow getInstance(){
		if(null==instance){
			instance=new ErrWindow();
		}
		return instance;
	}
	
	public void open(Context cxt, Exception e){
		
		// The error is logged before the context check, so a null context still records it but
		// shows nothing.
		OutputErrorsUtil.error(e, "");
		if(cxt == null) {
			return;
		}
		
		Log.i(TAG, "open(): wm = " + wm + ", view = " + view);
		// wm acts as the built-or-not flag; it is set here and cleared only in close().
		if(wm == null){
			this.wm = (WindowManager)cxt.getSystemService(Context.WINDOW_SERVICE);
			
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
			
			wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			
	        wmParams.format = PixelFormat.TRANSLUCENT; // 图片格式
	        wmParams.flags = 1280;
			// Overlay windows of this type need the draw-over-other-apps permission; without it
			// addView throws.
			wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

	        this.view = LayoutInflater.from(cxt).inflate(R.layout.err_window, null);

	        this.wm.addView(view, wmParams);
	        // The view must be focusable to receive key events, because the key listener is the
	        // only way to dismiss the overlay.
	        this.view.setFocusable(true);
	        this.view.setFocusableInTouchMode(true);
	        this.view.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.i(TAG, "onKey(): keyCode = " + keyCode + ", action = " + event.getAction());
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						return onKeyDown(keyCode, event);
					}else {
						return false;
					}
				}
	        	
	        });
	        this.view.requestFocus();
			txtError = (TextView)this.view.findViewById(R.id.err_text);
			txtError.setTextSize(BaseUtil.getFontSize(32));
			txtError.setPadding(0, BaseUtil.getHeight(20), 0, 0);
		}
		StringBuffer sb = new StringBuffer();
		// 添加异常信息
		String exINFO = e.getClass().getName();
		String localizedMessage = e.getLocalizedMessage();
		if (localizedMessage != null) {
			exINFO += ": " + localizedMessage;
		}
		sb.append(exINFO);
		// 添加堆栈信息
		StackTraceElement[] els = e.getStackTrace();
		for (StackTraceElement el : els) {
			sb.append("\n" + "\tat " + el);
		}
		// Existing text is kept, so traces accumulate: a second error appends a newline, its class
		// and message, its at-lines and a final newline.
		String str = txtError.getText().toString();
		str += "\n" + sb.toString() + "\n";
		txtError.setText(str);
	}
	
	/**
	 * Can be called when nothing is shown; removeView runs only when both wm and view are set.
	 */
	public void close(){
		Log.i(TAG, "close(): wm = " + this.wm + ", view = " + this.view);
		if(this.wm != null && this.view != null){
			this.wm.removeView(this.view);
		}
		this.txtError = null;
		this.view = null;
		this.wm = null;
	}
	
	private boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown(): keyCode = " + keyCode + ", isLongPress = " + event.isLongPress());
		close();
		return true;
	}
}

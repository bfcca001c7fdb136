/*
 * Scales sizes, margins, padding and text from a 360×640 design grid (640×360 in landscape) to the
 * current screen, and adds helpers for time strings, system UI, IP lookup and services.
 * setActivity stores the Activity and its display metrics in static fields. The scaling and
 * density methods, getStatusBarHeight and setWindowStatusBar all read those fields, so setActivity
 * must be called first. Horizontal values scale by app-area width over the design width, and
 * vertical ones by app-area height over the design height. The time helpers parse "yyyy-MM-dd
 * HH:mm:ss" strings and fall back to 0 or "00:00", and getIPAddress reports addresses through an
 * IPCall callback from a background thread.
 */
package com.selvemex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base360Util.java
 * Andriod Utility for 360*640 UI style
 */
public class Base360Util {
    /**
     * Set by setActivity and read by getFontSize, getStatusBarHeight, setViewLayoutParames and
     * setWindowStatusBar; it stays null until setActivity runs.
     */
    private static Activity activity;
    private static WindowManager windowManager;
    /**
     * Filled by Display.getMetrics, which gives the app area without system decorations such as
     * the navigation bar. It keeps the values from that call until setActivity runs again.
     */
    private static DisplayMetrics metric;//设备上的虚拟尺寸
    /**
     * Filled by getRealMetrics with the full display size; only getScreenWidth(true) and
     * getScreenHeight(true) read it.
     */
    private static DisplayMetrics realmetric;//设备上的真实尺寸

 	/**
 	 * Receives an IPv4 address as dotted text, or an empty string when no network is connected.
 	 */
 	public interface IPCall{
		public void call(String remoteIp);
	}

    private static final double UI_DESIGN_PORT_WIDTH = 360.0;//UI设计基准尺寸
    private static final double UI_DESIGN_PORT_HEIGHT = 640.0;//UI设计基准尺寸
 	/**
 	 * Read by scale, getFontSize, getWidth and setViewLayoutParames. It starts at the portrait
 	 * value, and setActivity sets it to 360 or 640.
 	 */
 	private static double UI_DESIGN_WIDTH = UI_DESIGN_PORT_WIDTH;//UI设计基准尺寸
    /**
     * Read by getHeight and setViewLayoutParames, and set by setActivity to 640 in portrait or 360
     * in landscape.
     */
    private static double UI_DESIGN_HEIGHT = UI_DESIGN_PORT_HEIGHT;//UI设计基准尺寸
    
    //设置Activity，并按横竖屏设置设计基准尺寸的宽和高
    public static void setActivity(Activity act, boolean isLand){
    	// Landscape swaps the axes, so a design 640 wide by 360 high is mapped onto the screen.
    	if(isLand){
    		UI_DESIGN_WIDTH = UI_DESIGN_PORT_HEIGHT;
    		UI_DESIGN_HEIGHT = UI_DESIGN_PORT_WIDTH;
    	}else{
    		UI_DESIGN_WIDTH = UI_DESIGN_PORT_WIDTH;
    		UI_DESIGN_HEIGHT = UI_DESIGN_PORT_HEIGHT;
    	}
        activity = act;
        windowManager = activity.getWindowManager();
        metric = new DisplayMetrics();
        realmetric = new DisplayMetrics();
        // Both metrics are read from the default display once, here; later size changes are not
        // seen until this method runs again.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realmetric);
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
    }
    
    //获取状态栏高度
    public static int getStatusBarHeight(){
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // frame.top is the top inset of the window's visible area, in pixels, at the moment of the
        // call.
        return frame.top;
    }

    /**
     * 获取设备上的虚拟/真实像素宽度
     * @param realsize true 真实像素 false 虚拟像素
     * @return
     */
    public static int getScreenWidth(boolean realsize) {
        if(realsize){
            return realmetric.widthPixels;
        }
        return metric.widthPixels;
    }

    /**
     * 获取设备上的虚拟/真实像素高度
     * @param realsize true 真实像素 false 虚拟像素
     * @return
     */
    public static int getScreenHeight(boolean realsize) {
        if(realsize){
            return realmetric.heightPixels;
        }
        return metric.heightPixels;
    }

    /**
     * 获取像素密度
     * @return 像素密度
     */
    public static float getDensity() {
        return metric.density;
    }

    /**
     * 获取像素密度(dpi)
     * @return 像素密度
     */
    public static int getDensityDpi() {
        return metric.densityDpi;
    }

    /**
     * 获取X轴水平物理密度
     * @return 水平物理密度
     */
    public static float getXDpi() {
        return metric.xdpi;
    }

    /**
     * 获取Y轴垂直物理密度
     * @return 垂直物理密度
     */
    public static float getYDpi() {
        return metric.ydpi;
    }

    /**
     * 获取实际尺寸/UI设计尺寸的比例
     * @return 宽度比例
     */
    public static double scale() {
        // Example: a 1080-pixel app width gives 1080 / 360 = 3.0 in portrait, or 1080 / 640 =
        // 1.6875 after a landscape setActivity.
        return (getScreenWidth(false) * 1.0) / UI_DESIGN_WIDTH;
    }

    /**
     * 根据Dp计算以px为单位的字体尺寸
     * @param dpVal
     * @return 以px为单位的字体尺寸(int)
     */
    public static int getFontSize(final int dpVal) {
        // Density comes from the Activity's resources. The dp value is divided by it and rounded
        // half-up, then scaled by the width ratio, and divided by density again below 2.0. At
        // density 3.0 and width 1080, 14 becomes (int)(4.67 + 0.5) = 5, then 5 × 1080 / 360 = 15.
        // At density 1.5 and width 720, 14 becomes 9, then 18, then 12.
        float scale = activity.getResources().getDisplayMetrics().density;
        int Size = (int) (dpVal / scale + 0.5f);
        // Size times the width is an int product before the double division, and intValue below
        // truncates toward zero.
        Double tSize=Size*getScreenWidth(false)/UI_DESIGN_WIDTH;
        if (scale < 2){
            tSize/=scale;
        }
        return tSize.intValue();
    }

	/**
     * 根据设计尺寸计算实际宽度尺寸
     * @param oidwidth 
     * @return width
     */
    public static int getWidth(int oidwidth){
        // Example: 100 design units at a 1080-pixel width give 100 × 1080 / 360 = 300; any
        // fraction is dropped by intValue.
        Double width=oidwidth*getScreenWidth(false)/UI_DESIGN_WIDTH;
        return width.intValue();
    }
    
	/**
     * 根据设计尺寸计算实际高度尺寸
     * @param oidheight
     * @return height
     */
    public static int getHeight(int oidheight){
        // Uses the app-area height from metric: 100 design units at 1920 pixels give 100 × 1920 /
        // 640 = 300.
        Double height=oidheight*getScreenHeight(false)/UI_DESIGN_HEIGHT;
        return height.intValue();
    }
    
    /**
     * Converts dp to pixels with the stored density and truncates: 8 at density 2.75 gives 22.
     */
    public static int getCornetRadius(int cornetRadius){
        return (int) (cornetRadius*metric.density);
    }

    
    /**
     * 计算开始和结束时间的间隔，解析失败返回0
     * @param startTime
     * @param currentTime
     * @return milliseconds
     */
    public static int getInterval(String startTime,String currentTime){
        // Any parse failure, including a null string, returns 0, so 0 can also mean equal times. A
        // start later than the end gives a negative value.
        try{
            //定义格式，不显示毫秒
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //解析开始和结束时间
            Date startDate = simpleDateFormat.parse(startTime);
            Date endDate = simpleDateFormat.parse(currentTime);
            Long interval = endDate.getTime() - startDate.getTime();
            // intValue keeps only the low 32 bits, so the result equals the real gap only up to
            // Integer.MAX_VALUE ms, about 24.8 days. Times one minute apart give 60000.
            return interval.intValue();
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * 计算开始时间到系统当前时间的间隔
     * @param startTime
     * @return milliseconds
     */
    public static int getIntervalByCurrent(String startTime){
        try{
            //定义格式，不显示毫秒
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //解析开始时间
            Date startDate = simpleDateFormat.parse(startTime);
            // Measures against device wall-clock time; the formatter reads the string in the
            // default time zone.
            Long interval = System.currentTimeMillis() - startDate.getTime();
            return interval.intValue();
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * 获取时间字符串中的时分 如果格式不对 返回00:00
     * @param time
     * @return
     */
    public static String getHourAndMinute(String time) {
        try {
            //x判断传过来的时间是否合法
            String regEx = "[0-9]{4}\\-([0][1-9]|[1][0-2])\\-([0-2][0-9]|[3][0-1])\\s([0-1][0-9]|[2][0-3])\\:([0-5][0-9])\\:([0-5][0-9])";
            Pattern p = Pattern.compile(regEx);
            // A null time makes matcher throw NullPointerException, which the catch turns into
            // "00:00".
            Matcher m = p.matcher(time);
            boolean rs = m.matches();
            if (!rs) {
                return "00:00";
            }

            //定义格式，不显示毫秒
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //解析传入的时间
            Date startDate = simpleDateFormat.parse(time);

            // Calendar uses the same default time zone the formatter parsed with, so the hour and
            // minute come back as written.
            Calendar c = Calendar.getInstance();
            //要处理的时间赋值给Calendar
            c.setTime(startDate);

            //提取时分
            int H = c.get(Calendar.HOUR_OF_DAY);
            int M = c.get(Calendar.MINUTE);
            String t = "";

            // Pads each part to two digits: hour 9 and minute 5 give "09:05".
            if (H < 10)
                t += "0" + H;
            else t += H;
            t += ":";
            if (M < 10)
                t += "0" + M;
            else t += M;
            return t;
        } catch (Exception e) {
            return "00:00";
        }

    }

    /**
     * 隐藏系统状态栏 实际和开启全屏幕是一样的 只是这两个语句需要分开使用  有bug 会导致view消失 比例不对，
     * 需要在oncreate中的oncontentview前设置一次 需要在focuschange中再设置一次
     * @param activity
     * @param hide true：隐藏 false：显示
     */
    public static void HideSystemStatusBar(Activity activity, boolean hide) {
        final View decorView = activity.getWindow().getDecorView();
        // When hiding, API 12 through 18 pass the View.GONE constant as the flag value. API 19 and
        // later set immersive-sticky, fullscreen and hide-navigation together, and API 11 and
        // below leave the flags as they are. Showing passes View.VISIBLE, which is 0 and clears
        // every system UI flag.
        if (hide) {
            //设置隐藏
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                // lower api
                decorView.setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //API19及以上则隐藏导航栏并全屏
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY /*调为粘滞沉浸式：所有系统界面在用户交互时被瞬态显示（隐藏的系统界面会响应触摸手势，同时交互本身将被传递到应用中，让应用响应）。 */
                        | View.SYSTEM_UI_FLAG_FULLSCREEN /*全屏*/
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY /*沉浸式：所有系统界面在用户交互时被瞬态显示*/
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /*隐藏导航栏*/;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } else {
            //设置显示
            decorView.setSystemUiVisibility(View.VISIBLE);
        }
        // Runs on every API level. Hiding adds FLAG_FULLSCREEN through the attributes and
        // FLAG_LAYOUT_NO_LIMITS, which lets the window extend past the screen edges; showing
        // removes both.
        if (hide) {
            WindowManager.LayoutParams lp = activity.getWindow()
                    .getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = activity.getWindow()
                    .getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Returns the first IPv4 address of the named interface in enumeration order, or "" if it has
     * none. An unknown name makes getByName return null, and the next line then throws
     * NullPointerException to the caller.
     */
    public static String getIp(String network) throws Exception {
		NetworkInterface netface = NetworkInterface.getByName(network);
		Enumeration<InetAddress> en = netface.getInetAddresses();
		while(en.hasMoreElements()){
			InetAddress ip = en.nextElement();
			if(ip instanceof Inet4Address)
				return ip.getHostAddress();
		}
		return "";
	}

	/**
	 * 返回IP
	 *
	 * 由于是异步获取，因此需要等待IP地址返回
	 */
	public static void getIPAddress(final Context appContext, final IPCall ipcall) throws Exception {
		// The work runs on a new thread, so the method returns before any address is known and the
		// callback runs on that thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = appContext;
				IPCall call = ipcall;
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				// A missing or disconnected network reports ""; a connected type other than mobile
				// or Wi-Fi never calls back.
				if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
					if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						try {
							// On mobile data, every non-loopback IPv4 address of every interface
							// gets a reachability probe of up to 3000 ms. The callback may
							// therefore fire several times or not at all, and any exception is
							// printed and ends the scan.
							for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
								NetworkInterface intf = en.nextElement();
								for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
									InetAddress inetAddress = enumIpAddr.nextElement();
									if (!inetAddress.isLoopbackAddress()) {
										if (inetAddress instanceof Inet4Address) {
											String host = inetAddress.getHostAddress();
											boolean reachable = inetAddress.isReachable(3000);
											if (reachable) {
												System.err.println(intf.getName());
												call.call(host);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						//获取wifi服务
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						int ipAddress = wifiInfo.getIpAddress();
						// getIpAddress keeps the first octet in the lowest byte, so bytes are read
						// from low to high: bytes a, b, c, d from lowest to highest print as
						// a.b.c.d.
						String ip = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
						call.call(ip);
					}
				} else {
					call.call("");
				}
			}
		});
		t.start();
	}


	/**
	 * 开启服务
	 * @param context
	 * @param cls
	 */
    public static void startService(Context context, Class cls) {
        Intent it = new Intent(context, cls);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(it);
    }


    /**
     * 停止服务
     * @param context
     * @param cls
     */
    public static void stopService(Context context, Class cls) {
        Intent it = new Intent(context, cls);
        context.stopService(it);
    }

    
    //像素转dip
    public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the context's density and rounds half-up for positive values: 44 px at density 3.0
		// gives (int)(14.67 + 0.5) = 15.
		return (int) (pxValue / scale + 0.5f);
		}

	/**
	 * 根据坐标值，计算真实的坐标值、以及字体大小
	 *
	 */
    public static void setViewLayoutParames(View view) {
    	// Throws ClassCastException unless the layout params are margin params, and
    	// NullPointerException if the view has none. The params object is changed in place.
    	ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    	
    	// Each call multiplies the current values again, so a second call on the same view
    	// compounds the scaling. In portrait, a 1080 × 1920 area gives w = 3.0 and h = 3.0.
    	double w = (getScreenWidth(false)*1.0) / UI_DESIGN_WIDTH;
    	double h = (getScreenHeight(false)*1.0) / UI_DESIGN_HEIGHT;
    	
		//重置View的宽高
    	if(param.height > 0) param.height = (int)(param.height * h);
		// Only positive sizes are scaled, so MATCH_PARENT, WRAP_CONTENT and 0 keep their meaning.
		if(param.width > 0) param.width = (int)(param.width * w);
		//重置View的显示位置
		if(param.leftMargin>0) param. leftMargin = (int)(param. leftMargin * w);
		// Margins follow the same positive-only rule, with left and right using w and top and
		// bottom using h. The padding below is scaled whatever its sign.
		if(param.topMargin>0) param. topMargin = (int)(param. topMargin * h);
		if(param.rightMargin>0) param. rightMargin = (int)(param. rightMargin * w);
		if(param.bottomMargin>0) param. bottomMargin = (int)(param. bottomMargin * h);
		//重置View的内嵌边框尺寸
		view.setPadding((int)(view.getPaddingLeft()*w),
		(int)(view.getPaddingTop()*h),
		(int)(view.getPaddingRight()*w),
		(int)(view.getPaddingBottom()*h));
		//字体大小工具使用
		if (view instanceof TextView ||view instanceof EditText) {
			// EditText extends TextView, so this cast holds for either test.
			TextView tv = (TextView) view;
			// getTextSize is in pixels. It is turned back into whole dp with the Activity's
			// density, scaled by the width ratio, and divided by density below 2.0, then passed to
			// setTextSize(float), which reads it as sp. At density 3.0 and width 1080, 42 px gives
			// 14, then 42.0 sp.
			float fontsize = tv.getTextSize();
			float scale = activity.getResources().getDisplayMetrics().density;
			int Size = (int) (fontsize / scale + 0.5f);
			double tSize = Size * getScreenWidth(false) / UI_DESIGN_WIDTH;
			fontsize = (float) (tSize);
			if (scale < 2)
			fontsize = fontsize / scale;
			tv.setTextSize(fontsize);
		}
    }
    
    /**
	 * 设置全屏下的状态栏，当前不做任何处理
	 * 
	 */
	public static void setStatusBar(View view) {
		if (view == null)
			return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;
	}
	/**
	 * 全屏幕状态下设置视图占据的区域高度为状态栏的高度
	 * 
	 */
	public static void setWindowStatusBar(View view) {
		if (view == null)
			return;
		// Looks up the framework dimension status_bar_height by name; an id of 0 means it was not
		// found, and the view is left unchanged.
		final int statusBarHeightId = activity.getResources()
				.getIdentifier("status_bar_height", "dimen", "android");
		Log.i("BaseUtil", "setStatusBar(): resourceId = " + statusBarHeightId);
		if (statusBarHeightId > 0) {
			int result = activity.getResources().getDimensionPixelSize(
					statusBarHeightId);
			ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// Sets the height in place on the existing params, which must be margin params or the
			// cast throws.
			m.height = result;
			Log.i("BaseUtil", "setStatusBar(): result = " + result);
		}
	}
}

/*
 * Hosts one web page inside the float activity and ties it to the app's players and file pickers.
 * OnLoadpage reads the title, URL, callback and flags from the page data map, builds the title
 * bar, and calls initWebView to set up a WebView. That WebView sends payment and unloadable URLs
 * to other apps and serves recorder images from local storage. File inputs on the page store their
 * pending ValueCallback in uploadMessage or uploadMessageAboveL, open a camera-or-gallery chooser,
 * and are answered in callback or onResultPermissions. close restores the previous page, hands
 * back the callback string, and tears down the WebView and the singleton.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.android.util.WebUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.player.LocalPlayer;
import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.selvemex.smarthomemobile.js.JDJS;
import com.selvemex.smarthomemobile.js.WebJS;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only one instance is kept at a time; close clears instancePage, so the next getInstance builds a
 * fresh page with no state left from the last one.
 */
public class LCWebPage extends FloatPage implements View.OnClickListener {
	private String TAG = LCWebPage.class.getSimpleName();

	/**
	 * Set from currentPage at the start of OnLoadpage and written back to AbstractPage.currentPage
	 * by close.
	 */
	private AbstractPage previousPage;
	
	private WebView wv;

	/**
	 * Holds the URL after any "//null" substitution; the home button reloads it, and it stays
	 * unset when the data map has no URL.
	 */
	private String webUrl;

	/**
	 * When non-empty, close returns it to the caller under the "callback" extra of an OK result.
	 */
	private String callback;

	/**
	 * Tags the chooser started by openImageChooserActivity; callback and onActivityResultAboveL
	 * ignore results with any other request code.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 10000;

	/**
	 * Single-URI callback filled by the openFileChooser overloads; it is answered once in callback
	 * and then set to null.
	 */
	private ValueCallback<Uri> uploadMessage;

	/**
	 * Multi-URI callback filled by onShowFileChooser; it is answered with an array, or with null
	 * to cancel, and then set to null.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;

	/**
	 * Camera output location given by the latest openImageChooserActivity; it is used as the
	 * result when the chooser returns OK with no data.
	 */
	private Uri imageUri;
	
	/**
	 * Whenever it is set, it is cancelled and nulled on page finish, on load error or when the
	 * timeout message arrives.
	 */
	private SelvemexDialog waitingDialog;
	
	private TextView tvTitle,tvWeb;
	
	private static final int HANDLE_LOAD_TIMEOUT = 1;
	private static final int TIME_LOAD_TIMEOUT = 3000;
	
	/**
	 * On HANDLE_LOAD_TIMEOUT it closes the waiting dialog; close removes pending messages of this
	 * kind, so none fires after the page is gone.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==HANDLE_LOAD_TIMEOUT){
				if(waitingDialog!=null){
					waitingDialog.cancel();
					waitingDialog = null;
				}
			}
		}
	};
	
	private static LCWebPage instancePage;

	private LCWebPage(){}

	/**
	 * Creates the page lazily and returns the same object until close sets instancePage back to
	 * null.
	 */
	public static LCWebPage getInstance(){
		if (instancePage == null) {
			instancePage = new LCWebPage();
		}
		return instancePage;
	}
	
	@Override
	public void ConfigurationChanged(int flag) {
		Log.i(TAG, "ConfigurationChanged(): flag = " + flag);
		
		// 表示横屏
		if (flag == 1) {
			WindowManager.LayoutParams layoutParams = floatActivity.getWindow().getAttributes();
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			floatActivity.getWindow().setAttributes(layoutParams);
		} else {
			WindowManager.LayoutParams layoutParams = floatActivity.getWindow().getAttributes();
            layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            floatActivity.getWindow().setAttributes(layoutParams);
		}
		
		SmartPlayer.ConfigurationChanged(flag);
		LocalPlayer.ConfigurationChanged(flag);
		
		// 发送结果给H5
		WebJS.onVideoStatus(flag + 6, null);
	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// The current page must be saved before it is replaced, or close would restore this page
		// instead of the one underneath.
		previousPage = currentPage;

		currentPage = this;

		// The page data must be a Map; title, url and callback are read as Strings, and a missing
		// key gives null.
		Map<?, ?> map = (Map<?, ?>)data;

		String title = (String) map.get("title");

		String url = (String) map.get("url");
		
		callback = (String) map.get("callback");

		// Defaults to false when the key is absent; when the key is present its value is cast to
		// Boolean.
		boolean hidetitle = false;
		if (map.containsKey("hidetitle")) {
			hidetitle = (Boolean) map.get("hidetitle");
		}

		Log.i(TAG, "OnLoadpage(): callback = " + callback);
		
		boolean clearcache = false;
		if (map.containsKey("clearcache")) {
			clearcache = (Boolean) map.get("clearcache");
		}

		Log.i(TAG, "OnLoadpage(): clearcache = " + clearcache);
		
		// The layout is inflated and attached before any child lookup, so every findViewById below
		// searches this view.
		View v  = activity.getLayoutInflater().inflate(R.layout.lcweb, null);
		
		activity.addView(v);
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_right_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_home));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_more));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_right_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_exit));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_exit_quan));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_exit_dian));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_page));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.web_exit));
		
		ViewUtil.setBackground(v.findViewById(R.id.web_title_right_div)
				, ViewUtil.getBackGround(0xfff3f4fa, 0x14000000, Base360Util.getCornetRadius(16), Base360Util.getWidth(1)));
		
		ViewUtil.setBackground(v.findViewById(R.id.web_title_exit_quan)
				, ViewUtil.getBackGround(0xfff3f4fa, 0xff000000, 90, Base360Util.getWidth(2)));
		
		ViewUtil.setBackground(v.findViewById(R.id.web_title_exit_dian)
				, ViewUtil.getBackGround(0xff000000, 90));
		
		// Height is copied from width so the exit ring and its dot are square before their rounded
		// backgrounds are drawn.
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)v.findViewById(R.id.web_title_exit_quan).getLayoutParams();
		
		Log.i(TAG, "OnLoadpage(): lp1.width = " + lp1.width + ", lp1.height = " + lp1.height);
		lp1.height = lp1.width;
		v.findViewById(R.id.web_title_exit_quan).setLayoutParams(lp1);
		
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)v.findViewById(R.id.web_title_exit_dian).getLayoutParams();
		
		Log.i(TAG, "OnLoadpage(): lp2.width = " + lp2.width + ", lp2.height = " + lp2.height);
		lp2.height = lp2.width;
		v.findViewById(R.id.web_title_exit_dian).setLayoutParams(lp2);
		
		v.findViewById(R.id.web_title_back).setOnClickListener(this);
		v.findViewById(R.id.web_title_home).setOnClickListener(this);
		v.findViewById(R.id.web_title_exit).setOnClickListener(this);
		v.findViewById(R.id.web_exit).setOnClickListener(this);
		
		// Hiding the whole title div removes back, home and exit; the body's web_exit view still
		// has a click listener.
		if (hidetitle) {
			v.findViewById(R.id.web_title_div).setVisibility(View.GONE);
		}

		tvTitle =  (TextView)v.findViewById(R.id.web_title_text);

		wv = (WebView) v.findViewById(R.id.web_page); 
		
		tvWeb = (TextView)v.findViewById(R.id.web_text);
		
		// A null title shows as empty text instead of the literal "null".
		tvTitle.setText(title == null ? "" : title);
		
		// With an empty URL only the fallback text is shown; the WebView is never set up and
		// webUrl is left unset, so the home button does nothing.
		if (TextUtils.isEmpty(url)) {
			tvWeb.setVisibility(View.VISIBLE);
		} else {
			Log.i(TAG, "OnLoadpage(): url = " + url);
			if (url.contains("//null")) {
				String gatewayVPNIp = SettingUtil.getString(floatActivity, "gatewayVPNIp");
				if (!TextUtils.isEmpty(gatewayVPNIp)) {
					url = url.replace("//null", "//" + gatewayVPNIp);
				}
			} 
			
			webUrl = url;
			
			initWebView(webUrl, clearcache);
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {

	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {

	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// The previous page is restored first, so it is current again even if a later step throws.
		AbstractPage.currentPage = previousPage;

		handler.removeMessages(HANDLE_LOAD_TIMEOUT);
		
		// The result is set before the activity finishes, so the caller receives the callback
		// string.
		if (!TextUtils.isEmpty(callback)) {
			Intent intent = new Intent();
			intent.putExtra("callback", callback);
			floatActivity.setResult(Activity.RESULT_OK, intent);
		}
	
		SmartPlayer.release();

		// wv can still be null if OnLoadpage failed before finding the view.
		if (wv != null) {
			wv.destroy();
		}
		instancePage = null;
		// This page's entry in instanceMap is keyed by its hashCode.
		instanceMap.remove(hashCode());
	}

	@Override
	public void onReceive(int flag, Object data) {
		Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// Returns early for foreign request codes or when no upload is pending, so stray results
		// never reach the page.
		if (requestCode != FILE_CHOOSER_RESULT_CODE) {
			return;
		}

		Log.i(TAG, "callback(): uploadMessage = " + uploadMessage + ", uploadMessageAboveL = " + uploadMessageAboveL);
		if (uploadMessage == null && uploadMessageAboveL == null) {
			return;
		}

		Uri result;
		// OK with data uses the picked URI, OK without data falls back to the camera file in
		// imageUri, and anything else gives null, which cancels the upload.
		if (data != null && resultCode == Activity.RESULT_OK) {
			result = data.getData();
		} else if (resultCode == Activity.RESULT_OK) {
			result = imageUri;
		} else {
			result = null;
		}

		Log.i(TAG, "callback(): result = " + result);

		// The multi-URI callback takes priority and parses the intent itself; the single result
		// above only serves the older callback.
		if (uploadMessageAboveL != null) {
			onActivityResultAboveL(requestCode, resultCode, data);
		} else if (uploadMessage != null) {
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		}
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick(): v = " + v);
		// Back first steps back in WebView history, because canGoBack also navigates; it exits
		// only when there is no history left.
		if (v.getId() == R.id.web_title_back) {
			if (!canGoBack()) {
				floatActivity.exit();
			}
		} else if (v.getId() == R.id.web_title_home) {
			if (!TextUtils.isEmpty(webUrl)) {
				wv.loadUrl(webUrl);
			}
		} else if (v.getId() == R.id.web_title_exit) {
			floatActivity.exit();
		} else if (v.getId() == R.id.web_exit) {
			floatActivity.exit();
		}
	}


	@Override
	public void onResultPermissions(FloatActivity floatActivity
			, int requestCode, String[] permissions, int[] grantResults) throws Exception {
		Log.i(TAG, "onRequestPermissionsResult(): requestCode = " + requestCode + ", permissions = "
				+ permissions + ", grantResults = " + grantResults);
		// All entries must be granted; an empty grantResults array counts as denied.
		if (requestCode == 123) {
			boolean isGranded = true;
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					Log.i(TAG, String.format("onRequestPermissionsResult(%d): permissions[%d] = %s, grantResults[%d] = %d"
							, i, i, permissions[i], i, grantResults[i]));
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isGranded = false;
					}
				}
			} else {
				isGranded = false;
			}


			// On denial, the pending multi-URI callback is answered with null so the page's file
			// input is released.
			if (isGranded) {
				openImageChooserActivity();
			} else if (uploadMessageAboveL != null) {
				uploadMessageAboveL.onReceiveValue(null);
				uploadMessageAboveL = null;
			}
		}
	}


	/**
	 * 初始化webview
	 */
	private void initWebView(String webUrl, boolean clearcache) {

		WebViewClient wvc = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Network images stay blocked from page start until onPageFinished lifts the
				// block.
				super.onPageStarted(view, url, favicon);
				Log.i(TAG, "onPageStarted(): url = " + url);
				view.getSettings().setBlockNetworkImage(true);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "shouldOverrideUrlLoading(): url = " + url);

				// The two payment URL schemes are sent to the system as ACTION_VIEW intents
				// instead of being loaded.
				if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://platformapi/startApp?")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					floatActivity.startActivity(intent);
				} else if (WebUtil.urlCanLoad(url.toLowerCase())) {
					WebView.HitTestResult hit = wv.getHitTestResult();
					Log.i(TAG, "shouldOverrideUrlLoading(): hit = " + hit);
					// A non-null hit test result lets the WebView load the URL itself (returns
					// false); otherwise it is loaded with loadUrl, and the method returns true.
					if (hit != null) {
						return false;
					}
					wv.loadUrl(url);
				} else {
					// URLs that WebUtil rejects are given to startThirdpartyApp, and the WebView
					// does not load them.
					WebUtil.startThirdpartyApp(floatActivity, url);
				}

				return true;
			}

			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				Log.i(TAG, "onPageFinished(): url = " + url);
				if(waitingDialog!=null){
					waitingDialog.cancel();
					waitingDialog = null;
				}
				
				// Lifting the block here loads the images that onPageStarted held back.
				view.getSettings().setBlockNetworkImage(false);
			}
			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "onReceivedError(): errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
				if(waitingDialog!=null){
					waitingDialog.cancel();
					waitingDialog = null;
				}
				// The fallback text view is shown over the page on a load error.
				if (tvWeb != null) {
					tvWeb.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
				Log.i(TAG, "onReceivedError(): handler = " + handler + ", error = " + error);
				// The default WebViewClient handling cancels the load, so a page with a
				// certificate error is not shown.
				if(handler != null){
					super.onReceivedSslError(view, handler, error);
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// The fake host is removed from matching URLs, leaving a local path like
				// /sdcard/ghshrecorder/playrec/a.png, which is streamed as image/png.
				String rePrefix = "http://androidrec/sdcard/ghshrecorder/playrec";

				if(url.contains(rePrefix)) {
					String imgPath = url.replace("http://androidrec","");
					Log.i(TAG, "shouldInterceptRequest(url): local file path: " + imgPath);
					try {
						String mime = "image/png";
						// Paths that do not resolve inside the playrec folder fall back to default
						// handling instead of being read from disk.
						if (!isRecorderFile(imgPath)) {
							return super.shouldInterceptRequest(view, url);
						}
						FileInputStream fis = new FileInputStream(new File(imgPath));
						WebResourceResponse res = new WebResourceResponse(mime, "UTF-8", fis);
						return res;

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e(TAG, "shouldInterceptRequest(url): ", e);
					}

				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {


				String rePrefix = "http://androidrec/sdcard/ghshrecorder/playrec";

				String url = request.getUrl().toString();


				if(url.contains(rePrefix)) {
					String imgPath = url.replace("http://androidrec","");
					Log.i(TAG, "shouldInterceptRequest(request): local file path: " + imgPath);
					try {
						String mime = "image/png";
						if (!isRecorderFile(imgPath)) {
							return super.shouldInterceptRequest(view, request);
						}
						FileInputStream fis = new FileInputStream(new File(imgPath));
						WebResourceResponse res = new WebResourceResponse(mime, "UTF-8", fis);
						return res;

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e(TAG, "shouldInterceptRequest(request): ", e);
					}

				}
				return super.shouldInterceptRequest(view, request);
			}
		};

		wv.setWebViewClient(wvc);

		WebSettings s = wv.getSettings();

		s.setJavaScriptEnabled(true);
		// GBK is used only for pages that declare no charset of their own.
		s.setDefaultTextEncodingName("GBK");
		s.setMediaPlaybackRequiresUserGesture(false);
		s.setAllowFileAccess(true); // 允许访问文件
		s.setAllowFileAccessFromFileURLs(true);
		s.setAllowUniversalAccessFromFileURLs(true);
		s.setCacheMode(WebSettings.LOAD_DEFAULT);
		s.setDomStorageEnabled(true); // 开启 DOM storage API功能
		// On 5.0 and later, HTTPS pages may also load HTTP resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//5.0以上允许混合内容
			s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		wv.getSettings().setBlockNetworkImage(false);
		
		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			// These overloads are not declared in WebChromeClient; older platform WebViews look
			// them up by signature, so they must keep these exact parameter lists.
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback);
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}
			@SuppressWarnings("unused")
			public void openFileChooser(ValueCallback valueCallback, String acceptType) {
				Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback + ", acceptType = " + acceptType);
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}
			@SuppressWarnings({"unused" ,"javadoc"})
			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)  {
				Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback + ", acceptType = " + acceptType + ", capture = " + capture);
				uploadMessage = valueCallback;
				openImageChooserActivity();
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				Log.i(TAG, "openFileChooser(): valueCallback = " + filePathCallback + ", fileChooserParams = "
						+ fileChooserParams);
				uploadMessageAboveL = filePathCallback;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !PermissionUtil.selfPermissionGranted(floatActivity, Manifest.permission.CAMERA)) {
					// 申请相机权限，授权后在onResultPermissions中打开选择器
					PermissionUtil.requestPermissions(floatActivity, Manifest.permission.CAMERA);
					return true;
				}

				openImageChooserActivity();
				return true;
			}
		});

		// Downloads are handed off to an external browser.
		wv.setDownloadListener(new WebViewDownloadListener());
		
		// The two bridges are reachable from page JavaScript under the names WebJS and JDJS.
		wv.addJavascriptInterface(new WebJS(floatActivity, wv), "WebJS");
		wv.addJavascriptInterface(new JDJS(floatActivity, wv), "JDJS");

		if (clearcache) {
			wv.clearCache(true);
		}
		// A colour of 0 makes the WebView background transparent.
		wv.setBackgroundColor(0);
		
		waitingDialog = null;

		wv.loadUrl(webUrl);
	}
	
	/**
	 * Both paths are canonicalized, so ".." segments and symlinks are resolved before the prefix
	 * check. For example, ".../playrec/../x.png" resolves outside the folder and gives false. The
	 * trailing separator makes a sibling folder such as playrec2 fail, and an IOException also
	 * gives false.
	 */
	private static boolean isRecorderFile(String path) {
		try {
			String base = new File("/sdcard/ghshrecorder").getCanonicalPath() + File.separator + "playrec" + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Goes back one history entry as a side effect when it returns true.
	 */
	private boolean canGoBack(){
		if(wv == null){
			return false;
		}
		if(wv.canGoBack()){
			wv.goBack();
			return true;
		}
		return false;
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		Log.i(TAG, "onActivityResultAboveL(): requestCode = " + requestCode + ", resultCode = " + resultCode);
		if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
			return;
		}
		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				Log.i(TAG, "onActivityResultAboveL(): dataString = " + dataString + ", clipData = " + clipData);
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}

				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}

				if (results == null) {
					results = new Uri[]{imageUri};
				}
			}
			else {
				results = new Uri[]{imageUri};
			}
		}

		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	private void openImageChooserActivity() {
		List<Intent> cameraIntents = new ArrayList<Intent>();
		// The file name comes from the current thread's CPU time in milliseconds, so two quick
		// picks can produce the same name.
		File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
		imageUri = Uri.fromFile(fileUri);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(
					floatActivity
					, floatActivity.getPackageName() + ".fileprovider"
					, fileUri);
		}

		Intent captureIntent = new Intent();
		captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		cameraIntents.add(captureIntent);

		// Gallery pick is the chooser's main intent, and camera capture is added as an extra
		// initial option.
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		// The chosen result comes back through callback with FILE_CHOOSER_RESULT_CODE.
		floatActivity.startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
	}

	/**
	 * Handles every download by passing its URL to downloadByBrowser.
	 */
	private class WebViewDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype,
									long contentLength) {
			Log.e(TAG, "onDownloadStart():  url = " + url + ", userAgent = " + userAgent 
					+ ", contentDisposition = " + contentDisposition + ", mimetype = " + mimetype 
					+ ", contentLength = " + contentLength);
			downloadByBrowser(url);
		}

	}

	private void downloadByBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// CATEGORY_BROWSABLE limits the intent to activities that accept browsable links, such as
		// a browser.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		floatActivity.startActivity(intent);
	}
}

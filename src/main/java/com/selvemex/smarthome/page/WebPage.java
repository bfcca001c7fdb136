/*
 * Shows a titled page that either loads a URL in an embedded WebView or, when no URL is given,
 * shows a fallback text view. OnLoadpage reads "title" and "url" from the page's data map,
 * inflates the layout and hands the URL to initWebView. initWebView installs a client for link
 * routing and loading state, a chrome client for file uploads, a download listener and a
 * JavaScript bridge. Upload requests from the chrome client start a camera-or-gallery chooser
 * through openImageChooserActivity, and callback later delivers the chosen URIs to whichever
 * upload callback is pending. Camera permission results arrive in onResultPermissions, which
 * resumes or cancels that upload, and close restores the previous page and releases the WebView
 * and singleton.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.WebUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.selvemex.smarthomemobile.js.WebJS;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用来显示web的Activity对应的页面控制
 */
public class WebPage extends FloatPage implements View.OnClickListener {

    private String TAG = WebPage.class.getSimpleName();

    /**
     * Shared instance handed out by getInstance; close clears it so the next getInstance builds a
     * fresh page with empty fields.
     */
    private static WebPage instancePage;

    /**
     * Request code for the chooser started in openImageChooserActivity; callback and
     * onActivityResultAboveL act only on results carrying it.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private TextView tvTitle;
    private TextView tvWeb;
    private WebView wv;
    private AbstractPage previousPage;
    private SelvemexDialog waitingDialog;

    /**
     * Where the camera writes its photo, replaced on each openImageChooserActivity call; it
     * becomes the result when a RESULT_OK comes back without a data URI.
     */
    private Uri imageUri;
    /**
     * Pending single-file callback set by the openFileChooser overloads; answered once in callback
     * and then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-file callback set by onShowFileChooser; answered once in
     * onActivityResultAboveL, or with null when the camera permission is denied.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private WebPage() {
    }

    /**
     * Lazily creates the instance on the first call, and again after close has cleared it.
     */
    public static WebPage getInstance() {
        if (instancePage == null)
            instancePage = new WebPage();
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int arg0) {
    }

    /**
     * webpage入口；初始化view
     */
    @Override
    public void OnLoadpage(FloatActivity floatActivity) throws Exception {

        // Remembers the page that was current so close can restore it.
        previousPage = currentPage;
        currentPage = this;

        // data must be a Map holding String values under "title" and "url"; a null data makes
        // map.get throw before any view is built.
        Map<String, Object> map = (Map<String, Object>) data;
        String title = (String) map.get("title");
        String url = (String) map.get("url");

        View v = floatActivity.getLayoutInflater().inflate(R.layout.web, null);
        floatActivity.addView(v);

        Base360Util.setStatusBar(v.findViewById(R.id.statusbar));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_page));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.web_text));

        v.findViewById(R.id.web_title_back).setOnClickListener(this);

        tvTitle = (TextView) v.findViewById(R.id.web_title_text);
        wv = (WebView) v.findViewById(R.id.web_page);
        tvWeb = (TextView) v.findViewById(R.id.web_text);

        // A missing title is shown as empty text rather than the word "null".
        tvTitle.setText(title == null ? "" : title);

        // A null or empty URL shows the fallback text instead; the WebView is then left
        // unconfigured and loads nothing.
        if (TextUtils.isEmpty(url))
            tvWeb.setVisibility(View.VISIBLE);
        else
            initWebView(url);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {

    }

    @Override
    protected void DataResponse(Object result, String requestType) throws Exception {
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Hands control back to the page that was current when this one opened.
        AbstractPage.currentPage = previousPage;
        // Destroying the WebView releases its resources; the null check lets close run safely a
        // second time.
        if (wv != null) {
            wv.destroy();
            wv = null;
        }
        tvTitle = null;
        tvWeb = null;
        instancePage = null;
        // Removes this page's entry, keyed by its hash code, from instanceMap.
        instanceMap.remove(hashCode());
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode,
                         Intent data) throws Exception {

        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        // Only chooser results are handled; any other request code is just logged.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {

            Log.i(TAG, "callback(): uploadMessage = " + uploadMessage + ", uploadMessageAboveL = " + uploadMessageAboveL);
            // Nothing to deliver when no upload is waiting.
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }

            // For the single-file path, a gallery data URI wins; RESULT_OK with no intent means
            // the camera wrote to imageUri; any other result leaves null, which the page treats as
            // a cancelled choice.
            Uri resultUri = null;
            if (data != null && resultCode == Activity.RESULT_OK)
                resultUri = data.getData();
            else if (resultCode == Activity.RESULT_OK)
                resultUri = imageUri;
            Log.i(TAG, "callback(): result = " + resultUri);

            // The multi-file callback takes precedence and builds its own array from the intent;
            // resultUri only feeds the single-file callback.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(resultUri);
                // Cleared after one delivery so a later result cannot answer the same request
                // twice.
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        // Back first steps back through the WebView history (canGoBack navigates as a side
        // effect); only when no history is left does the activity exit.
        if (v.getId() == R.id.web_title_back && !canGoBack())
            floatActivity.exit();
    }

    @Override
    public void onResultPermissions(
            FloatActivity floatActivity, int requestCode, String[] permissions,
            int[] grantResults) throws Exception {

        Log.i(TAG,
                "onRequestPermissionsResult(): requestCode = " + requestCode
                        + ", permissions = " + permissions + ", grantResults = "
                        + grantResults);
        // Only results for request code 123 are handled here.
        if (requestCode == 123) {

            // Granted only when at least one result came back and every entry is
            // PERMISSION_GRANTED; an empty array, as from an interrupted request, counts as
            // denied.
            boolean isGranded = true;
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    Log.i(TAG, String.format(
                            "onRequestPermissionsResult(%d): permissions[%d] = %s, grantResults[%d] = %d", i, i, permissions[i], i, grantResults[i]));
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        isGranded = false;
                }
            } else {
                isGranded = false;
            }

            // On grant the chooser opens with the upload still pending; on denial only
            // uploadMessageAboveL is answered, because onShowFileChooser is the only path that
            // asks for the permission.
            if (isGranded) {
                openImageChooserActivity();
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * 处理网页视图
     */
    private void initWebView(final String webUrl) {

        // Routes link clicks to the WebView, payment apps or third-party apps, and toggles image
        // blocking and the waiting dialog around each load.
        WebViewClient wvc = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "onPageStarted(): url = " + url);
                // Network images stay blocked while the page loads and are unblocked in
                // onPageFinished.
                view.getSettings().setBlockNetworkImage(true);//延时加载图片，优化打开速度
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading(): url = " + url);

                // WeChat and Alipay payment links are opened in an external app via ACTION_VIEW;
                // with no such app installed the link is only logged and still consumed.
                if (url.startsWith("weixin://wap/pay?")
                        || url.startsWith("alipays://platformapi/startApp?")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    try {
                        floatActivity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "shouldOverrideUrlLoading(): no activity for url = " + url);
                    }
                } else if (WebUtil.urlCanLoad(url.toLowerCase())) {
                    // For URLs WebUtil accepts, a non-null hit test result lets the WebView load
                    // the URL itself by returning false; otherwise it is loaded explicitly with
                    // loadUrl.
                    WebView.HitTestResult hit = wv.getHitTestResult();
                    Log.i(TAG, "shouldOverrideUrlLoading(): hit = " + hit);
                    if (hit != null) {
                        // 交给WebView自行加载
                        return false;
                    }
                    wv.loadUrl(url);
                } else {
                    // Any URL WebUtil does not accept is handed to startThirdpartyApp.
                    WebUtil.startThirdpartyApp(floatActivity, url);
                }
                // true tells the WebView the URL was handled here, so it does not load it again.
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "onPageFinished(): url = " + url);
                // Dismisses the waiting dialog, if one is showing, once loading ends;
                // onReceivedError does the same on failure.
                if (waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                view.getSettings().setBlockNetworkImage(false);//载入完毕再加载图片
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.i(TAG, "onReceivedError(): errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
                if (waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                // Shows the fallback text on a load error; the null check covers errors arriving
                // after close cleared tvWeb.
                if (tvWeb != null)
                    tvWeb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                Log.i(TAG, "onReceivedError(): handler = " + handler + ", error = " + error);
                // Any SSL error cancels the load instead of proceeding.
                if (handler != null)
                    handler.cancel();
            }
        };

        wv.setWebViewClient(wvc);

        WebSettings setting = wv.getSettings();
        setting.setJavaScriptEnabled(true);
        // GBK is the encoding applied to pages that declare none.
        setting.setDefaultTextEncodingName("GBK");
        setting.setMediaPlaybackRequiresUserGesture(false); //媒体播放请求用户手势，false：用户播放可以自动播放
        setting.setAllowFileAccess(true); //是否可访问本地文件
        setting.setAllowFileAccessFromFileURLs(false);//file协议的js是否可以访问其他本地文件
        setting.setAllowUniversalAccessFromFileURLs(false);//本地js是否可以跨过同源策略访问网络资源
        setting.setDomStorageEnabled(true);
        // Mixed content mode exists only from API 21; compatibility mode lets an HTTPS page load
        // some HTTP content.
        if (Build.VERSION.SDK_INT >= 21) {
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        wv.getSettings().setBlockNetworkImage(false);

        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // These openFileChooser overloads match the unpublished callbacks older WebView
            // versions call before onShowFileChooser existed; each stores the single-file callback
            // and opens the chooser, ignoring acceptType and capture.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback);
                uploadMessage = valueCallback;
                openImageChooserActivity();//这里所有版本仍旧允许拍照，对于系统版本的适配在此方法内处理了
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback + ", acceptType = " + acceptType);
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.i(TAG, "openFileChooser(): valueCallback = " + valueCallback + ", acceptType = " + acceptType + ", capture = " + capture);
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }


            /**
             * 这个回调可以拿到WebView内获取文件时有无权限，这里主要拿来处理拍照权限
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.i(TAG, "openFileChooser(): valueCallback = " + filePathCallback + ", fileChooserParams = " + fileChooserParams);
                // Stored before the permission check so onResultPermissions can later answer or
                // resume the same request.
                uploadMessageAboveL = filePathCallback;
                // On API 23 and above without camera permission the chooser is deferred until
                // onResultPermissions; returning true keeps the callback pending meanwhile.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 适配android 6.0 权限管理机制
                    if (!PermissionUtil.selfPermissionGranted(floatActivity, Manifest.permission.CAMERA)) {
                        PermissionUtil.requestPermissions(floatActivity, Manifest.permission.CAMERA);
                        return true;
                    }
                }
                openImageChooserActivity();//这里所有版本仍旧允许拍照，对于系统版本的适配在此方法内处理了
                return true;
            }

        });


        // Downloads are sent to an external browser rather than handled in the WebView.
        wv.setDownloadListener(new WebViewDownloadListener());

        // Exposes a WebJS object to page scripts under the name "WebJS".
        wv.addJavascriptInterface(new WebJS(floatActivity, wv), "WebJS");

        // Clearing the cache, including disk files, before the load makes the page fetch fresh
        // content.
        wv.clearCache(true);
        wv.loadUrl(webUrl);
    }

    /**
     * When history exists this also navigates back; the return value tells onClick whether there
     * was anywhere to go back to.
     */
    private boolean canGoBack() {
        if (wv == null)
            return false;

        if (wv.canGoBack()) {
            wv.goBack();
            return true;
        } else
            return false;
    }

    /**
     * Ignores type, size and headers and passes only the URL to downloadByBrowser.
     */
    private class WebViewDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Log.e(TAG, "onDownloadStart():  url = " + url
                    + ", userAgent = " + userAgent
                    + ", contentDisposition = " + contentDisposition
                    + ", mimetype = " + mimetype
                    + ", contentLength = " + contentLength);

            downloadByBrowser(url);

        }

    }

    /**
     * 处理拍照返回结果
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG, "onActivityResultAboveL(): requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Returns without touching the callback when the result is for another request or nothing
        // is pending.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // A null intent with RESULT_OK means the camera wrote its photo to imageUri via
            // EXTRA_OUTPUT.
            if (intent == null) {// 拍照
                results = new Uri[]{imageUri};
            } else {// 选图
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                Log.i(TAG, "onActivityResultAboveL(): dataString = " + dataString + ", clipData = " + clipData);
                // A multi-selection fills one URI per clip item, but a non-null dataString then
                // replaces that array, so two clip items plus a data string yield a single-entry
                // array.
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
                // Falls back to imageUri when the intent carried neither a data string nor clip
                // data.
                if (results == null) {
                    results = new Uri[]{imageUri};
                }
            }
        }
        // A non-OK result leaves results null, which the WebView reads as a cancelled choice;
        // clearing the field lets the page ask again.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * 拍照或拿网页中返回
     */
    private void openImageChooserActivity() {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        // The name comes from SystemClock.currentThreadTimeMillis, the running thread's CPU time,
        // and the file sits at the root of external storage.
        File imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
        imageUri = Uri.fromFile(imageFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0调用相机应用程序，需要设置为共享文件的URI，imageUri可外部存储路径的uri
            imageUri = FileProvider.getUriForFile(floatActivity, floatActivity.getPackageName() + ".fileprovider", imageFile);
        }
        final Intent intentCamera = new Intent();
        intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cameraIntents.add(intentCamera);

        Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);
        contentSelectionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // The chooser's main option is a gallery pick of images, with the camera capture added as
        // an extra initial option; the result returns to callback with FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_CHOOSER);
        i.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        i.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        floatActivity.startActivityForResult(i, FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 直接用浏览器打开url进行下载
     */
    private void downloadByBrowser(String url) {
        // CATEGORY_BROWSABLE limits the match to apps that open browsable links; when none exists
        // the failure is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri downloadUri = Uri.parse(url);
        intent.setData(downloadUri);
        try {
            floatActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "downloadByBrowser(): no activity for url = " + url);
        }
    }
}

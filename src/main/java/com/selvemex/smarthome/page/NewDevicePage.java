/*
 * Shows a three-column grid of installable devices loaded page by page from the gateway client,
 * filters it as the user types, and either starts an install or starts a cloud-platform
 * authorization when a tile is tapped. Work runs through execute with a string flag: DataRequest
 * does the blocking call for that flag and hands the result to pushData, and DataResponse handles
 * the same flag to update lists, dialogs and navigation. allItems holds every loaded device,
 * searchItems holds the filtered subset the grid draws, and deviceModelList holds the names in the
 * suggestion popup. Authorization goes from "checkauthority" to the SDK authorize flow through
 * mCallback and getAccessToken, then to "authority", which stores the token entry on the gateway
 * and pushes user data. One shared instance is reused, so OnLoadpage resets the lists and close
 * restores the page that was current before.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.NewDeviceList;
import com.selvemex.smarthome.bean.PlatformTokenInfo;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthomemobile.util.Md5Util;
import com.selvemex.smarthomemobile.util.SpUtils;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.torvivex.smarthomemobile.jd.JDUserSample;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeCallback;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.Constant;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NewDevicePage extends FloatPage implements View.OnClickListener {

    private String TAG = NewDevicePage.class.getSimpleName();

    /**
     * Created lazily by getInstance and never cleared, so every field keeps its value between
     * openings unless OnLoadpage or close resets it.
     */
    private static NewDevicePage instancePage = null;
    private EditText etSearch;
    private GridView gvItems;
    private GridViewAdapter itemsAdapter;
    private ListPopupWindow listPopupWindow;
    private PopListAdapter popListAdapter;
    private AbstractPage previousPage;
    private SelvemexDialog waitingDialog;
    private SelvemexDialog dialog;

    /**
     * Session fields for the authorization flow. The "authority" request fills them from its
     * arguments and shared preferences, and "checkauthority" fills them from the gateway's stored
     * entry; DataResponse then reads them to register the token and open JDDevicePage.
     */
    private String user;
    private String userid;
    private String accessToken;
    private String refreshToken;
    private long time;
    private long expiresTime;

    /**
     * Page size sent with each getNewDevices request, so one load adds up to 50 entries to
     * allItems.
     */
    private static final int NUM_IN_PAGE = 50;
    /**
     * Access type filter sent with every device-list request.
     */
    private static final String accessType = "zigbee";

    /**
     * What GridViewAdapter draws, and what tap positions index into; it is always rebuilt from
     * allItems and never added to on its own.
     */
    private List<NewDevice> searchItems = new ArrayList<>();
    /**
     * Suggestion names that PopListAdapter reads directly, so a change here shows after a
     * notifyDataSetChanged call.
     */
    private List<String> deviceModelList = new ArrayList<>();
    /**
     * Collects every page received since the last reset. Pages are appended in arrival order and
     * never deduplicated.
     */
    private List<NewDevice> allItems = new ArrayList<>();

    /**
     * Page index for the next request. A successful response overwrites it with the server's
     * pageNo, and loadMore increments it before requesting.
     */
    private int pageNo = 0;
    /**
     * Page count from the last successful response; loadMore stops once pageNo reaches it.
     */
    private int totalPage;
    private PullToRefreshLayout vPullToRefreshLayout;

    /**
     * Lazily creates the single page, so callers always get the same object and its leftover
     * state.
     */
    public static NewDevicePage getInstance() {
        if (instancePage == null) {
            instancePage = new NewDevicePage();
        }

        return instancePage;
    }

    /**
     * Private so that instances only come from getInstance.
     */
    private NewDevicePage() {

    }

    public void ConfigurationChanged(int newConfig) {

    }

    /**
     * Inflates and wires the page, then requests page 0 at once behind a waiting dialog. That
     * dialog is cancelled in the "getnewdevices" response.
     */
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saved before currentPage is replaced so that close can put the earlier page back.
        previousPage = currentPage;
        currentPage = this;

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.newdevice, null);
        activity.addView(view);

        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_title_div));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_title_back));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_title_text));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_search_layout));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_search));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_search_icon));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_items));

        ViewUtil.setBackground(view.findViewById(R.id.newdevice_search), ViewUtil.getBackGround(0xffeaeaea, 9));

        view.findViewById(R.id.newdevice_title_back).setOnClickListener(this);

        etSearch = view.findViewById(R.id.newdevice_search);

        gvItems = (GridView) view.findViewById(R.id.newdevice_items);
        gvItems.setHorizontalSpacing(BaseUtil.getWidth(28));
        gvItems.setVerticalSpacing(BaseUtil.getHeight(16));
        gvItems.setNumColumns(3);

        // The instance is reused, so the lists from an earlier opening are dropped here. Clearing
        // the popup reference makes the next typed text build a new popup.
        allItems.clear();
        searchItems.clear();
        listPopupWindow = null;
        itemsAdapter = new GridViewAdapter();
        gvItems.setAdapter(itemsAdapter);
        // Tap handler for grid tiles. Each position indexes searchItems, which is the same list
        // the adapter draws.
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The special tile is recognized only at position 0 and by its display name,
                    // which is how DataRequest inserts it. Tapping it checks the stored
                    // authorization on the gateway instead of adding a device.
                    if(position == 0 && searchItems.get(position).name.equals(floatActivity.getString(R.string.device_jd))) {
                        if(!MainActivity.getInstance().isConnectedGWIfNoToast(floatActivity))
                            return;
                        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
                        execute("checkauthority");
                        return;
                    }

                    // A device without a serviceURL is not sent to the gateway; a toast is shown
                    // and no request is made.
                    if(TextUtils.isEmpty(searchItems.get(position).serviceURL)) {
                        ToastUtil.showToast(AbstractPage.getActivity(), "serviceURL地址不存在");
                    } else {
                        if(!MainActivity.getInstance().isConnectedGWIfNoToast(AbstractPage.getActivity()))
                            return;
                        // The "adddevice" response cancels this dialog before it handles the
                        // result.
                        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
                        execute("adddevice", searchItems.get(position));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        TextChangeWatcher textChangeWatcher = new TextChangeWatcher();
        etSearch.addTextChangedListener(textChangeWatcher);
        etSearch.requestFocus();

        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
        pageNo = 0;
        execute("getnewdevices");

        vPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.newdevice_pulltorefresh);
        // Load-more stays off until a response shows that more pages remain.
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // A pull-down discards everything and starts again at page 0, so the special tile
                // is inserted again if the gateway still has token entries.
                allItems.clear();
                searchItems.clear();
                pageNo = 0;
                execute("getnewdevices");
            }

            @Override
            public void loadMore() {
                // Requests the next page only while pages remain. For example, pageNo 2 with
                // totalPage 2 does nothing.
                if(pageNo < totalPage) {
                    pageNo++;
                    execute("getnewdevices");
                }
            }
        });
    }

    /**
     * Called through execute with the flag in prames[0] and its arguments after it. Every branch
     * ends in pushData with the same flag, and a failure is logged and passed on as null, or as
     * false for "authority", so DataResponse still runs and can close its dialog.
     */
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        if (flag.equals("getnewdevices")) {
            try{
                // The token list is fetched only to decide whether the special tile goes in front
                // of the first page.
                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                // The tile is added only on page 0, when the gateway answers with code 0 and holds
                // at least one platform token entry.
                boolean jd = pageNo == 0 && list != null && list.code == 0 && list.pInfos.size() > 0;
                // Asks for page pageNo of NUM_IN_PAGE entries of accessType; the last argument is
                // passed as is.
                NewDeviceList resData = SmartHomeClient.getNewDevices(pageNo, NUM_IN_PAGE, accessType, 2);
                // the JD tile leads the first page; the lists themselves change on the UI thread
                if(jd && resData != null && resData.lst != null) {
                    NewDevice device = new NewDevice();
                    device.name = floatActivity.getString(R.string.device_jd);
                    resData.lst.add(0, device);
                }
                pushData(resData, "getnewdevices");
            } catch(Exception e) {
                Log.e(TAG, "", e);
                pushData(null, "getnewdevices");
            }
        } else if (flag.equals("adddevice")) {
            try{
                // The NewDevice tapped in the grid, passed as execute's second argument.
                NewDevice newDevice = (NewDevice) prames[1];
                ResponseData resData = SmartHomeClient.addDevice(newDevice);
                pushData(resData, "adddevice");
            } catch(Exception e) {
                Log.e(TAG, "", e);
                pushData(null, "adddevice");
            }
        } else if (flag.equals("authority")) {
            // Stays false unless the gateway entry is saved and the data push confirms success. It
            // is pushed exactly once, at the end of the branch.
            boolean rlt = false;
            try {
                // Arguments arrive in the order getAccessToken passes them: nick, refresh token,
                // time, expiry. The long casts need Long objects.
                user = prames[1].toString();
                refreshToken = prames[2].toString();
                time = (long)prames[3];
                expiresTime = (long)prames[4];
                String platform = user;

                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                Log.i(TAG, "DataRequest(authority): getPlatformTokenInfos list = " + list);

                // The preference file and key are MD5 hashes of fixed strings, the same ones
                // getAccessToken writes with. This reads back the token and uid saved just before
                // this request, with an empty string when they are absent.
                String ss = "authorize";
                String kk = "accessToken:" + Constant.SERVER_ADDRESS;

                String name = Md5Util.md5(ss);
                String key = Md5Util.md5(kk);
                accessToken = SpUtils.get(floatActivity, name, key, "");
                userid = SpUtils.get(floatActivity, name, "uid", "");

                Log.i(TAG, "DataRequest(authority): name = " + name + ", key = " + key + ", uid = " + userid);

                // If the gateway list cannot be read, the flow stops with false before any entry
                // is deleted or written.
                if(list == null || list.code != 0) {
                    pushData(rlt, "authority");
                    return;
                }

                // keep the entry of this user, delete all others
                boolean isExistThisUser = false;
                // Keeps only the entry that matches both this uid and this platform name, and
                // deletes every other entry by its platform. For example, entries (uidA, nickA)
                // and (uidB, nickB) with userid uidA and platform nickA: the second is deleted and
                // the first is then modified.
                if(list != null && list.code == 0 && list.pInfos != null) {
                    for(int i = 0; i < list.pInfos.size(); i++)
                        if(list.pInfos.get(i).userid.equals(userid) && list.pInfos.get(i).platform.equals(platform)) {
                            isExistThisUser = true;
                        } else {
                            ResponseData responseDate = SmartHomeClient.deletePlatformTokenInfo(list.pInfos.get(i).platform);
                            Log.i(TAG, "DataRequest(authority): deletePlatformTokenInfo responseDate = " + responseDate);
                        }
                }

                Log.i(TAG, "DataRequest(authority): isExistThisUser = " + isExistThisUser);

                PlatformTokenInfo info;
                // An existing entry is updated in place; otherwise a new entry is created with the
                // same six values.
                if(isExistThisUser) {
                    info = SmartHomeClient.modifyPlatformTokenInfo(platform, accessToken, userid, refreshToken, time, expiresTime);
                    Log.i(TAG, "DataRequest(authority): modifyPlatformTokenInfo info = " + info);
                } else {
                    info = SmartHomeClient.setPlatformTokenInfo(platform, accessToken, userid, refreshToken, time, expiresTime);
                    Log.i(TAG, "DataRequest(authority): setPlatformTokenInfo info = " + info);
                }

                // The user-data push is tried only when the gateway reports code 0 for the saved
                // entry, and its boolean becomes the result.
                if(info != null && info.code == 0) {
                    rlt = userDataPush(accessToken, TimeUtil.currentdate(), userid);
                }

            } catch (Exception e) {
                Log.e(TAG, "DataRequest(authority): e = ", e);
            }

            // Also reached after an exception, so a failure partway through still reports false
            // even if some entries were already deleted.
            pushData(rlt, "authority");
        }
        else if (flag.equals("checkauthority")) {
            try{
                // Only fetches the stored entries; DataResponse decides whether they are still
                // valid.
                PlatformTokenInfoList resData = SmartHomeClient.getPlatformTokenInfos();
                pushData(resData, "checkauthority");
            } catch(Exception e) {
                Log.e(TAG, "DataRequest(checkauthority): e = ", e);
                pushData(null, "checkauthority");
            }
        }
    }

    /**
     * Receives what DataRequest pushed for each flag and runs the UI side. Every branch closes
     * waitingDialog first so a failure does not leave the spinner on screen.
     */
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("getnewdevices")) {
            try{
                if(waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                // Both finish calls are made because this response serves the first load,
                // pull-to-refresh and load-more alike.
                vPullToRefreshLayout.finishRefresh();
                vPullToRefreshLayout.finishLoadMore();
                NewDeviceList resData = (NewDeviceList)result;
                Log.i(TAG, "DataResponse(getnewdevices): lst = " + resData);
                if(resData != null && resData.code == 0) {
                    // Paging follows the server's values, not the local counter.
                    pageNo = resData.pageNo;
                    totalPage = resData.totalPage;
                    // New entries are added after the ones already loaded, and a null lst adds
                    // nothing.
                    if(resData.lst != null)
                        allItems.addAll(resData.lst);

                    // The grid is filtered again with the current search text so a new page
                    // follows the active filter. With search "lamp", a page holding "Desk lamp"
                    // and "Switch" adds only "Desk lamp". The match is a case-sensitive substring
                    // test.
                    searchItems.clear();
                    String search = etSearch.getText().toString();
                    if(TextUtils.isEmpty(search))
                        searchItems.addAll(allItems);
                    else {
                        for(int i = 0; i < allItems.size(); i++)
                            if(allItems.get(i).name != null && allItems.get(i).name.contains(search))
                                searchItems.add(allItems.get(i));
                    }

                    // Load-more stays on while pages remain. For example, pageNo 1 with totalPage
                    // 3 allows two more loads.
                    vPullToRefreshLayout.setCanLoadMore(pageNo < totalPage);
                } else {
                    // Uses the server's message when there is one and load_failed otherwise;
                    // confirming the prompt closes the whole float activity.
                    String msg = floatActivity.getString(R.string.load_failed);
                    if(resData != null && !TextUtils.isEmpty(resData.message))
                        msg = resData.message;
                    DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Dialog dialog = (Dialog)v.getTag();
                            dialog.cancel();
                            floatActivity.exit();
                        }
                    });
                }
                // Runs on both the success and failure paths so the grid always matches
                // searchItems.
                itemsAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                Log.e(TAG, "", e);
            }
        }
        else if (flag.equals("adddevice")) {
            ResponseData resData = (ResponseData)result;
            Log.i(TAG, "DataResponse(adddevice): response = " + resData);
            if(waitingDialog != null) {
                waitingDialog.cancel();
                waitingDialog = null;
            }
            // On success the message field holds JSON. Each getString throws when its key is
            // missing, which ends in the catch before exit, so the page stays open and nothing is
            // installed.
            if(resData != null && resData.code == 0) {
                try{
                    JSONObject response = new JSONObject(resData.message);
                    String manufacturer = response.getString("manufacturer");
                    String deviceModel = response.getString("deviceModel");
                    String deviceType = response.getString("deviceType");
                    String appId = response.getString("appId");
                    String appName = response.getString("appName");
                    String appServiceURL = response.getString("appServiceURL");
                    String appIconURL = response.getString("appIconURL");
                    String appVersion = response.getString("appVersion");
                    String appDownloadURL = response.getString("appDownloadURL");
                    String guideURL = response.getString("guideURL");
                    // installId is optional; optString returns null when it is absent, so no
                    // parameter is appended.
                    String installId = response.optString("installId", null);

                    // The float page is closed before the guide page opens.
                    floatActivity.exit();
                    // The guide address comes from CommUtil.fmtGWUrl with guideURL and appId, and
                    // installId is added as one more query parameter with a leading "&".
                    String url = CommUtil.fmtGWUrl(guideURL, appId);
                    if(installId != null)
                        url += "&installId=" + installId;
                    Log.i(TAG, "DataResponse(adddevice): url = " + url);

                    // Config for the web page: the app name as title, the built url, a hidden
                    // title bar, the callback name "installed", and a cleared cache.
                    Map cfgMap = new HashMap();
                    cfgMap.put("title", appName);
                    cfgMap.put("url", url);
                    cfgMap.put("hidetitle", true);
                    cfgMap.put("callback", "installed");
                    cfgMap.put("clearcache", true);
                    LCWebPage.getInstance().load(cfgMap);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The failure text is add_failed, followed by the server message in parentheses on
                // a new line when one exists.
                String msg = floatActivity.getString(R.string.add_failed);
                if(resData != null && !TextUtils.isEmpty(resData.message))
                    msg = msg + "\n(" + resData.message + ")";

                DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = (Dialog)v.getTag();
                        dialog.cancel();
                        floatActivity.exit();
                    }
                });
            }
        }
        else if (flag.equals("authority")) {
            if(waitingDialog != null) {
                waitingDialog.cancel();
                waitingDialog = null;
            }

            // This flag always carries a Boolean, because DataRequest pushes rlt on every path of
            // its branch.
            boolean rlt = (boolean)result;
            Log.i(TAG, "DataResponse(authority): rlt = " + rlt);
            // On success the token is registered with the SDK, the uid is saved under "jd_userid"
            // and JDDevicePage opens. reSsetOICCloudUrl runs after that even if those steps threw.
            if(rlt) {
                try {
                    AuthorizeManager.getInstance();
                    AuthorizeManager.registerAccessToken(accessToken);

                    SettingUtil.putString(floatActivity, "jd_userid", userid);
                    JDDevicePage.getInstance().load(userid);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                MainActivity.getInstance().reSsetOICCloudUrl();
            } else {
                toastShort("授权失败");
            }
        }
        else if (flag.equals("checkauthority")) {
            if(waitingDialog != null) {
                waitingDialog.cancel();
                waitingDialog = null;
            }

            PlatformTokenInfoList list = (PlatformTokenInfoList)result;
            Log.i(TAG, "DataResponse(checkauthority): list = " + list);

            // -1: failed to load from gateway, 0: authorization needed, 1: still valid
            int rlt = -1;

            try {
                // A null list throws here and the catch leaves rlt at -1, so a failed gateway call
                // ends in the gateway-failure prompt.
                if(list.code == 0) {
                    if(list.pInfos.size() > 0) {
                        PlatformTokenInfo pi = list.pInfos.get(0);

                        // The stored time and expiry are in seconds, so their sum is turned into
                        // milliseconds before it is compared with the clock. For example, time
                        // 1000 and expiresTime 3600 give 4,600,000 ms.
                        long time = (pi.time + pi.expiresTime) * 1000L;

                        Log.i(TAG, "DataResponse(checkauthority): time = " + TimeUtil.ms2date(time));

                        if(time < System.currentTimeMillis()) {
                            rlt = 0;
                        } else {
                            // A still-valid entry becomes the current session. Only the first
                            // entry in the list is examined.
                            rlt = 1;
                            this.user = pi.platform;
                            this.userid = pi.userid;
                            this.accessToken = pi.accessToken;
                        }

                    } else {
                        rlt = 0;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Same steps as a successful "authority" response, without the cloud URL reset.
            if(rlt > 0) {
                try {
                    AuthorizeManager.getInstance();
                    AuthorizeManager.registerAccessToken(accessToken);

                    SettingUtil.putString(floatActivity, "jd_userid", userid);
                    JDDevicePage.getInstance().load(userid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(rlt == 0) {
                // Expired or absent authorization starts the SDK authorize flow, and its result
                // arrives through mCallback.
                AuthorizeManager manager = AuthorizeManager.getInstance();
                manager.authorize("YOUR_JD_APP_KEY", "https://127.0.0.1:8989/app_redirect", "YOUR_JD_APP_SECRET", mCallback);
            } else {
                // Only -1 reaches this branch. The prompt just closes itself and the device page
                // stays open.
                String msg = floatActivity.getString(R.string.load_authorize_failed_from_gw);
                DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog dialog = (Dialog)v.getTag();
                        dialog.cancel();
                    }
                });
            }
        }
    }

    /**
     * Gives the current-page slot back to the page saved in OnLoadpage and drops the loaded lists;
     * session fields and paging counters are kept.
     */
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        AbstractPage.currentPage = previousPage;
        allItems.clear();
        searchItems.clear();
    }

    /**
     * Only logs; this page reacts to no broadcast flags.
     */
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
    }

    /**
     * Shared by the back button and the two reauthorize dialog buttons. The dialog buttons cancel
     * the dialog field that showReauthorizeDialog set.
     */
    @Override public void onClick(View v) {
        if(v.getId() == R.id.newdevice_title_back) {
            floatActivity.exit();
        }
        else if (v.getId() == R.id.dialog_reauthorize_exit) {
            dialog.cancel();
        } else if (v.getId() == R.id.dialog_reauthorize_ok) {
            dialog.cancel();

            AuthorizeManager manager = AuthorizeManager.getInstance();
            // Reauthorizing uses the same authorize call and callback as an expired check.
            manager.authorize("YOUR_JD_APP_KEY", "https://127.0.0.1:8989/app_redirect", "YOUR_JD_APP_SECRET", mCallback);
        }
    }

    /**
     * Receives the authorization code and state from the SDK flow and exchanges them for a token.
     */
    private AuthorizeCallback mCallback = new AuthorizeCallback() {

        @Override
        public void onResponse(final String code, final String state) {

            Log.i(TAG, "onResponse(): authorize code received");

            getAccessToken(code,state);
        }
    };

    /**
     * Does two jobs as the user types: onTextChanged fills and shows the suggestion popup, and
     * afterTextChanged refilters the grid.
     */
    class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i(TAG, "beforeTextChanged(): s = " + s);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i(TAG, "onTextChanged(): s = " + s);
            // Non-empty text collects every loaded name that contains it, duplicates included, and
            // shows or refreshes the popup; empty text hides the popup.
            if(s.length() > 0) {
                deviceModelList.clear();
                for(int i = 0; i < allItems.size(); i++) {
                    String model = allItems.get(i).name;
                    if (model != null && model.contains(s))
                        deviceModelList.add(model);
                }
                showListPopupWindow(deviceModelList);
            } else {
                hideListPopupWindow();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.i(TAG, "afterTextChanged(): s = " + s);
            // Empty text shows all loaded devices again; anything else keeps devices whose name
            // contains the text, case-sensitive, and skips null names.
            if (s.length() == 0) {
                searchItems.clear();
                searchItems.addAll(allItems);
                itemsAdapter.notifyDataSetChanged();
            } else {
                searchItems.clear();
                String key = s.toString();
                for(int i = 0; i < allItems.size(); i++) {
                    if(allItems.get(i).name != null && allItems.get(i).name.contains(key))
                        searchItems.add(allItems.get(i));
                }

                itemsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads deviceModelList live, so its row count changes as soon as the watcher rebuilds that
     * list.
     */
    class PopListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deviceModelList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceModelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows skip inflation and the layout scaling, which the first inflation
            // already applied.
            if (convertView == null) {
                view = LayoutInflater.from(floatActivity).inflate(R.layout.poplist_item, parent, false);
                Base360Util.setViewLayoutParames(view.findViewById(R.id.poplist_item_title));
            } else {
                view = convertView;
            }

            TextView textView = (TextView)view.findViewById(R.id.poplist_item_title);
            textView.setText(deviceModelList.get(position));

            return view;
        }
    }

    /**
     * Draws searchItems as icon tiles; positions match the indexes the grid tap handler uses.
     */
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchItems.size();
        }

        @Override
        public Object getItem(int position) {
            return searchItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView(): position = " + position);
            View view;
            ViewHolder viewHolder;
            // The holder rides on the view tag so a recycled cell skips its findViewById lookups.
            if (convertView == null) {
                view = LayoutInflater.from(floatActivity).inflate(R.layout.newdevice_item, parent, false);
                Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_item_image));
                Base360Util.setViewLayoutParames(view.findViewById(R.id.newdevice_item_text));
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView)view.findViewById(R.id.newdevice_item_image);
                viewHolder.textView = (TextView)view.findViewById(R.id.newdevice_item_text);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder)view.getTag();
            }
            viewHolder.textView.setText(searchItems.get(position).name);
            // The default image is set first so a recycled cell does not keep the previous
            // device's icon while ImageCache loads the new one.
            viewHolder.imageView.setImageResource(R.drawable.device_default);

            // The special tile at position 0 gets the fixed icon resource instead of a remote one.
            if(position == 0 && searchItems.get(position).name.equals(floatActivity.getString(R.string.device_jd))) {
                viewHolder.imageView.setImageResource(R.drawable.icon_jd);
            } else {
                // Every other tile loads its iconURL through ImageCache, which also receives the
                // device's appId.
                ImageCache.getInstance().loadImage(searchItems.get(position).iconURL, viewHolder.imageView, searchItems.get(position).appId);
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView textView;
        }
    }

    /**
     * Builds and shows the popup only when no reference is held; later calls just notify its
     * adapter, which reads deviceModelList directly. The list argument is only logged.
     */
    private void showListPopupWindow(List<String> list) {
        Log.i(TAG, "showListPopupWindow(): listPopupWindow = " + listPopupWindow + ", list.size() = " + list.size());
        if (listPopupWindow == null) {
            listPopupWindow = new ListPopupWindow(floatActivity);
            popListAdapter = new PopListAdapter();
            listPopupWindow.setAdapter(popListAdapter);
            listPopupWindow.setAnchorView(etSearch);
            listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(TAG, "onItemClick(): position = " + position);

                    // setText runs the watcher at once while listPopupWindow is still set, so it
                    // only refreshes the popup. Dismissing and nulling afterwards closes it, and
                    // the next typing builds a new one.
                    String model = deviceModelList.get(position);
                    etSearch.setText(model);
                    listPopupWindow.dismiss();
                    listPopupWindow = null;

                    searchItems.clear();
                    for(int i = 0; i < allItems.size(); i++) {
                        if(allItems.get(i).name != null && allItems.get(i).name.contains(model))
                        searchItems.add(allItems.get(i));
                    }

                    itemsAdapter.notifyDataSetChanged();
                }
            });
            listPopupWindow.show();
        } else {
            popListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses the popup and drops the reference so the next non-empty text creates a new one.
     */
    private void hideListPopupWindow() {
        Log.i(TAG, "hideListPopupWindow(): listPopupWindow = " + listPopupWindow);
        if(listPopupWindow != null) {
            listPopupWindow.dismiss();
            listPopupWindow = null;
        }
    }

    /**
     * Builds a full-screen centered dialog whose exit and OK buttons are handled by onClick. The
     * dialog is stored in the dialog field so onClick can cancel it.
     */
    private void showReauthorizeDialog(String user) {
        try{
            DialogCall call = new DialogCall () {
                public void call(Dialog dialog) {
                    try {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_reauthorize));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_reauthorize_exit));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_reauthorize_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_reauthorize_text));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_reauthorize_ok));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_reauthorize), ViewUtil.getBackGround(0xffffffff, 15));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_reauthorize_ok), ViewUtil.getBackGround(0xff6b81e5, 45));
                        dialog.findViewById(R.id.dialog_reauthorize_exit).setOnClickListener(NewDevicePage.this);
                        dialog.findViewById(R.id.dialog_reauthorize_ok).setOnClickListener(NewDevicePage.this);
                        dialog.findViewById(R.id.dialog_reauthorize_ok).setTag(dialog);
                        // The user name goes into fmt_authorize_user and is set in brackets
                        // between the no-device notice and the reauthorize question.
                        String auth = String.format(floatActivity.getString(R.string.fmt_authorize_user), user);
                        String text = String.format("%s\n\n[%s]\n\n%s", floatActivity.getString(R.string.no_jddevice_in_gw), auth, floatActivity.getString(R.string.confirm_reauthorize));
                        ((TextView) dialog.findViewById(R.id.dialog_reauthorize_text)).setText(text);
                    } catch(Exception e) {
                        Log.e(TAG, "", e);
                        ErrWindow.getInstance().open(floatActivity.getApplicationContext(), e);
                    }
                }
            } ;
            dialog = new SelvemexDialog(floatActivity, R.layout.dialog_reauthorize, call);
            dialog.setGravityDirection(Gravity.CENTER);
            dialog.setWidth(Base360Util.getScreenWidth(false));
            dialog.setHeight(Base360Util.getScreenHeight(false));
            dialog.show();
        }catch(Exception e){
            Log.e(TAG,"showComfirmDeleteDialog",e);
        }
    }

    //注册用户
    private void registerAccessToken(String tk) {
        // The getInstance call comes before the static registration, in the same order
        // DataResponse uses.
        AuthorizeManager.getInstance();
        AuthorizeManager.registerAccessToken(tk);
    }

    //获取accessToken
    private void getAccessToken(String code, String state) {
        // Exchanges the authorization code at the token endpoint through NetManager.post. On
        // success it saves the token and uid under the hashed preference names that the
        // "authority" request reads back, registers the token, and runs "authority".
        String url = String.format("https://smartopen.jd.com/oauth/token?grant_type=authorization_code&client_id=%s&redirect_uri=%s&code=%s&state=%s&client_secret=%s", "YOUR_JD_APP_KEY", "https://127.0.0.1:8989/app_redirect", code, "YOUR_JD_APP_SECRET", "YOUR_JD_APP_SECRET");
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("code", code);
        parameters.put("state", state);
        NetManager.post(url, parameters, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "getAccessToken onSuccess");
                try {
                    JSONObject responseObject = new JSONObject(response);
                    final String accessToken = responseObject.optString("access_token");
                    final String uid = responseObject.optString("uid");
                    final String user_nick = responseObject.optString("user_nick");
                    final String refreshToken = responseObject.optString("refresh_token");
                    // optLong gives 0 when a field is missing, and that 0 is passed on as the time
                    // or expiry.
                    final long time = responseObject.optLong("time");
                    final long expiresTime = responseObject.optLong("expires_in");
                    // A response without an access token counts as a failed authorization; only a
                    // toast is shown.
                    if (!TextUtils.isEmpty(accessToken)) {
                        //登录成功
                        String ss = "authorize";
                        String kk ="accessToken:" + Constant.SERVER_ADDRESS;

                        String name = Md5Util.md5(ss);
                        String key = Md5Util.md5(kk);

                        Log.i(TAG, "getAccessToken onSuccess Constant.SERVER_ADDRESS = " + Constant.SERVER_ADDRESS);

                        SpUtils.put(floatActivity, name, key, accessToken);
                        SpUtils.put(floatActivity, name, "uid", uid);
                        registerAccessToken(accessToken);

                        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
                        // The argument order must match what the "authority" branch reads as
                        // prames[1] to prames[4]. time and expiresTime are boxed as Long to suit
                        // its casts.
                        execute("authority", user_nick, refreshToken, time, expiresTime);

                    } else {
                        toastShort("授权失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toastShort("授权失败");
                }
            }

            @Override
            public void onFailure(String response) {
                Log.i(TAG, "getAccessToken onFailure response = " + response);
                toastShort("授权失败");
            }
        });
    }

    /**
     * Sends a signed user-data push to the platform router and returns true only when both the
     * HTTP call and the nested response code report 0.
     */
    private boolean userDataPush(String token, String timestamp, String feedid) throws Exception {
        Log.i(TAG, "userDataPush(): timestamp = " + timestamp + ", uid = " + feedid);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg_type", "user.msg");//消息类型：user.msg 用户消息

        // A TreeMap keeps the parameters sorted by key, and generalSign receives them in that
        // order.
        Map<String, String> paramMap = new TreeMap<>();
        //公共参数
        paramMap.put("app_key", "YOUR_JD_APP_KEY");
        //授权令牌，通过accessToken接口获得
        paramMap.put("access_token", token);
        //API接口名称
        paramMap.put("method", "jingdong.smart.api.datapush.user");
        //时间戳
        paramMap.put("timestamp", timestamp);
        //版本号
        paramMap.put("v", "2.0");
        // The JSON payload holds only the message type and is signed along with the public
        // parameters.
        paramMap.put("360buy_param_json", jsonObject.toString());
        //生成签名
        String sign = JDUserSample.generalSign(paramMap);
        Log.i(TAG, "userDataPush(): sign = " + sign);

        //请求URL
        String requestUrl = String.format("%s?app_key=%s&sign=%s&timestamp=%s&v=2.0&method=%s&access_token=%s&feed_id=%s", "https://smartopen.jd.com/routerjson", "YOUR_JD_APP_KEY", sign, URLEncoder.encode(timestamp, "utf-8"), "jingdong.smart.api.datapush.user", token, feedid);

        //请求BODY
        String body = String.format("app_key=%s&sign=%s&timestamp=%s&v=2.0&method=%s&access_token=%s&360buy_param_json=%s", "YOUR_JD_APP_KEY", sign, URLEncoder.encode(timestamp, "utf-8"), "jingdong.smart.api.datapush.user", token, URLEncoder.encode(jsonObject.toString(), "utf-8"));

        // The same sign goes in both URL and body. Timestamp and JSON payload are URL-encoded in
        // the body, and feed_id is sent only in the URL.
        HTTPResponseData responseData = HttpClient.request(requestUrl, "post", body, "application/x-www-form-urlencoded");
        Log.i(TAG, "userDataPush response = " + responseData);
        // A non-zero transport code, a parse error or any nested code other than "0" all end in
        // false.
        if(responseData.code == 0) {
            try{
                JSONObject response = new JSONObject(responseData.message);
                JSONObject data = response.getJSONObject("jingdong_smart_api_datapush_user_response");
                String code = data.optString("code");
                Log.i(TAG, "userDataPush code = " + code);
                if(code.equals("0")) {
                    return true;
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Shows msg as a toast on the float activity; every authorization failure message goes through
     * here.
     */
    private void toastShort(String msg) {
        ToastUtil.showToast(floatActivity, msg);
    }
}

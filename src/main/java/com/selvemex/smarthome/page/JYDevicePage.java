/*
 * Loads the user's device tree from the home gateway over HTTP, parses the JSON reply into a
 * UserDeviceList, and renders one row for each inner device whose access type matches. It also
 * revokes the authorization by deleting every platform token. Each action runs as a string flag:
 * execute(flag) leads to DataRequest, which hands its result to pushData with the same flag, and
 * DataResponse branches on that flag to update the UI. A waiting dialog is opened before a request
 * and dismissed in DataResponse. OnLoadpage saves the page that was current, and close restores
 * it.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.AccessDevice;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.ErrorInfo;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.bean.UserDeviceList;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClientBySocket;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Lists the devices with access type "jd" and lets the user revoke the platform authorization
public class JYDevicePage extends FloatPage implements View.OnClickListener {
    /**
     * Log tag used by every log call in this page.
     */
    private String TAG = JYDevicePage.class.getSimpleName();
    /**
     * Single shared instance, so the fields below survive between loads and OnLoadpage must reset
     * the list and page counter each time.
     */
    private static JYDevicePage instancePage = null;

    /**
     * Compared exactly, case-sensitively, against Device.accessType in showNewDevice; only
     * matching inner devices get a row.
     */
    private static final String accessType = "jd";
    private PullToRefreshLayout vPullToRefreshLayout;
    private LinearLayout vList;
    /**
     * Cleared before every full reload and again in close.
     */
    private List<NewDevice> jdNewDevices = new ArrayList<NewDevice>();
    private CompoundButton cbSelect;
    /**
     * Page that was current when this one loaded; close restores it, and a successful unauthorize
     * updates it if it is an AuthorizePage.
     */
    private AbstractPage previousPage;
    private String userid;
    /**
     * Set to null after it is cancelled. A pull-to-refresh shows no dialog, so DataResponse must
     * null-check it on the device path.
     */
    private SelvemexDialog waitingDialog;

    /**
     * Private so that instances come only from getInstance.
     */
    private JYDevicePage(){
    }

    /**
     * Creates the page on the first call and returns that same object on every later call.
     */
    public static JYDevicePage getInstance() {
        if (instancePage == null)
            instancePage = new JYDevicePage();

        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception{
        // The old currentPage must be read before it is overwritten, or close would restore this
        // page instead of the previous one.
        previousPage = currentPage;
        currentPage = this;
        // The inherited data is cast to String; any other type throws ClassCastException and
        // aborts the load.
        userid = (String)data;
        View v = activity.getLayoutInflater().inflate(R.layout.jydevice, null);
        activity.addView(v);

        vList = (LinearLayout) v.findViewById(R.id.jydevice_list);
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_pulltorefresh));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_list));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_btn));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jydevice_unauthorize));

        // Rounded backgrounds: a white list with radius 8 and a colored unauthorize button with
        // radius 22, both scaled through Base360Util.getCornetRadius.
        ViewUtil.setBackground(v.findViewById(R.id.jydevice_list), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.jydevice_unauthorize), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));

        v.findViewById(R.id.jydevice_title_back).setOnClickListener(this);
        v.findViewById(R.id.jydevice_unauthorize).setOnClickListener(this);

        // Shown only for the first load; the getnewdevices branch of DataResponse cancels it.
        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
        // Start from page 0 with an empty list so that a reload never appends to rows from an
        // earlier visit.
        pageNo = 0;
        jdNewDevices.clear();
        execute("getnewdevices");

        vPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.jydevice_pulltorefresh);
        // Load-more is turned off, so only the pull-down refresh can trigger more requests.
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // A refresh repeats the initial reset and fetch but shows no waiting dialog.
                pageNo = 0;
                jdNewDevices.clear();
                execute("getnewdevices");
            }

            @Override
            public void loadMore() {
                // Advances only while pageNo is below totalPage; with both at 0 this does nothing.
                if (pageNo < totalPage) {
                    pageNo++;
                    execute("getnewdevices");
                }
            }
        });
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // The first argument is the flag. Each branch passes it back to pushData so that
        // DataResponse takes the matching branch.
        String flag = prames[0].toString();
        if (flag.equals("getnewdevices")) {
            UserDeviceList userDeviceList = null;

            try {
                // With no host configured, no request is made and userDeviceList stays null, which
                // DataResponse shows as a load failure.
                if (SDKConfig.host != null){
                    // The %d conversion requires SDKConfig.port to be an integer type; otherwise
                    // format throws and the catch below pushes null.
                    String url = String.format("http://%s:%d/home/devices/users?vpnaccount=%s&vpnpassword=%s",SDKConfig.host,SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
                    url = SmartHomeHelper.convertGWUrl(url);
                    Log.i(TAG, "DataRequest(getnewdevices): host = " + SDKConfig.host);
                    HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
                    Log.i(TAG, "DataRequest(getnewdevices): httpResponseData = " + httpResponseData);

                    // Only a transport code of 0 gets parsed; any other code leaves the result
                    // null.
                    if(httpResponseData.code == 0){
                        userDeviceList = getUserDevices(httpResponseData.message);
                    }
                }
                // The result is pushed even when it is null, so DataResponse always runs and can
                // close the dialog and end the refresh.
                pushData(userDeviceList, "getnewdevices");
            }catch (Exception e){
                Log.e(TAG, "", e);
                pushData(null, "getnewdevices");
            }

        }else if (flag.equals("unauthorize")) {
            try {
                // Fetches every platform token and deletes them one by one. The first failed
                // deletion pushes false and stops, and tokens deleted before it stay deleted. A
                // code-0 list with no entries counts as success.
                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                Log.i(TAG, "DataRequest(unauthorize): getPlatformTokenInfos list = " + list);
                // A null list or a nonzero code counts as failure before any deletion is tried.
                if (list != null && list.code == 0) {
                    for (int i = 0; i < list.pInfos.size(); i++) {
                        ResponseData responseData = SmartHomeClient.deletePlatformTokenInfo(list.pInfos.get(i).platform);
                        Log.i(TAG, "DataRequest(unauthorize): deletePlatformTokenInfo responseData = " + responseData);
                        if (responseData == null || responseData.code != 0){
                            pushData(false, "unauthorize");
                            return;
                        }
                    }
                }else{
                    pushData(false, "unauthorize");
                    return;
                }
                // Reached only when every deletion returned code 0.
                pushData(true, "unauthorize");
            }catch (Exception e){
                Log.e(TAG, "", e);
                pushData(false, "unauthorize");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("getnewdevices")) {
            try {
                if (waitingDialog != null){
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                // Both finish calls run whichever gesture started the request, so neither
                // indicator is left spinning.
                vPullToRefreshLayout.finishRefresh();
                vPullToRefreshLayout.finishLoadMore();
                UserDeviceList lst = (UserDeviceList)result;
                Log.i(TAG, "DataResponse(getnewdevices): lst = " + lst);
                // Failure case: the server message is shown if present, otherwise the load_failed
                // string; for example, a null result shows load_failed. Confirming the prompt
                // closes the page.
                if (lst == null || lst.code != 0) {
                    String msg = floatActivity.getString(R.string.load_failed);
                    if (lst != null && !TextUtils.isEmpty(lst.message))
                        msg = lst.message;

                    DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The prompt's button carries its Dialog in the view tag, and the
                            // Dialog is taken from there to cancel it.
                            Dialog dialog = (Dialog)v.getTag();
                            dialog.cancel();

                            floatActivity.exit();
                        }
                    });
                }else
                    vPullToRefreshLayout.setCanLoadMore(false);

                // Called on failure too. For null it clears the rows and returns, so stale rows
                // are removed before the prompt appears.
                showNewDevice(lst);
            }catch (Exception e){
                Log.e(TAG, "", e);
            }

        }else if(flag.equals("unauthorize")) {
            // No null check is needed here: onClick always creates this dialog right before
            // execute("unauthorize").
            waitingDialog.cancel();
            waitingDialog = null;
            // DataRequest pushes only Boolean values on this flag, so the unboxing cast holds.
            boolean rlt = (Boolean)result;
            Log.i(TAG, "DataResponse(unauthorize): rlt = " + rlt);
            if (rlt) {
                String msg = floatActivity.getString(R.string.unauthorize_success);
                DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Exits this page, then marks the previous AuthorizePage as no longer
                        // authorized.
                        floatActivity.exit();
                        if (previousPage instanceof AuthorizePage)
                            ((AuthorizePage)previousPage).setAuthorityStauts(false);
                    }
                });
            }else {
                String msg = floatActivity.getString(R.string.unauthorize_failed);
                // The failure prompt has no listener, so the user stays on this page and can
                // retry.
                DialogUtil.showPromptDialog(floatActivity, msg, null);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Puts back the page that was current when OnLoadpage ran.
        AbstractPage.currentPage = previousPage;
        jdNewDevices.clear();
    }

    @Override
    public void onReceive(int flag, Object data) {
        // Only logs; this page ignores broadcast data.
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity requestedActivity, int requestCode, int resultCode, Intent resultdata) throws Exception {
        // Only logs; this page starts no activity for a result.
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    @Override
    public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        // Only logs; this page requests no permissions.
        Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.jydevice_title_back) {
            floatActivity.exit();

        }else if(v.getId() == R.id.jydevice_unauthorize){
            // This page is passed as the confirm listener, so the dialog's yes button comes back
            // into this method with the id dialog_confirm_yes.
            DialogUtil.showConfirmDialog(floatActivity, floatActivity.getString(R.string.unauthorize),
                    floatActivity.getString(R.string.confirm_unauthorize),
                    floatActivity.getString(R.string.unauthorize),
                    floatActivity.getString(R.string.think_again),
                    this,
                    null,
                    null);

        }else if(v.getId() == R.id.dialog_confirm_yes){
            // Closes the confirm dialog before the waiting dialog opens, so only one dialog is
            // shown at a time.
            Dialog dialog = (Dialog)v.getTag();
            dialog.cancel();

            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("unauthorize");

        }
    }

    /**
     * Page index reset to 0 on load and refresh; only loadMore increments it.
     */
    private int pageNo = 0;
    private static final int NUM_IN_PAGE = 50;
    private int totalPage;
    private List<Map> mDeviceList = new ArrayList<>();
    /**
     * Rebuilds the rows from scratch. A user entry is skipped when its type flag is true or it has
     * no inner devices, and within each remaining entry only devices whose accessType equals "jd"
     * get a row. For example, an entry with type false and three inner devices, one of them "jd",
     * yields one row.
     */
    private void showNewDevice(UserDeviceList lst){
        vList.removeAllViews();

        if (lst == null)
            return;

        for (int i = 0; i < lst.lst.size(); i++) {
            UserDevice userDevice = lst.lst.get(i);

            if (userDevice.type || userDevice.innerDevices.size() == 0)
                continue;

            for (int j = 0; j < userDevice.innerDevices.size(); j++) {
                Device d = userDevice.innerDevices.get(j);

                // accessType is never null for parsed data, because getUserDevices reads it with
                // getString, which throws when the key is missing.
                if(!d.accessType.equals(accessType))
                    continue;

                View vItem = floatActivity.getLayoutInflater().inflate(R.layout.jydevice_item, null);
                vList.addView(vItem);

                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.jydevice_item));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.jydevice_item_div));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.jydevice_item_icon));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.jydevice_item_title));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.jydevice_item_line));

                ImageView imageView = (ImageView) vItem.findViewById(R.id.jydevice_item_icon);
                TextView textView = (TextView) vItem.findViewById(R.id.jydevice_item_title);

                textView.setText(d.name);

                // The icon is fetched through the shared ImageCache, with the device id passed
                // alongside the URL and the target view.
                ImageCache.getInstance().loadImage(d.iconURL, imageView, d.id);
            }
        }
    }

    /**
     * Parses a JSON array of user entries, each holding an innerDevices array. Keys read with
     * getString, getBoolean or getJSONArray are required, and a missing one throws JSONException.
     * Optional keys are guarded by has(). Empty or null text returns null, which DataResponse
     * reports as a failure.
     */
    private UserDeviceList getUserDevices(String data) {
        String deviceTypeKey = "deviceType";
        String appIdKey = "appId";
        String appVersionKey = "appVersion";
        String privateDataKey = "privateData";
        String resourcesKey = "resources";
        String accessDevicesKey = "accessDevices";
        if (TextUtils.isEmpty(data))
            return null;

        UserDeviceList responseData = new UserDeviceList();
        try {
            // Code 0 is set first and replaced with 1 if parsing throws. Entries added before the
            // error stay in lst.
            responseData.code = 0;

            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                UserDevice ud = new UserDevice();
                ud.id = user.getString("id");
                ud.location = user.getString("location");
                ud.region = user.getString("region");
                ud.type = user.getBoolean("type");
                JSONArray arrayInnerDevices = user.getJSONArray("innerDevices");
                for (int k = 0; k < arrayInnerDevices.length(); k++) {
                    JSONObject j = arrayInnerDevices.getJSONObject(k);
                    Device d = new Device();
                    d.id = j.getString("id");
                    d.name = j.getString("name");
                    d.location = j.getString("location");
                    d.iconURL = j.getString("iconURL");
                    d.online = j.getBoolean("online");
                    d.version = j.getString("version");
                    if (j.has("serviceURL")){
                        d.serviceURL = j.getString("serviceURL");
                    }
                    // Copies the type strings into a String array in the same order.
                    JSONArray types = j.getJSONArray("type");
                    d.type = new String[types.length()];
                    for (int n=0; n<types.length(); n++) {
                        d.type[n] = types.getString(n);
                    }
                    d.deviceType = j.getString(deviceTypeKey);
                    d.appId = j.getString(appIdKey);
                    d.appVersion = j.getString(appVersionKey);
                    d.accessType = j.getString("accessType");
                    if (j.has("region"))
                        d.region = j.getString("region");
                    if (j.has("sn")) {
                        d.sn = j.getString("sn");
                    }
                    if (j.has("mac")) {
                        d.mac = j.getString("mac");
                    }
                    if (j.has(accessDevicesKey)){
                        JSONArray accessDevices = j.getJSONArray(accessDevicesKey);
                        // The array is allocated only when accessDevices has at least one entry.
                        if (accessDevices.length() > 0){
                            d.accessDevices = new AccessDevice[accessDevices.length()];
                            for (int a=0; a<accessDevices.length(); a++){
                                AccessDevice ad = new AccessDevice();
                                ad.id = accessDevices.getJSONObject(a).getString("id");
                                ad.name = accessDevices.getJSONObject(a).getString("name");
                                d.accessDevices[a] = ad;
                            }
                        }
                    }
                    if (j.has(privateDataKey)) {
                        d.privateData = j.getString(privateDataKey);
                    }
                    if (j.has(resourcesKey)){
                        JSONArray arrayR = j.getJSONArray(resourcesKey);
                        if (arrayR.length() > 0){
                            d.resources = new DeviceResource[arrayR.length()];
                            for (int r=0; r<arrayR.length(); r++){
                                DeviceResource dr = new DeviceResource();
                                JSONObject resource = arrayR.getJSONObject(r);
                                JSONArray type = resource.getJSONArray("type");
                                // The resource type is kept as the JSON text of its array; a
                                // two-element array ["x","y"] becomes that same bracketed string.
                                dr.type = type.toString();
                                if (resource.has("href")){
                                    dr.href = resource.getString("href");
                                }
                                dr.action = resource.getString("action");
                                if (resource.has("tagFuncDesc")) {
                                    dr.tagFuncDesc = resource.getString("tagFuncDesc");
                                }
                                if (resource.has("ins")){
                                    // ins is set only when present, and getInt throws if the value
                                    // is not numeric.
                                    dr.ins = resource.getInt("ins");
                                }
                                d.resources[r] = dr;
                            }
                        }
                    }
                    ud.innerDevices.add(d);
                }
                // Users and their inner devices are appended in JSON order, which showNewDevice
                // keeps when adding rows.
                responseData.lst.add(ud);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Marks the whole result as failed with the JSON-format error code and message, so
            // DataResponse shows that message.
            responseData.code = 1;
            responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
            responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
        }
        return responseData;
    }
}

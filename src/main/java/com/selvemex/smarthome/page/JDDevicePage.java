/*
 * Shows a paged grid of new devices for the "jd" access type, fetched through SmartHomeClient, and
 * lets the user start adding one or revoke platform authorizations. OnLoadpage builds the view and
 * starts the first "getnewdevices" request. Each request is named by a string flag: DataRequest
 * uses it to pick a SmartHomeClient call and hands the result to pushData under the same flag, and
 * DataResponse branches on that flag to update the UI. The paging state (pageNo, totalPage) and
 * the accumulated jdNewDevices list are shared by the pull-to-refresh listener, the request and
 * the response, and showNewDevice redraws the whole grid from that list after each reply. onClick
 * routes taps from the title buttons, from confirm dialogs that were given this page as listener,
 * and from grid cells, whose tag carries their NewDevice.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.LocationUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.JDDevice;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.NewDeviceList;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener, so title buttons, grid cells and the confirm dialog's yes button
 * all arrive in the one onClick method below.
 */
public class JDDevicePage extends FloatPage implements View.OnClickListener {

    /**
     * Single shared instance, created on the first getInstance call and reused on later loads, so
     * fields such as jdNewDevices and pageNo keep their values between visits unless they are
     * reset.
     */
    private static JDDevicePage instancePage = null;

    private String TAG = JDDevicePage.class.getSimpleName();
    /**
     * Page size sent with every list request; the server's pageNo and totalPage in the reply
     * decide whether more pages can be fetched.
     */
    private static final int NUM_IN_PAGE = 50;
    /**
     * Access type passed to SmartHomeClient.getNewDevices so that only devices for this platform
     * are listed.
     */
    private static final String accessType = "jd";

    /**
     * Creates the page lazily and returns that same object on every later call.
     */
    public static JDDevicePage getInstance()
    {
        if (instancePage == null)
            instancePage = new JDDevicePage();
        return instancePage;
    }

    private JDDevicePage()
    {
    }

    /**
     * Page that was current when this one loaded; close puts it back as AbstractPage.currentPage.
     */
    private AbstractPage previousPage;
    /**
     * Devices from every page fetched so far, in fetch order; it is cleared on load, on refresh
     * and on close, and read by showNewDevice and by the addjddevice lookup.
     */
    private List<NewDevice> jdNewDevices = new ArrayList<>();
    private RelativeLayout vList;
    private PullToRefreshLayout vPullToRefreshLayout;
    /**
     * Progress dialog shown before a request; the matching DataResponse branch cancels it and sets
     * it back to null.
     */
    private SelvemexDialog waitingDialog;
    private CompoundButton cbSelect;
    /**
     * Index of the page last requested, starting at 0; each successful reply overwrites it with
     * the server's pageNo.
     */
    private int pageNo = 0;
    /**
     * Page count from the last successful reply; loadMore only advances while pageNo is below it.
     */
    private int totalPage;
    /**
     * User id taken from the page data; it is appended to the guide URL and handed to
     * TestAddNewDevicePage.
     */
    private String userid;

    @Override
    public void ConfigurationChanged(int flag) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Remembers the page that was current so close can restore it, then marks this page as
        // current.
        previousPage = currentPage;
        currentPage = this;

        // The page's data object must be a String here, otherwise the cast throws and loading
        // fails.
        userid = (String) data;

        // Inflated without a parent and added to the activity; each title, list and button view
        // then has its layout params adjusted by Base360Util.
        View v = activity.getLayoutInflater().inflate(R.layout.jddevice, null);
        activity.addView(v);

        vList = v.findViewById(R.id.jddevice_list);
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_title_testaddnewdevice));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_pulltorefresh));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_list));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_btn));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_unauthorize));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.jddevice_ok));
        // Both action buttons share one rounded background built from the same colour and a corner
        // radius derived from 22 by Base360Util.getCornetRadius.
        ViewUtil.setBackground(v.findViewById(R.id.jddevice_unauthorize), ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));
        ViewUtil.setBackground(v.findViewById(R.id.jddevice_ok), ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));

        // All four buttons route to this page's onClick, which tells them apart by view id.
        v.findViewById(R.id.jddevice_title_back).setOnClickListener(this);
        v.findViewById(R.id.jddevice_unauthorize).setOnClickListener(this);
        v.findViewById(R.id.jddevice_ok).setOnClickListener(this);
        v.findViewById(R.id.jddevice_title_testaddnewdevice).setOnClickListener(this);


        // Shown before the first request; the getnewdevices branch of DataResponse cancels it.
        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);

        // Paging and the list are reset because the singleton keeps values from a previous visit;
        // without this, new pages would be appended after stale entries.
        pageNo = 0;
        jdNewDevices.clear();
        execute("getnewdevices");

        vPullToRefreshLayout = v.findViewById(R.id.jddevice_pulltorefresh);
        // Load-more stays off until a successful reply shows pageNo below totalPage.
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // Refresh restarts from page 0 and drops the accumulated devices, so the reply
                // rebuilds the grid from scratch.
                pageNo = 0;
                jdNewDevices.clear();
                execute("getnewdevices");
            }

            @Override
            public void loadMore() {
                // Guards against requesting past the last page; with pageNo 1 and totalPage 1, for
                // example, nothing is fetched.
                if (pageNo < totalPage)
                {
                    pageNo++;
                    execute("getnewdevices");
                }
            }
        });
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // The first argument is the operation flag given to execute; any later arguments depend on
        // the operation.
        String flag = prames[0].toString();

        // Each branch calls SmartHomeClient and pushes a result under the same flag even on
        // failure, null or false, so DataResponse still closes its waiting dialog. An unknown flag
        // pushes nothing.
        if (flag.equals("getnewdevices"))
        {
            NewDeviceList lst;
            try
            {
                // Fetches the page indexed by the current pageNo, so pageNo must be set before
                // execute is called.
                lst = SmartHomeClient.getNewDevices(pageNo, NUM_IN_PAGE, accessType, 2);

                pushData(lst, "getnewdevices");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);

                pushData(null, "getnewdevices");
            }
        }
        else if (flag.equals("adddevice"))
        {
            try
            {
                // The second argument is the NewDevice taken from the tag of a tapped grid cell.
                NewDevice newDevice = (NewDevice) prames[1];
                ResponseData response = SmartHomeClient.addJDDevice(newDevice);

                pushData(response, "adddevice");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);

                pushData(null, "adddevice");
            }
        }
        else if (flag.equals("addjddevice"))
        {
            try
            {
                // Looks in the cached list for the NewDevice whose deviceModle equals the JD
                // device's deviceModel; the first match wins.
                JDDevice jdDevice = (JDDevice) prames[1];
                NewDevice newDevice = null;
                if (jdNewDevices != null)
                {
                    for (int i = 0; i < jdNewDevices.size(); i++)
                    {
                        if (jdNewDevices.get(i).deviceModle.equals(jdDevice.deviceModel))
                        {
                            newDevice = jdNewDevices.get(i);
                            break;
                        }
                    }
                }
                else
                {
                    // Here the server is asked for page 0 filtered by the device model, and the
                    // first entry with the same model is taken, but only when the reply's code is
                    // 0.
                    NewDeviceList lst = SmartHomeClient.getNewDevices(0, NUM_IN_PAGE, jdDevice.deviceModel, accessType, 2);
                    if (lst != null && lst.code == 0 && lst.lst != null)
                    {
                        for (int i = 0; i < lst.lst.size(); i++)
                        {
                            if (lst.lst.get(i).deviceModle.equals(jdDevice.deviceModel))
                            {
                                newDevice = lst.lst.get(i);
                                break;
                            }
                        }
                    }
                }
                // With no matching model a null result is pushed, and the response then shows
                // add_failed.
                if (newDevice != null)
                {
                    ResponseData response = SmartHomeClient.addJDDevice(jdDevice.id, newDevice);
                    pushData(response, "addjddevice");
                }
                else
                {
                    pushData(null, "addjddevice");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);

                pushData(null, "addjddevice");
            }
        }
        else if (flag.equals("deletejddevice"))
        {
            try
            {
                // The second argument is the id string of the device to delete.
                String jdDeviceId = (String) prames[1];
                ResponseData response = SmartHomeClient.deleteDevice(jdDeviceId);

                pushData(response, "deletejddevice");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);

                pushData(null, "deletejddevice");
            }
        }
        else if (flag.equals("unauthorize"))
        {
            try {
                // Fetches every stored platform token and then deletes them one by one by
                // platform.
                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                Log.i(TAG, "DataRequest(unauthorize): getPlatformTokenInfos list = " + list);
                if (list != null && list.code == 0) {
                    for (int i = 0; i < list.pInfos.size(); i++) {
                        ResponseData responseData = SmartHomeClient.deletePlatformTokenInfo(list.pInfos.get(i).platform);
                        Log.i(TAG, "DataRequest(unauthorize): deletePlatformTokenInfo responseData = " + responseData);
                        // Stops at the first deletion that returns null or a non-zero code; later
                        // platforms are left untouched and the result is false.
                        if (responseData == null || responseData.code != 0)
                        {
                            pushData(false, "unauthorize");
                            return;
                        }
                    }

                    // Reached only when every deletion returned code 0; an empty pInfos list also
                    // yields true.
                    pushData(true, "unauthorize");
                }
                else {
                    pushData(false, "unauthorize");
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
                pushData(false, "unauthorize");
            }
        }
    }

    @Override
    protected void DataResponse(Object data, String operation) throws Exception {
        // This branch serves the initial load, refresh and load-more alike.
        if (operation.equals("getnewdevices"))
        {
            try {
                if (waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                // Both indicators are finished whichever gesture started the request.
                vPullToRefreshLayout.finishRefresh();
                vPullToRefreshLayout.finishLoadMore();

                NewDeviceList lst = (NewDeviceList) data;
                Log.i(TAG, "DataResponse(getnewdevices): lst = " + lst);
                if (lst != null && lst.code == 0) {
                    // Adopts the server's page numbers; a reply with pageNo 0 and totalPage 3, for
                    // example, enables load-more, and once pageNo reaches 3 it is switched off.
                    pageNo = lst.pageNo;
                    totalPage = lst.totalPage;

                    if (lst.lst != null) {
                        // Appends rather than replaces, so pages accumulate until the next refresh
                        // or load clears the list.
                        jdNewDevices.addAll(lst.lst);

                    }

                    vPullToRefreshLayout.setCanLoadMore(pageNo < totalPage);
                } else {
                    // On failure the server's message is preferred over the default load_failed
                    // text; confirming the prompt exits the whole float activity.
                    String message = floatActivity.getString(R.string.load_failed);
                    if (lst != null && !TextUtils.isEmpty(lst.message))
                        message = lst.message;
                    DialogUtil.showPromptDialog(floatActivity, message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();

                            floatActivity.exit();
                        }
                    });
                }


                // Redraws the grid even after a failure, showing whatever was loaded before.
                showNewDevice();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        else if (operation.equals("adddevice"))
        {
            ResponseData response = (ResponseData) data;

            Log.i(TAG, "DataResponse(adddevice): response = " + response);

            if (waitingDialog != null)
            {
                waitingDialog.cancel();
                waitingDialog = null;
            }

            // Success requires code 0; the message then holds a JSON object describing the
            // device's app.
            if (response != null && response.code == 0)
            {
                try {
                    JSONObject messageObj = new JSONObject(response.message);
                    // Values read and discarded still act as required-field checks: org.json
                    // getString throws when a key is missing, which lands in the catch below and
                    // shows add_failed.
                    messageObj.getString("manufacturer");
                    messageObj.getString("deviceModel");
                    messageObj.getString("deviceType");
                    String appId = messageObj.getString("appId");
                    String appName = messageObj.getString("appName");
                    messageObj.getString("appServiceURL");
                    messageObj.getString("appIconURL");
                    messageObj.getString("appVersion");
                    messageObj.getString("appDownloadURL");
                    String guideURL = messageObj.getString("guideURL");
                    String installId = null;
                    if (messageObj.has("installId"))
                        installId = messageObj.getString("installId");

                    // Leaves this activity before the install guide is opened in the web page.
                    floatActivity.exit();

                    // Formats the guide URL with the appId; only when installId is present are it
                    // and the user id appended, giving for installId 7 a URL ending in
                    // &installId=7 followed by &userid= and the page's userid.
                    guideURL = CommUtil.fmtGWUrl(guideURL, appId);
                    // 增加参数installId
                    if (installId != null)
                    {
                        guideURL += "&installId=" + installId;
                        guideURL += "&userid=" + userid;
                    }

                    Log.i(TAG, "DataResponse(adddevice): url = " + guideURL);

                    // Parameters for LCWebPage: appName as title, the built URL, a hidden title
                    // bar, the callback name installed and cache clearing.
                    Map<String, Object> params = new HashMap<>();
                    params.put("title", appName);
                    params.put("url", guideURL);
                    params.put("hidetitle", true);
                    params.put("callback", "installed");
                    params.put("clearcache", true);

                    LCWebPage.getInstance().load(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showPromptDialog(floatActivity, floatActivity.getString(R.string.add_failed), null);
                }
            }
            else
            {
                // The server's reason goes in parentheses on a new line after the add_failed text;
                // confirming this prompt also exits the activity.
                String message = floatActivity.getString(R.string.add_failed);
                if (response != null && !TextUtils.isEmpty(response.message))
                    message += "\n(" + response.message + ")";
                DialogUtil.showPromptDialog(floatActivity, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();

                        floatActivity.exit();
                    }
                });
            }
        }
        else if (operation.equals("addjddevice"))
        {
            ResponseData jdDevice = (ResponseData) data;
            Log.i(TAG, "DataResponse(addjddevice): jdDevice = " + jdDevice);

            // Expects a waiting dialog to have been shown before this request was executed.
            waitingDialog.cancel();
            waitingDialog = null;

            if (jdDevice != null && jdDevice.code == 0)
            {
                Intent intent = new Intent();
                intent.putExtra("action", "add");
                // Reports the addition to the caller through the activity result with action add;
                // the page itself stays open.
                floatActivity.setResult(FloatActivity.RESULT_OK, intent);
            }
            else
            {
                String message = floatActivity.getString(R.string.add_failed);
                DialogUtil.showPromptDialog(floatActivity, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();

                        // After a failed add, cbSelect is reset to unchecked when it has been set.
                        if (cbSelect != null)
                            cbSelect.setChecked(false);
                    }
                });
            }
        }
        else if (operation.equals("deletejddevice"))
        {
            ResponseData response = (ResponseData) data;
            Log.i(TAG, "DataResponse(deletejddevice): response = " + response);

            // Like the add branch, this expects a waiting dialog to be showing.
            waitingDialog.cancel();
            waitingDialog = null;

            if (response != null && response.code == 0)
            {
                Intent intent = new Intent();
                intent.putExtra("action", "delete");
                // Reports the deletion through the activity result with action delete.
                floatActivity.setResult(FloatActivity.RESULT_OK, intent);
            }
            else
            {
                String message = floatActivity.getString(R.string.delete_failed);
                DialogUtil.showPromptDialog(floatActivity, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();

                        // After a failed delete, cbSelect is checked again when it has been set.
                        if (cbSelect != null)
                            cbSelect.setChecked(true);
                    }
                });
            }
        }
        else if (operation.equals("unauthorize"))
        {
            waitingDialog.cancel();
            waitingDialog = null;

            // The unauthorize request always pushes a Boolean, so this unboxing receives a value.
            boolean rlt = (boolean) data;
            Log.i(TAG, "DataResponse(unauthorize): rlt = " + rlt);

            if (rlt)
            {
                String message = floatActivity.getString(R.string.unauthorize_success);
                DialogUtil.showPromptDialog(floatActivity, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The success prompt's button exits the activity directly.
                        floatActivity.exit();
                    }
                });
            }
            else
            {
                String message = floatActivity.getString(R.string.unauthorize_failed);
                // On failure the page stays open, so the user can try again.
                DialogUtil.showPromptDialog(floatActivity, message, null);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Restores the page that was current before this one loaded.
        AbstractPage.currentPage = previousPage;

        // Clears the cached devices so the singleton holds none after closing.
        jdNewDevices.clear();
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);

    }

    @Override
    public void callback(Activity sender, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    @Override
    public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions +
                ", grantResults = " + grantResults);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; this page listens for title buttons, the confirm dialog's yes
        // button, grid cells and the test button.
        if (v.getId() == R.id.jddevice_title_back)
        {
            floatActivity.exit();
        }
        else if (v.getId() == R.id.jddevice_unauthorize)
        {
            // Passes this page as the yes listener, so confirming comes back here as
            // dialog_confirm_yes.
            DialogUtil.showConfirmDialog(floatActivity, floatActivity.getString(R.string.unauthorize), floatActivity.getString(R.string.confirm_unauthorize),
                    floatActivity.getString(R.string.unauthorize), floatActivity.getString(R.string.think_again), this, null, null);
        }
        else if (v.getId() == R.id.dialog_confirm_yes)
        {
            // Dialog buttons carry their Dialog as tag, and it is cancelled before the request
            // starts.
            Dialog dialog = (Dialog) v.getTag();
            dialog.cancel();

            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("unauthorize");
        }
        else if (v.getId() == R.id.jddevice_ok)
        {
            floatActivity.exit();
        }
        else if (v.getId() == R.id.newdevice_item)
        {
            // The cell's tag is the NewDevice set in showNewDevice.
            NewDevice d = (NewDevice) v.getTag();

            // When the gateway check fails, the tap ends here with nothing sent.
            if (!MainActivity.getInstance().isConnectedGWIfNoToast(floatActivity))
            {
                return;
            }

            // 检查位置功能是否开启,如没开启,提醒用户开启
            if (!LocationUtil.isLocationEnabled(floatActivity)) {

                DialogUtil.showConfirmDialog(floatActivity, " ", floatActivity.getString(R.string.location_disable),
                        floatActivity.getString(R.string.btn_cancel),
                        floatActivity.getString(R.string.setting),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog dialog = (Dialog) view.getTag();
                                dialog.cancel();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog dialog = (Dialog) view.getTag();
                                dialog.cancel();

                                Intent intent = new Intent();
                                // Opens the location settings; if that throws, it retries with the
                                // general settings screen, and a second failure is ignored.
                                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    floatActivity.startActivity(intent);
                                }
                                catch (Exception e)
                                {

                                    intent.setAction("android.settings.SETTINGS");
                                    try {
                                        floatActivity.startActivity(intent);
                                    }
                                    catch (Exception e1)
                                    {

                                    }
                                }
                            }
                        },
                        null
                );


            } else {


                // Location is on, so the selected device is sent to adddevice while a waiting
                // dialog is shown.
                waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
                execute("adddevice", d);
            }
        }
        else if (v.getId() == R.id.jddevice_title_testaddnewdevice)
        {
            try {
                // Opens the test page with the same userid; a failure is only printed.
                TestAddNewDevicePage.getInstance().load(userid);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showNewDevice()
    {
        // Rebuilds every cell from jdNewDevices on each call, so the grid always mirrors the full
        // accumulated list.
        vList.removeAllViews();
        for (int i = 0; i < jdNewDevices.size(); i++)
        {
            View vItem = floatActivity.getLayoutInflater().inflate(R.layout.newdevice_item, null);
            // The view is added before its layout params are read: inflated without a parent, it
            // gets default RelativeLayout.LayoutParams from vList during addView, and the cast
            // below relies on that.
            vList.addView(vItem);

            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newdevice_item));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newdevice_item_image));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.newdevice_item_text));

            ImageView imageView = vItem.findViewById(R.id.newdevice_item_image);
            TextView textView = vItem.findViewById(R.id.newdevice_item_text);

            // The tag and listener let onClick recover this NewDevice and send it to adddevice.
            vItem.setTag(jdNewDevices.get(i));
            vItem.setOnClickListener(this);

            // Grid of three columns, each cell 112 x 118
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vItem.getLayoutParams();
            lp.width = Base360Util.getWidth(112);
            lp.height = Base360Util.getHeight(118);
            // Item 4, for example, sits in column 4 % 3 = 1 and row 4 / 3 = 1, so its margins come
            // from 112 and 118; item 7 is column 1, row 2, with its top margin from 236.
            lp.leftMargin = Base360Util.getWidth(i % 3 * 112);
            lp.topMargin = Base360Util.getHeight(i / 3 * 118);
            vItem.setLayoutParams(lp);

            textView.setText(jdNewDevices.get(i).name);

            // The icon loads through ImageCache, with the device's appId passed along.
            ImageCache.getInstance().loadImage(jdNewDevices.get(i).iconURL, imageView, jdNewDevices.get(i).appId);
        }
    }
}

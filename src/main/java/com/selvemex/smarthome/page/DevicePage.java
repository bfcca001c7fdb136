/*
 * Shows the device list for the bound gateway: it builds the page, groups device cards into
 * sections by location, and fills a gateway summary card (ItemGW) with statistics, audio count and
 * Wi-Fi uplink state. Requests are tagged with a flag string. execute is called with a flag and
 * arguments in the order DataRequest reads from prames, DataRequest passes its result to pushData
 * under the same flag, and DataResponse updates views for that flag. Device data comes from
 * DeviceCache: requestData asks the cache to refetch, and a later "devices" event in onReceive
 * rebuilds the list through updateDevices. mDeviceList, mapLocation and the views under
 * vDeviceList are shared state that every reset path clears together, and the delete flow runs
 * through long press, a custom dialog and then a confirm dialog.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.AudioInfoList;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.GWStatistics;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.bean.JDDeviceInfo;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.bean.WifiBackhaul;
import com.selvemex.smarthome.bean.WifiWorkMode;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.device.ItemGW;
import com.selvemex.smarthome.page.device.ItemMulti;
import com.selvemex.smarthome.page.device.ItemSubCamera;
import com.selvemex.smarthome.page.device.bean.DeviceIndexList;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthomemobile.util.Md5Util;
import com.selvemex.smarthomemobile.util.SpUtils;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.Constant;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.karics.library.zxing.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as click and long-click listener both for its own views and for the item and dialog views
 * it hands itself to (ItemGW, ItemMulti, the delete dialog), so every click arrives in onClick and
 * is told apart by view id.
 */
public class DevicePage extends AbstractPage implements View.OnClickListener,View.OnLongClickListener{
    private String TAG = DevicePage.class.getSimpleName();

    /**
     * Holds the one page object, so the fields below keep their contents between load calls; load
     * therefore clears the maps and list before it draws.
     */
    private static DevicePage pageinstance=null;

    private PullToRefreshLayout vPullToRefreshLayout;
    private LinearLayout vDeviceList;
    private View vBlank;
    private View vLoading;
    private View vLoadFail;
    private TextView tvLoadFail;
    private View vNoBindGW;
    private RelativeLayout ivFault;
    private View vAdd;
    /**
     * Assigned each time an upgrade or delete request starts, and cancelled in the matching
     * DataResponse branch whatever the outcome.
     */
    private SelvemexDialog waitingDialog;
    /**
     * The long-press delete dialog, kept so the yes and no branches of onClick can close it.
     */
    private SelvemexDialog dialog;
    /**
     * Text read from the scanner result in callback and passed straight to GWBindPage.
     */
    private String scanQRStr;

    /**
     * Snapshot of the device index maps from the last non-empty updateDevices pass; each map's
     * "id" entry is compared with incoming UserDevice ids to find cards that are already on
     * screen.
     */
    private List<Map> mDeviceList = new ArrayList<>();
    /**
     * Location title mapped to the device_layout_div body of that section, so a new card joins an
     * existing section and an emptied section can be found and removed.
     */
    private Map<String,LinearLayout> mapLocation = new HashMap<>();
    /**
     * Latest NewDevice per appId from a successful checkversion lookup; checkVersion reuses it
     * without a new request, and upgradedevice reads it by d.appId.
     */
    private Map<String,NewDevice> mapNewDevices = new HashMap<>();

    /**
     * Passed to startActivityForResult for the scanner and matched again in callback.
     */
    public static final int REQUEST_CODE_SCAN = 100;

    /**
     * While the loading layer is visible, HANDLE_UPDATING asks the cache again every 5000 ms;
     * HANDLE_TIMEOUT fires once after 30000 ms and swaps the loading layer for the failure layer
     * if loading is still shown.
     */
    private static final int TIME_UPDATING = 5000;
    private static final int TIME_TIMEOUT = 30000;
    private static final int HANDLE_UPDATING = 1;
    private static final int HANDLE_TIMEOUT = 2;

    private List listData = new ArrayList();

    /**
     * Private, so getInstance is the only way to obtain the page.
     */
    private DevicePage(){
    }

    /**
     * Creates the page on the first call and returns that same object on every later call.
     */
    public static  DevicePage getInstance(){
        if( pageinstance==null){
            pageinstance = new DevicePage();
        }
        return pageinstance;
    }

    @Override
    public void load(Object data) throws Exception {
        // Records this page as the current one, then replaces whatever is in mainbody with a
        // freshly inflated device layout sized to fill it.
        DevicePage.currentPage = this;
        final RelativeLayout.LayoutParams LP_FW = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        RelativeLayout vg = (RelativeLayout)getActivity().findViewById(R.id.mainbody);
        vg.removeAllViews();
        final View v = getActivity().getLayoutInflater().inflate(R.layout.device, null);
        vg.addView(v, LP_FW);

        // Each view used on this page is passed through Base360Util.setViewLayoutParames before
        // use; cards and dialogs built later in updateDevices and showDeleteDialog go through the
        // same call.
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_title_add));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fault));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fault_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fault_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fault_right));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_blank));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_blank_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_blank_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_loading_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fail_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fail_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fail_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_fail_ok));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_gw_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_gw_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_gw_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_gw_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_gw_hint));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_audio_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_audio_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_audio_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_audio_arrow));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_pen));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_room));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_item_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_gw_space));

        // The gateway card is built on every load. setShowMode gets true when no gateway serial is
        // configured, and only when a serial is set are the title, statistics and work-mode
        // requests started.
        LinearLayout vGWItem = v.findViewById(R.id.device_layout_gw_item_div);
        ItemGW.getInstance().addView(getActivity(), vGWItem, this);
        ItemGW.getInstance().setShowMode(TextUtils.isEmpty(SDKConfig.sn));
        if( !TextUtils.isEmpty(SDKConfig.sn) ) {
            execute("getgwinfo");
            execute("getgwstatistics");
            execute("getWifiWorkMode");
        }

        // Rounded white backgrounds are drawn in code, with corner radii scaled by
        // Base360Util.getCornetRadius.
        ViewUtil.setBackground(v.findViewById(R.id.device_audio_div), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));

        ViewUtil.setBackground(v.findViewById(R.id.device_fail_body), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.device_fail_ok), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));


        // Setting a listener makes the loading and failure layers clickable, so taps on them reach
        // onClick, which has no branch for them, instead of reaching the list behind.
        v.findViewById(R.id.device_title_add).setOnClickListener(this);
        v.findViewById(R.id.device_audio_div).setOnClickListener(this);
        v.findViewById(R.id.device_fail_ok).setOnClickListener(this);
        v.findViewById(R.id.device_loading_layout).setOnClickListener(this);
        v.findViewById(R.id.device_fail_layout).setOnClickListener(this);
        v.findViewById(R.id.device_gw_layout).setOnClickListener(this);
        // Views kept in fields for later use from onReceive, callback, requestData and handler.
        // The null checks in updateFault, isLoading and the loading helpers cover calls made
        // before the first load has set them.
        vDeviceList = (LinearLayout)v.findViewById(R.id.device_div);
        vBlank = v.findViewById(R.id.device_blank);
        vLoading = v.findViewById(R.id.device_loading_layout);
        vLoadFail = v.findViewById(R.id.device_fail_layout);
        tvLoadFail = (TextView)v.findViewById(R.id.device_fail_text);
        vNoBindGW = v.findViewById(R.id.device_gw_layout);
        ivFault = (RelativeLayout) v.findViewById(R.id.device_fault);
        vAdd = v.findViewById(R.id.device_title_add);

        // The fault bar opens a different help page depending on MainActivity.hasNetwork: the
        // gateway-network page when the phone has a network, the general network page when it does
        // not.
        v.findViewById(R.id.device_fault_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if( MainActivity.getInstance().hasNetwork ){
                        InvalidGWNetworkPage.getInstance().load(null);
                    }else{
                        InvalidNetworkPage.getInstance().load(null);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Only refresh is supported. A pull calls requestData(false), so a good cached list is not
        // redrawn at once and the screen changes only when the next "devices" event reaches
        // onReceive.
        vPullToRefreshLayout = (PullToRefreshLayout)v.findViewById(R.id.device_pulltorefresh);
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                requestData(false);
            }

            @Override
            public void loadMore() {
            }
        });

        // Resets DeviceUtil and turns its cache on for the page's lifetime; close turns it off
        // again. Version lookups from an earlier visit are dropped as well.
        DeviceUtil.reset();
        DeviceUtil.setCache(true);
        mapNewDevices.clear();

        // Emptying the snapshot and the section map makes the first updateDevices treat every
        // device as new and build every section from scratch.
        mDeviceList.clear();
        mapLocation.clear();

        Log.i(TAG,"load(): mapLocation.size() = "+mapLocation.size());

        // Without a gateway serial the bind prompt is shown, the add button is hidden and no
        // device data is requested. With a serial, requestData(true) draws any cached list at
        // once.
        if( TextUtils.isEmpty(SDKConfig.sn) ){
            vNoBindGW.setVisibility(View.VISIBLE);
            vAdd.setVisibility(View.GONE);
        }else{
            requestData(true);
        }
        // The fault bar is refreshed on every load and again on each flag 10 event in onReceive.
        updateFault();
    }

    /**
     * Runs the SmartHomeClient call for the flag in prames[0]. Each branch passes its result, or
     * null on failure, to pushData under the same flag, and the remaining prames are read in the
     * order the matching execute call supplied them.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        // prames hold the Device d, its owning UserDevice ud and the list of linked UserDevices,
        // which may be null, in the order onClick passes them.
        if( flag.equals("deletedevice")){
            try{
                Device d = (Device)prames[1];
                UserDevice ud = (UserDevice)prames[2];
                List<UserDevice> linkedDevices = (List<UserDevice>)prames[3];

                Log.i(TAG,"DataRequest(deletedevice): d.id = "+d.id+", ud.id = "+ud.id+", ud.innerDevices = "+ud.innerDevices.size()+", linkedDevices = "+linkedDevices);

                JDDeviceInfo jdDeviceInfo = null;
                // For accessType "jd", in any letter case, the platform info is fetched before the
                // server delete, because its jdDeviceId is needed afterwards to unbind through
                // DeviceControlManager.
                if( d.accessType.equalsIgnoreCase("jd")){   //京东设备
                    jdDeviceInfo = SmartHomeClient.getJDDeviceInfo(d.id);
                    Log.i(TAG,"DataRequest(deletedevice): jdDeviceInfo = "+jdDeviceInfo);
                }

                ResponseData rpds;
                // When ud has one or more inner devices, only d is deleted. With none, each linked
                // device is deleted, then d, then ud, and only ud's response is pushed as the
                // result.
                if( ud.innerDevices.size()>=1 ){
                    rpds = SmartHomeClient.deleteUserDevice(d.id,null);
                }else {

                    //删除关联设备
                    if( linkedDevices != null ){
                        // A failure while deleting linked devices is logged and does not stop the
                        // deletes of d and ud that follow.
                        try{
                            Log.i(TAG,"DataRequest(deletedevice): linkedDevices.size() = "+linkedDevices.size());
                            for( int i=0;i<linkedDevices.size() ;i++) {
                                Log.i(TAG,"DataRequest(deletedevice): linkedDevices d.id = "+linkedDevices.get(i).id+", d.region = "+linkedDevices.get(i).region);
                                ResponseData rps = SmartHomeClient.deleteUserDevice(linkedDevices.get(i).id,null);
                                Log.i(TAG,"DataRequest(deletedevice): linkedDevices d.id = "+linkedDevices.get(i).id+", rps = "+rps);
                            }}catch(Exception e){
                                Log.e(TAG,"DataRequest(deletedevice): e = ",e);
                        }
                    }
                    ResponseData rps = SmartHomeClient.deleteUserDevice(d.id,null);
                    Log.i(TAG,"DataRequest(deletedevice): response = "+rps);

                    //删除主设备
                    rpds = SmartHomeClient.deleteUserDevice(ud.id,null);
                }
                // The result is pushed before the platform unbind, so a failure in the block below
                // is only logged and cannot change what DataResponse shows.
                pushData(rpds,"deletedevice");
                try{
                    // The unbind runs only when the info lookup before the delete succeeded with
                    // code 0.
                    if( d.accessType.equalsIgnoreCase("jd") && jdDeviceInfo!=null && jdDeviceInfo.code==0 ){   //删除京东设备
                        String accesstoken;
                        // The stored token is read from SpUtils under MD5-hashed name and key
                        // strings. If that token is empty, the first entry of the platform token
                        // list is used, and registration is skipped when both are empty.
                        String name = Md5Util.md5("authorize");
                        String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS);
                        accesstoken = SpUtils.get(getActivity(), name, key, "");

                        Log.i(TAG,"DataRequest(deletedevice): JD accessToken empty = "+TextUtils.isEmpty(accesstoken));

                        if( TextUtils.isEmpty(accesstoken) ){
                            PlatformTokenInfoList platformTokenInfoList = SmartHomeClient.getPlatformTokenInfos();
                            Log.i(TAG,"DataRequest(deletedevice): JD platformTokenInfoList = "+platformTokenInfoList);
                            if( platformTokenInfoList.code==0 && platformTokenInfoList.pInfos.size()>0 ){
                                accesstoken = platformTokenInfoList.pInfos.get(0).accessToken;
                            }
                        }
                        if( !TextUtils.isEmpty(accesstoken) ){
                            AuthorizeManager.getInstance().registerAccessToken(accesstoken);
                        }
                        // The first attempt uses force "0"; unbindDevice retries with "1" on one
                        // specific error code.
                        unbindDevice(jdDeviceInfo.jdDeviceId,"0");
                    }
                }catch(Exception e){
                    Log.e(TAG,"DataRequest(deletedevice): e = ",e);
                }
            }catch(Exception e){
                // Any failure before a result was pushed reports null, which DataResponse treats
                // as a failed delete.
                Log.e(TAG,"DataRequest(deletedevice): e = ",e);
                pushData(null,"deletedevice");
            }
        }else if( flag.equals("upgradedevice")){
            try{
                Device d = (Device)prames[1];
                // Uses the NewDevice stored by an earlier checkversion for d.appId; with none
                // stored, upgradeDevice receives null.
                NewDevice newDevice = mapNewDevices.get(d.appId);
                ResponseData responseData  = SmartHomeClient.upgradeDevice(newDevice);
                pushData(responseData,"upgradedevice");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null,"upgradedevice");
            }
        }else if( flag.equals("checkversion")){
            // prames hold the badge view and the Device. Any code-0 lookup is cached even when it
            // is not newer, so later checkVersion calls decide locally. The view is pushed only
            // when CommUtil.isNewVersion reports a newer appVersion, and every other outcome,
            // errors included, pushes null.
            NewDevice newDevice;
            try{
                View v = (View)prames[1];
                Device d = (Device)prames[2];
                newDevice = SmartHomeClient.getNewDevice(d.appId);
                if( newDevice!=null && newDevice.code==0 ) {
                    mapNewDevices.put(d.appId, newDevice);
                    Log.i(TAG,"DataRequest(checkversion): oldVersion = "+d.appVersion+", newVersion = "+newDevice.appVersion);
                    if( CommUtil.isNewVersion(d.appVersion,newDevice.appVersion)){
                        pushData(v, "checkversion");
                        return;
                    }
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
            pushData(null,"checkversion");
        }else if( flag.equals("getgwstatistics")){
            try{
                GWStatistics gwStatistics = SmartHomeClient.getGWStatistics();
                pushData(gwStatistics,"getgwstatistics");
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
            // The getgwstatistics branch of DataResponse ignores a null result.
            pushData(null,"getgwstatistics");
        }else if( flag.equals("getgwinfo")){
            try{
                GateWayInfo gwInfo = SmartHomeClient.getGateWayInfo();
                Log.i(TAG,"DataRequest(getgwinfo): getGateWayInfo gwInfo = "+gwInfo);
                pushData(gwInfo,"getgwinfo");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null,"getgwinfo");
            }
        }else if( flag.equals("getAudios")){
            try{
                AudioInfoList response = SmartHomeClient.getAudios();
                pushData(response,"getAudios");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null,"getAudios");
            }
        }else if( flag.equals("getWifiWorkMode")){
            try{
                WifiWorkMode wifiWorkMode = SmartHomeClient.getWifiWorkMode();
                Log.i(TAG,"DataRequest(getWifiWorkMode): wifiWorkMode = "+wifiWorkMode);
                pushData(wifiWorkMode,"getWifiWorkMode");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null,"getWifiWorkMode");
            }
        }else if( flag.equals("getWifiBackhaul")){
            try{
                WifiBackhaul wifiBackhaul = SmartHomeClient.getWifiBackhaul();
                Log.i(TAG,"DataRequest(getWifiBackhaul): wifiBackhau = "+wifiBackhaul);
                pushData(wifiBackhaul,"getWifiBackhaul");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null,"getWifiBackhaul");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        // On code 0 the list is not edited here; asking DeviceCache to refresh "devices" leads to
        // a rebuild in onReceive, and that rebuild drops the deleted card.
        if( flag.equals("deletedevice")) {
            ResponseData response = (ResponseData) result;
            Log.i(TAG,"DataResponse(deletedevice): response = "+response);
            // Closes the waiting dialog that onClick opened before the delete started, on success
            // and on failure alike.
            waitingDialog.cancel();
            if (response!=null && response.code == 0 ) {
                DeviceCache.getInstance().updateList("devices");
            }else{
                String msg = getActivity().getString(R.string.delete_failed);
                // The prompt dialog is stored as the button's tag, which the listener reads to
                // close it.
                DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();
                    }
                });
            }
        }else if( flag.equals("upgradedevice")){
            try{
                waitingDialog.cancel();
                ResponseData responseData = (ResponseData)result;
                Log.i(TAG,"DataResponse(upgradedevice): responseData = "+responseData);
                // A successful upgrade also refreshes the device list, so the card is redrawn with
                // its new version.
                if( responseData!=null && responseData.code == 0 ){
                    DeviceCache.getInstance().updateList("devices");
                    ToastUtil.showToast(getActivity(),R.string.upgrade_success);
                }else{
                    ToastUtil.showToast(getActivity(),R.string.upgrade_failed);
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
        }else if( flag.equals("checkversion")){
            try{
                View v = (View)result;
                Log.i(TAG,"DataResponse(checkversion): v = "+v);
                // A null view means no newer version or a failed lookup, and the badge that
                // checkVersion hid stays hidden.
                if( v!=null ) {
                    v.setVisibility(View.VISIBLE);
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
        }else if( flag.equals("getgwstatistics") ){
            try{
                GWStatistics gwStatistics = (GWStatistics)result;
                Log.i(TAG,"DataResponse(getgwstatistics): statistics = "+gwStatistics);
                // On code 0 the four online and total counters are filled and the audio request is
                // chained, so the audio count refreshes only after statistics succeed.
                if( gwStatistics!=null && gwStatistics.code==0 ){
                    ItemGW.getInstance().setVpn(gwStatistics.onlineVpn,gwStatistics.totalVpn);
                    ItemGW.getInstance().setWifi(gwStatistics.onlineWifi,gwStatistics.totalWifi);
                    ItemGW.getInstance().setZigbee(gwStatistics.onlineZigbee,gwStatistics.totalZigbee);
                    ItemGW.getInstance().setBluetooth(gwStatistics.onlineBluetooth,gwStatistics.totalBluetooth);
                    execute("getAudios");
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
        }else if( flag.equals("getgwinfo")){
            try{
                Log.i(TAG,"DataResponse(gwInfo): result = "+result);
                GateWayInfo gwInfo = (GateWayInfo)result;
                Log.i(TAG,"DataResponse(gwInfo): gwInfo = "+gwInfo);
                if( gwInfo!=null && gwInfo.code==0 ){
                    ItemGW.getInstance().setTitle(gwInfo);
                }

            }catch (Exception e){
                Log.e(TAG,"",e);
            }
        }else if( flag.equals("getAudios")){
            AudioInfoList response = (AudioInfoList)result;
            Log.i(TAG,"DataResponse(getAudios): response = "+response);
            // An empty list, an error code or a null result all show an audio count of 0.
            if( response!=null && response.code==0 && response.lst.size()>0 ){
                ItemGW.getInstance().setAudio(response.lst.size());
            }else{
                ItemGW.getInstance().setAudio(0);
            }

        } else if( flag.equals("getWifiWorkMode")){
            WifiWorkMode wifiWorkMode = (WifiWorkMode)result;
            // Work mode "sta" marks the Wi-Fi uplink as active with no name yet and chains the
            // backhaul query for its SSID. Any other mode or a failure marks the uplink inactive.
            if( wifiWorkMode!=null && wifiWorkMode.code==0 && !TextUtils.isEmpty(wifiWorkMode.WorkMode) && wifiWorkMode.WorkMode.equals("sta")) {
                ItemGW.getInstance().setWifiShanglian(true,"");
                execute("getWifiBackhaul");
            }else{
                ItemGW.getInstance().setWifiShanglian(false,"");
            }
        }else if( flag.equals("getWifiBackhaul")){
            WifiBackhaul wifiBackhaul = (WifiBackhaul)result;
            // Once the uplink is active, an empty SSID or a failed query still shows it, labelled
            // with the device_offline string in place of a network name.
            if( wifiBackhaul!=null && wifiBackhaul.code == 0 && !TextUtils.isEmpty(wifiBackhaul.SSID) ) {
                ItemGW.getInstance().setWifiShanglian(true, wifiBackhaul.SSID);
            }else{
                ItemGW.getInstance().setWifiShanglian(true, getActivity().getString(R.string.device_offline));
            }
        }
    }

    @Override
    public void close() throws Exception {  //结束页面
        Log.i(TAG,"close(): ");
        // Stops the DeviceUtil cache and any camera preview windows opened by list items. The maps
        // and the snapshot are kept here and are cleared by the next load.
        DeviceUtil.setCache(false);

        ItemSubCamera.getInstance().stopCamera();   //关闭所有摄像头播放窗口
    }

    /**
     * Handles every click routed to this page, told apart by view id, including ids inside item
     * views built by ItemGW and ItemMulti and inside the delete dialog.
     */
    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.device_title_add ){
            try{
                NewDevicePage.getInstance().load(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if( v.getId() == R.id.device_fail_ok ){
            // Retry hides the failure layer and asks again without redrawing from the cache; a
            // later "devices" event redraws the list.
            vLoadFail.setVisibility(View.GONE);
            requestData(false);
        }else if( v.getId() == R.id.device_itemsub_div ){ //Item单击，进入子设备详情页
            try{
                // Sub-device rows carry their Device as tag. A null Device or an empty serviceURL
                // shows a toast instead of opening the detail page.
                Device d = (Device)v.getTag();
                Log.i(TAG,"onClick(): d = "+d);
                if( d==null || TextUtils.isEmpty(d.serviceURL) ){
                    ToastUtil.showToast(getActivity(),"serviceURL地址不存在");
                    return;
                }
                // The detail page opens in LCWebPage with its title bar hidden, and with the
                // callback name "devicedetail", which callback recognises but takes no action on.
                String url = CommUtil.fmtGWUrl(d.serviceURL,d.id);
                Map map = new HashMap();
                map.put("title",d.name);
                map.put("url",url);
                map.put("hidetitle",true);
                map.put("callback","devicedetail");
                LCWebPage.getInstance().load(map);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if( v.getId() == R.id.device_itemsub_new ){
            // The upgrade badge's tag is its Device. Nothing starts unless MainActivity reports a
            // gateway connection, and MainActivity may show its own toast.
            if( !MainActivity.getInstance().isConnectedGWIfNoToast(getActivity()) ){
                return;
            }
            Device d = (Device)v.getTag();
            waitingDialog = DialogUtil.showWaitingDialog(getActivity());
            execute("upgradedevice",d);
        }else if( v.getId() == R.id.dialog_delete_btn_yes ){    //确定删除子设备
            // The yes button's tag is the long-pressed row. The row's tag is its Device, its
            // parent's tag the owning UserDevice and its grandparent's tag the linked-device list,
            // so a delete needs rows nested and tagged this way.
            final View vItem = (View)v.getTag();
            final Device d = (Device)vItem.getTag();
            View vParent = (View)vItem.getParent();
            final UserDevice ud = (UserDevice)vParent.getTag();
            View vParentParent = (View)vParent.getParent();
            final List<UserDevice> linkedDevices = (List<UserDevice>)vParentParent.getTag();
            Log.i(TAG,"onClick(): d.id = "+d.id+", ud.id = "+ud.id+", ud.innerDevices = "+ud.innerDevices.size()+", linkedDevices = "+linkedDevices);
            Log.i(TAG,"onClick(): vItem = "+vItem+", d = "+d+", ud = "+ud);

            // The first dialog closes before the confirm dialog opens, and both buttons of the
            // confirm dialog hide the row's selection highlight.
            dialog.cancel();

            String bttnyes = getActivity().getString(R.string.ok_delete);
            String bttnno = getActivity().getString(R.string.think_again);
            String msg = String.format(getActivity().getString(R.string.fmt_delete),d.name);
            DialogUtil.showConfirmDialog(getActivity(), getActivity().getString(R.string.prompt), msg, bttnyes, bttnno, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = (Dialog)v.getTag();
                    dialog.cancel();
                    ((ViewGroup)vItem.getParent()).findViewById(R.id.device_itemsub_select).setVisibility(View.GONE);
                    // The gateway check comes after the highlight is cleared, so without a gateway
                    // connection the row is deselected and nothing is deleted.
                    if( !MainActivity.getInstance().isConnectedGWIfNoToast(getActivity()) ){
                        return;
                    }
                    waitingDialog = DialogUtil.showWaitingDialog(getActivity());
                    execute("deletedevice",d,ud,linkedDevices);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = (Dialog)v.getTag();
                    dialog.cancel();
                    ((ViewGroup)vItem.getParent()).findViewById(R.id.device_itemsub_select).setVisibility(View.GONE);
                }
            }, null);
        }else if( v.getId() == R.id.dialog_delete_btn_no ){ //取消删除子设备
            ((ViewGroup)((View)v.getTag()).getParent()).findViewById(R.id.device_itemsub_select).setVisibility(View.GONE);
            // The no button clears the highlight through the row's tag and then closes the dialog.
            dialog.cancel();
        }else if( v.getId() == R.id.device_item_gw_header || v.getId() == R.id.device_gw_layout ){
            try{
                // Without a network the network help page opens. With one, an unbound gateway
                // starts a QR scan and a bound gateway opens GWPage.
                if( !MainActivity.getInstance().hasNetwork ){
                    InvalidNetworkPage.getInstance().load(null);
                    return;
                }
                if( TextUtils.isEmpty(SDKConfig.sn) ){  //绑定网关
                    startQrCode();
                }else{  //已绑定的网关
                    GWPage.getInstance().load(null);
                }
            }catch( Exception e ){
                e.printStackTrace();
            }
        }else if( v.getId() == R.id.device_item_gw_header_click ){
            // Toggles the expanded gateway rows. Expanding first shows the uplink as active with
            // no name, then reloads statistics and work mode, whose responses overwrite that
            // state.
            if( ItemGW.getInstance().isShowGWItems() ){
                ItemGW.getInstance().showGWItems(false);
            }else{
                ItemGW.getInstance().setWifiShanglian(true,"");
                ItemGW.getInstance().showGWItems(true);

                execute("getgwstatistics");
                execute("getWifiWorkMode");
            }
        }else if( v.getId() == R.id.device_audio_div ){ //进入音频页面
            try{
                AudioPage.getInstance().load(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sub-device rows react. The sibling selection highlight is shown and the delete dialog
     * opened for that row, and returning true stops the same press from also firing onClick.
     */
    @Override
    public boolean onLongClick(View v) {
        if( v.getId() == R.id.device_itemsub_div ){ //长按者，弹出删除子设备对话框
            ((ViewGroup)v.getParent()).findViewById(R.id.device_itemsub_select).setVisibility(View.VISIBLE);
            showDeleteDialog(v);
            return true;
        }
        return false;
    }

    /**
     * Flag 0 carries a string event, flags 2 and 3 carry the id of a device coming online or going
     * offline, and flag 10 signals a change in network state.
     */
    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG,"onReceive(): flag = "+flag+", data = "+data);
        if( flag == 0 ){
            if(data!=null ){
                // deleteFamily empties the list and shows the bind prompt, and addFamily empties
                // it and reloads from the cache. Both set ItemGW's mode to match.
                if( data.equals("deleteFamily") ){
                    vNoBindGW.setVisibility(View.VISIBLE);
                    vAdd.setVisibility(View.GONE);
                    mDeviceList.clear();
                    mapLocation.clear();
                    vDeviceList.removeAllViews();

                    ItemGW.getInstance().setShowMode(true);
                }else if( data.equals("addFamily") ){
                    vNoBindGW.setVisibility(View.GONE);
                    vAdd.setVisibility(View.VISIBLE);
                    mDeviceList.clear();
                    mapLocation.clear();
                    vDeviceList.removeAllViews();

                    ItemGW.getInstance().setShowMode(false);
                    requestData(true);
                }else if( data.equals(BroadcastEvent.USER_CONFIG_SN_CHANGE)){
                    mapNewDevices.clear();
                    if( TextUtils.isEmpty(SDKConfig.sn) ){
                        hideLoading();
                        vNoBindGW.setVisibility(View.VISIBLE);
                        vAdd.setVisibility(View.GONE);
                        mDeviceList.clear();
                        mapLocation.clear();
                        vDeviceList.removeAllViews();
                    }else{
                        vNoBindGW.setVisibility(View.GONE);
                        vAdd.setVisibility(View.VISIBLE);
                        mDeviceList.clear();
                        mapLocation.clear();
                        vDeviceList.removeAllViews();

                        requestData(true);
                    }
                    ItemGW.getInstance().setShowMode(TextUtils.isEmpty(SDKConfig.sn));
                }else if( data.equals("devices") ) {
                    // A good cache result hides the loading and failure layers and updates in
                    // place. It passes the changed ids and asks for resource and online status to
                    // be refreshed on cards that stay.
                    DeviceIndexList lst = DeviceCache.getInstance().getDeviceIndexs();
                    Log.i(TAG,"onReceive(devices): lst = "+lst);
                    if( lst != null && lst.code == 0 ){
                        hideLoading();
                        vLoadFail.setVisibility(View.GONE);
                        Log.i(TAG,"onReceive(devices): lst.changedList = "+(lst.changedList==null?null:lst.changedList.size()));

                        Log.i(TAG,"onReceive(devices): lst.deviceIndexList = "+(lst.deviceIndexList!=null?lst.deviceIndexList.size():null));

                        updateDevices(lst.deviceIndexList,lst.changedList,true);
                    }
                }
            }
        }else if( flag == 2 ){  //设备在线
            // Empty ids are ignored; a non-empty id updates every matching row through
            // updateOnlineStatus.
            String id = (String)data;
            if( !TextUtils.isEmpty(id) ){
                updateOnlineStatus(id,true);
            }
        }else if( flag == 3 ){     //设备离线
            String id = (String)data;
            if( !TextUtils.isEmpty(id) ){
                updateOnlineStatus(id,false);
            }
        }else if( flag == 10 ){   //网络联接状态
            updateFault();
        }
    }

    /**
     * Handles activity results. A successful scan opens GWBindPage with the scanned text, and any
     * other successful result carrying data is treated as a return from a sub-page.
     */
    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG,"callback(): requestCode = "+requestCode+", resultCode = "+resultCode+", data = "+data);
        if( requestCode == REQUEST_CODE_SCAN && resultCode==Activity.RESULT_OK ) {    //二维码扫描返回
            if (data != null) {
                scanQRStr = data.getStringExtra("codedContent");
                Log.i(TAG,"callback(): scanQRStr = "+scanQRStr);
                GWBindPage.getInstance().load(scanQRStr);
            }
        }else if( resultCode == Activity.RESULT_OK && data!=null ){ //子页面返回
            String callback = data.getStringExtra("callback");
            Log.i(TAG,"callback(): callback = "+callback);

            // Both known callback names lead to no action here.
            if( !TextUtils.isEmpty(callback)){
                if( callback.equals("devicedetail") ){
                }else if( callback.equals("installed") ){
                }
            }

            // A non-empty changegw extra resets the list and the gateway card for the new gateway
            // and reloads, the same steps as the addFamily event.
            String changegw = data.getStringExtra("changegw");  //网关变更
            Log.i(TAG,"callback(): changegw = "+changegw);
            if( !TextUtils.isEmpty(changegw)){
                vNoBindGW.setVisibility(View.GONE);
                vAdd.setVisibility(View.VISIBLE);
                mDeviceList.clear();
                mapLocation.clear();
                vDeviceList.removeAllViews();

                ItemGW.getInstance().setShowMode(false);
                requestData(true);
            }
        }
    }

    /**
     * Status 1 shows the no-network text. Status 2 shows the gateway-network text only when a
     * gateway serial is set. Every other status hides the bar, and nothing happens before load has
     * set ivFault.
     */
    private void updateFault(){
        if( ivFault != null ){
            int status = MainActivity.getInstance().getNetworkStatus();
            if( status ==1 ){
                ((TextView) ivFault.findViewById(R.id.device_fault_title)).setText(R.string.invalid_network);
                ivFault.setVisibility(View.VISIBLE);
            }else if( status == 2 && !TextUtils.isEmpty(SDKConfig.sn) ){
                ((TextView) ivFault.findViewById(R.id.device_fault_title)).setText(R.string.invalid_gateway_network);
                ivFault.setVisibility(View.VISIBLE);
            }else{
                ivFault.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------- 获取数据 ------------------------------------------
    private boolean isLoading(){
        // The loading layer's visibility serves as the loading flag for the timers in handler;
        // before load it reads as not loading.
        return vLoading != null && vLoading.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows both the page's loading layer and MainActivity's loading view; does nothing before
     * load has set vLoading.
     */
    private void showLoading(String msg){
        if( vLoading != null ){
            vLoading.setVisibility(View.VISIBLE);
            MainActivity.getInstance().showLoadingView(msg);
        }
    }

    /**
     * Hides both loading views. Because isLoading reads the same layer, this also ends the
     * HANDLE_UPDATING loop and disarms HANDLE_TIMEOUT.
     */
    private void hideLoading(){
        if( vLoading != null ){
            vLoading.setVisibility(View.GONE);
            MainActivity.getInstance().hideLoadingView();
        }
    }

    /**
     * Draws from the current DeviceCache snapshot, then always asks the cache to refetch. With no
     * snapshot it shows loading and starts the timers, with an error snapshot it shows the failure
     * text, and with a good snapshot it redraws only when isUseCached is true.
     */
    public void requestData(boolean isUseCached)    //拉取设备数据
    {
        String loadingMsg = getActivity().getString(R.string.hard_loading);
        DeviceIndexList lst = DeviceCache.getInstance().getDeviceIndexs();
        if (lst == null) {  //尚无缓存数据
            showLoading(loadingMsg);
            // Pending messages are removed before new ones are scheduled, so repeated calls leave
            // one retry and one timeout pending, each timed from the latest call.
            handler.removeMessages(HANDLE_UPDATING);
            handler.sendEmptyMessageDelayed(HANDLE_UPDATING, TIME_UPDATING);
            handler.removeMessages(HANDLE_TIMEOUT);
            handler.sendEmptyMessageDelayed(HANDLE_TIMEOUT, TIME_TIMEOUT);
        } else if (lst.code != 0) {     //拉取错误
            hideLoading();
            if( vLoadFail!=null ){
                vLoadFail.setVisibility(View.VISIBLE);
                // The cache's message is shown when present, otherwise the generic gateway load
                // failure text.
                if( lst!=null && !TextUtils.isEmpty(lst.message)){
                    tvLoadFail.setText(lst.message);
                }else{
                    tvLoadFail.setText(R.string.load_failed_from_gw);
                }
            }
        } else {   //拉取成功
            hideLoading();
            if( isUseCached ) {
                updateDevices(lst.deviceIndexList, lst.changedList, false);
            }
        }

        // The refetch is requested on every path, and its result arrives later as a "devices"
        // event in onReceive.
        DeviceCache.getInstance().updateList("devices");    //重新拉取设备数据
        // The pull indicator is closed at once and does not wait for the refetch.
        vPullToRefreshLayout.finishRefresh();

        try {
            // Starts the VPN only when MainActivity reports internet and has marked the VPN
            // closed. The flag is cleared first, so later calls do not start it again.
            if( MainActivity.getInstance().isIntertnetNetwork() && MainActivity.getInstance().isVPNClose ){
                MainActivity.getInstance().isVPNClose = false;
                MainActivity.getInstance().startVPN();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The gateway title is fetched again for as long as ItemGW reports that it still needs
        // one.
        if( ItemGW.getInstance().isNeedUpdateTitle() ){ //未拉取当前网关信息
            execute("getgwinfo");
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the thread that created the
     * page. Example with no cache: refetches fire at 5 s, 10 s, 15 s and so on, and at 30 s the
     * failure layer replaces loading if it is still visible.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == HANDLE_UPDATING ) { //定时拉取设备数据
                    Log.i(TAG, "handleMessage(HANDLE_UPDATING): ");
                    // The message reschedules itself only while loading is shown, so the loop ends
                    // by itself after hideLoading.
                    if (isLoading()){
                        DeviceCache.getInstance().updateList("devices");
                        handler.sendEmptyMessageDelayed(HANDLE_UPDATING, TIME_UPDATING);

                        if( ItemGW.getInstance().isNeedUpdateTitle() ){  //网关信息未拉取
                            execute("getgwinfo");
                        }
                    }
                } else if (msg.what == HANDLE_TIMEOUT) {    //页面加载超时
                    if( isLoading() ){
                        hideLoading();
                        vLoadFail.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,"handleMessage(): e = ",e);
            }
        }
    };


    /**
     * Reconciles the sections with lst, whose maps' "id" keys into DeviceCache. Unchanged cards
     * stay, cards named in changeList are rebuilt, new devices are added to their location
     * section, and devices missing from lst are removed. lst then becomes the new snapshot.
     */
    private void updateDevices(List<Map> lst, List<String> changeList, boolean isUpdateResourceStatus ){   //更新设备列表数据
        // Camera previews are stopped first, since cards may be removed or rebuilt below.
        ItemSubCamera.getInstance().stopCamera();

        Log.i(TAG,"updateDevices(): mapLocation.size() = "+mapLocation.size()+", vDeviceList.getChildCount() = "+vDeviceList.getChildCount()+", isUpdateResourceStatus = "+isUpdateResourceStatus);
        // An empty or null list clears the shown sections and the snapshot and shows the blank
        // placeholder. The comparison and the follow-up statistics requests are skipped.
        if( lst == null || lst.size() == 0 ){
            vBlank.setVisibility(View.VISIBLE);
            mDeviceList.clear();
            mapLocation.clear();
            vDeviceList.removeAllViews();
        }else{  //更新设备数据
            vBlank.setVisibility(View.GONE);

            Log.i(TAG,"updateDevices(): lst.size() = "+lst.size()+", mDeviceList.size() = "+mDeviceList.size());

            // Example: snapshot [A,B,C], lst [A,C,D], changeList [C]. A keeps its card, C's card
            // is removed and rebuilt, D is added, and B is left in the snapshot copy and removed
            // after the loop.
            for( int i=0;i<lst.size();i++){
                Map map = lst.get(i);
                UserDevice ud = DeviceCache.getInstance().getMapDevice((String)map.get("id"));
                int existIndex = -1;
                for( int k=0;k<mDeviceList.size();k++){
                    // existIndex is the position of the same id in the previous snapshot, or -1
                    // when the device has no card yet.
                    if( mDeviceList.get(k).get("id").equals(ud.id)) {
                        existIndex = k;
                        break;
                    }
                }

                Log.i(TAG,String.format("updateDevices(%d): type = %b, location = %s, region = %s, innerDevices = %d, id = %s, innerDevice.id = %s, existIndex = %d",i,ud.type,ud.location,ud.region,ud.innerDevices.size(),ud.id,ud.innerDevices.size()>0?ud.innerDevices.get(0).id:"",existIndex));
                // UserDevices whose type is true or that have no inner devices get no card.
                if (ud.type || ud.innerDevices.size() == 0 ) {
                    continue;
                }
                String id = ud.innerDevices.get(0).id;
                String location = ud.location;
                // Devices without a location go into the section titled with the "other" string.
                if( TextUtils.isEmpty(location) ){
                    location = getActivity().getString(R.string.other);
                }

                //存在列表中，保持相同
                if( existIndex>=0 ) {
                    // A device already shown is taken out of the snapshot copy, so only vanished
                    // devices remain there afterwards. Outside changeList it keeps its card;
                    // inside, its id is consumed from changeList and the old card is removed
                    // before being rebuilt below.
                    mDeviceList.remove(existIndex);
                    if( changeList==null || !changeList.contains(ud.id) ){
                        if( isUpdateResourceStatus ) {
                            updateDeviceStatus(ud.id);
                            updateJDDeviceOnlineStatus(ud);
                        }
                        continue;
                    }
                    changeList.remove(ud.id);
                    removeUserDeviceFromUIList(ud.id);
                }

                Log.i(TAG,"updateDevices(): location = "+location+", mapLocation.containsKey(location) = "+mapLocation.containsKey(location));

                //不存在列表中，添加
                LinearLayout layout;
                // A new section goes at the end, except that while an "other" section exists it is
                // inserted before it, which keeps "other" last. Example: with Kitchen and other
                // shown, mapLocation.size() is 2, so a new Bedroom section is inserted at index 1.
                if( mapLocation.containsKey(location)){
                    layout = mapLocation.get(location);
                }else{
                    final View v = getActivity().getLayoutInflater().inflate(R.layout.device_layout, null);
                    String other = getActivity().getString(R.string.other);
                    if( location.equals(other) || !mapLocation.containsKey(other)){
                        vDeviceList.addView(v);
                    }else{
                        vDeviceList.addView(v, mapLocation.size()-1);
                    }

                    Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout));
                    Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_title));
                    Base360Util.setViewLayoutParames(v.findViewById(R.id.device_layout_div));

                    TextView tvLocation = v.findViewById(R.id.device_layout_title);
                    tvLocation.setText(location);

                    layout = v.findViewById(R.id.device_layout_div);
                    // The section body is stored, not the whole section view;
                    // removeUserDeviceFromUIList removes its parent to drop the section with its
                    // title.
                    mapLocation.put(location,layout);
                }
                // ItemMulti builds the card into the section body with this page as listener,
                // using both the UserDevice and its index map.
                ItemMulti.getInstance().addView(getActivity(),layout,this,ud,map);
                if( isUpdateResourceStatus ) {
                    updateDeviceStatus(ud.id);
                    updateJDDeviceOnlineStatus(ud);
                }
            }
            Log.i(TAG,"updateDevices(after update): mapLocation.size() = "+mapLocation.size()+", vDeviceList.getChildCount() = "+vDeviceList.getChildCount());

            //删除多余设备
            Log.i(TAG,"updateDevices(remove device): mDeviceList.size() = "+mDeviceList.size());
            // Leftover snapshot entries are walked backwards, so removing by index does not shift
            // entries that are not yet visited.
            if( mDeviceList.size()>0 ){
                for( int k=mDeviceList.size()-1;k>=0;k--){
                    String id = (String)mDeviceList.get(k).get("id");
                    if( removeUserDeviceFromUIList(id) ){
                        mDeviceList.remove(k);
                    }
                }
            }
            Log.i(TAG,"updateDevices(after update): changeList.size() = "+(changeList==null?0:changeList.size())+", mDeviceList.size() = "+mDeviceList.size());


            //缓存列表
            mDeviceList.clear();
            // The snapshot becomes the full incoming list, including entries skipped above, and
            // the gateway statistics and work mode are refreshed after every non-empty update.
            mDeviceList.addAll(lst);
            execute("getgwstatistics");
            execute("getWifiWorkMode");
        }
    }

    /**
     * Refreshes every resource view registered in DeviceUtil.mapDeviceResource for a UserDevice
     * id. Each entry supplies the Device, its "rt" resource type and its "v" view to
     * DeviceUtil.getStatus, and an id with no entry or an empty list does nothing.
     */
    private void updateDeviceStatus(String id ){    //更新设备状态
        Log.i(TAG,"updateDeviceStatus(): id = "+id);
        if( DeviceUtil.mapDeviceResource.containsKey(id) ){
            List<Map> mapList = DeviceUtil.mapDeviceResource.get(id);
            Log.i(TAG,"updateDeviceStatus(): id = "+id+", mapList = "+mapList);
            if( mapList == null || mapList.size() == 0  ){
                return;
            }
            for( int i=0;i<mapList.size();i++){
                Map m = mapList.get(i);
                Device d = (Device)m.get("device");
                String rt = (String)m.get("rt");
                String href = (String)m.get("href");
                View v = (View)m.get("v");
                DeviceUtil.getStatus(d,rt,v);
            }
        }
    }

    /**
     * For each inner device that has a view in DeviceUtil.mapJDViewStatus, DeviceUtil.getJDStatus
     * refreshes that view. A null ud or a null inner list does nothing.
     */
    private void updateJDDeviceOnlineStatus(UserDevice ud){   //更新京东设备在线状态
        if( ud==null || ud.innerDevices==null ){
            return;
        }
        for( int i=0;i<ud.innerDevices.size();i++){
            Device d = ud.innerDevices.get(i);
            if( DeviceUtil.mapJDViewStatus.containsKey(d.id)){
                View v = DeviceUtil.mapJDViewStatus.get(d.id);
                DeviceUtil.getJDStatus(ud,d,v);
            }
        }
    }

    /**
     * Searches the sections for the card whose UserDevice tag has this id, removes that card and
     * its resource entries, and stops searching at the section where it was found.
     */
    private boolean removeUserDeviceFromUIList(String id ){   //从设备列表删除设备
        for( String location : mapLocation.keySet() ){  //删除设备
            LinearLayout layout = mapLocation.get(location);

            boolean isFound = false;
            // Every child of a section body must carry a UserDevice tag, because the tag is cast
            // without a type check.
            for( int j=0;j<layout.getChildCount();j++){
                if( ((UserDevice)layout.getChildAt(j).getTag()).id.equals(id) ){
                    layout.removeViewAt(j);
                    isFound = true;
                    Log.i(TAG,"removeUserDeviceFromUIList(): location = "+location+", index = "+j+", layout = "+layout);
                    if( DeviceUtil.mapDeviceResource.containsKey(id) ){
                        DeviceUtil.mapDeviceResource.remove(id);
                    }
                    break;
                }
            }
            Log.i(TAG,"removeUserDeviceFromUIList(): layout.getChildCount() = "+layout.getChildCount());

            // Removing the body's parent drops the whole section, title included, and its map
            // entry goes with it.
            if( layout.getChildCount() == 0 ){  //删除章节
                vDeviceList.removeView((View)layout.getParent());
                mapLocation.remove(location);
            }
            if( isFound ){
                return true;
            }
        }
        return true;
    }

    private void updateOnlineStatus(String id, boolean online ){    //更新设备在线状态
        // Before the first load vDeviceList is null and the event is ignored.
        if( vDeviceList == null ){
            return;
        }
        // Walks section, then device_layout_div, then each item's device_item_div, then each row's
        // device_itemsub_div (tagged with its Device). Every row whose Device id matches is updated.
        for( int i=0;i<vDeviceList.getChildCount();i++){
            LinearLayout layout_div = vDeviceList.getChildAt(i).findViewById(R.id.device_layout_div);
            if( layout_div != null ){
                for( int j=0;j<layout_div.getChildCount();j++){
                    LinearLayout item_div = layout_div.getChildAt(j).findViewById(R.id.device_item_div);
                    if( item_div != null ){
                        for( int k=0;k<item_div.getChildCount();k++){
                            View vDiv = item_div.getChildAt(k).findViewById(R.id.device_itemsub_div);
                            Object obj = vDiv == null ? null : vDiv.getTag();
                            if( obj != null && obj instanceof Device ){
                                Device d = (Device)obj;
                                if( d.id.equals(id) ){
                                    // DeviceUtil.updateOnlineStatus also receives the resource
                                    // entries registered for the owning UserDevice, which is read
                                    // from the item's tag.
                                    DeviceUtil.updateOnlineStatus(d, online, DeviceUtil.mapDeviceResource.get(((UserDevice)layout_div.getChildAt(j).getTag()).id));
                                    ImageView vStatusIcon = item_div.getChildAt(k).findViewById(R.id.device_itemsub_status_icon);
                                    TextView tvStatusText = item_div.getChildAt(k).findViewById(R.id.device_itemsub_status_text);
                                    // The icon and text change only on rows that have both views.
                                    if( vStatusIcon != null && tvStatusText!= null ) {
                                        if (online) {
                                            vStatusIcon.setImageResource(R.drawable.d_connected);
                                            tvStatusText.setText(R.string.device_online);
                                        } else {
                                            vStatusIcon.setImageResource(R.drawable.d_disconnect);
                                            tvStatusText.setText(R.string.device_offline);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called with a row's upgrade badge and its Device. The badge starts hidden and is shown when
     * the cached NewDevice for d.appId has a newer appVersion according to CommUtil.isNewVersion.
     * Without a cached entry a checkversion request runs, and DataResponse shows the badge later
     * if the version is newer.
     */
    public void checkVersion(View v, Device d){
        v.setVisibility(View.GONE);
        if( mapNewDevices.containsKey(d.appId) ){
            NewDevice newDevice = mapNewDevices.get(d.appId);
            if( CommUtil.isNewVersion(d.appVersion,newDevice.appVersion) ){
                v.setVisibility(View.VISIBLE);
            }
        }else{
            execute("checkversion",v,d);
        }
    }

    /**
     * Opens the full-screen delete dialog for a long-pressed row. The setup callback styles both
     * buttons and tags each with the row so onClick can find the Device and its parents, and the
     * dialog is kept in the dialog field so onClick can close it.
     */
    public void showDeleteDialog(final View v){
        try{
            DialogCall call = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        // The back key and outside taps cannot close the dialog, so the highlight
                        // set by onLongClick is cleared only through the yes or no branch of
                        // onClick.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_div));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_yes));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_no));

                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_delete_btn_yes), ViewUtil.getBackGround(Color.WHITE, 0xFF6B81E5, Base360Util.getCornetRadius(16), Base360Util.getWidth(1)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_delete_btn_no), ViewUtil.getBackGround(Color.WHITE, 0xFF6B81E5, Base360Util.getCornetRadius(16), Base360Util.getWidth(1)));

                        dialog.findViewById(R.id.dialog_delete_btn_yes).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_yes).setOnClickListener(DevicePage.this);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setOnClickListener(DevicePage.this);

                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        // Setup errors are logged and shown in ErrWindow rather than thrown out of
                        // the dialog callback.
                        ErrWindow.getInstance().open(getActivity().getApplicationContext(), e);
                    }
                }
            };
            dialog = new SelvemexDialog(getActivity(), R.layout.dialog_delete, call);
            dialog.setGravityDirection(Gravity.CENTER);
            // Sized to the full screen width and height, with its content centred.
            dialog.setWidth(BaseUtil.getScreenWidth(false));
            dialog.setHeight(BaseUtil.getScreenHeight(false));
            dialog.show();
        }catch(Exception e){
            Log.e(TAG,"showCheckCodeDialog",e);
        }
    }

    /**
     * Asks DeviceControlManager to unbind feed_id with the given force flag. The start, finish and
     * failure callbacks only log, and onSuccess may retry.
     */
    private void unbindDevice( String feed_id, String force ) {
        Log.i(TAG,"unbindDevice(): feed_id = "+feed_id+", force = "+force);
        DeviceControlManager.unbindDevice(feed_id, force, new ResponseCallback(){
            @Override
            public void onFinish() {
                super.onFinish();
                Log.i(TAG,"unbindDevice.onFinish(): 删除设备");
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.i(TAG,"unbindDevice.onStart(): 解绑中...");
            }

            @Override
            public void onSuccess(String response) {
                Log.i(TAG,"unbindDevice.onSuccess(): response = "+response);
                // A response that CommonUtil.isSuccess rejects is parsed as JSON, where the
                // "error" field is itself a JSON string. errorCode "2011" triggers a retry with
                // force "1", and parse errors are logged and end the attempt.
                if( !CommonUtil.isSuccess(response) ) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String status = obj.getString("status");
                        String error = obj.getString("error");
                        JSONObject errObj = new JSONObject(error);
                        String errorCode = errObj.getString("errorCode");
                        String errorInfo = errObj.getString("errorInfo");
                        if ("2011".equals(errorCode)) {
                            unbindDevice(feed_id, "1");
                        }
                    }catch(Exception e){
                        Log.e(TAG,"unbindDevice.onSuccess(): e = ",e);
                    }
                }
            }

            @Override
            public void onFailure(String response) {
                Log.i(TAG,"unbindDevice.onFailure(): response = "+response);
            }
        });
    }

    //--------------------  二维码扫描 ----------------------------------
    public static final int REQ_PERM_CAMERA = 101; //摄像头权限申请自定义码
    /**
     * Opens the scanner only when CAMERA permission is granted. Otherwise it requests the
     * permission with REQ_PERM_CAMERA and returns without scanning, and first shows a toast when
     * the system reports that a rationale should be shown.
     */
    public void startQrCode() {
        // 获取摄像头权限

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 用户已经拒绝过一次，再次弹出权限申请对话框需要给用户一个解释
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.pls_open_camera_permission), Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                    REQ_PERM_CAMERA);
            return;
        }

        // 二维码扫码
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // The result comes back to callback under REQUEST_CODE_SCAN, with the scanned text in the
        // "codedContent" extra.
        getActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
        getActivity().overridePendingTransition(R.anim.enteranim1,R.anim.exitanim);
    }

    /**
     * Public entry that reloads the gateway title, statistics and work mode, the same three
     * requests load starts when a serial is set.
     */
    public void updateGWInfo(){
        execute("getgwinfo");
        execute("getgwstatistics");
        execute("getWifiWorkMode");
    }

    /**
     * Public entry for the uplink SSID query; its response marks the uplink active, showing the
     * SSID or the offline label.
     */
    public void getWifiBackhaul(){
        Log.i(TAG,"getWifiBackhaul(): ");
        execute("getWifiBackhaul");
    }
}

/*
 * Drives the home screen that lists scenes. It inflates the layout into the activity's main body
 * and shows one of several states: no bound gateway, loading, load failure, empty list or the
 * scene rows. From there the user can open, upgrade or delete a scene. Scene data comes from
 * SceneCache: requestData reads the cached list and asks the cache to update under the key
 * "scenes", and onReceive redraws the rows when that key arrives. Network work goes through
 * execute with a flag string; DataRequest hands a result for the same flag to pushData, and
 * DataResponse acts on it in the views. The page is a lazily built singleton, so fields such as
 * mapNewScenes persist between load calls.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.NewScene;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.Scene;
import com.selvemex.smarthome.bean.SceneList;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.torvivex.smarthomemobile.cache.SceneCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click and long-click listener for its own buttons, each scene row and the delete
 * dialog's buttons, so onClick and onLongClick dispatch on the view id.
 */
public class HomePage extends AbstractPage implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Single shared instance, created on the first getInstance call and reused after that, so page
     * state outlives each load.
     */
    private static HomePage pageinstance;
    private HomePage(){}
    public static HomePage getInstance(){
        if (null == pageinstance){
            pageinstance = new HomePage();
        }
        return pageinstance;
    }

    /**
     * Interval between cache update requests while loading: 5*1000 = 5000 ms.
     */
    private final static int TIME_UPDATING = 5*1000;
    /**
     * Delay after which a loading view that is still visible is replaced by the failure panel:
     * 30*1000 = 30000 ms.
     */
    private final static int TIME_TIMEOUT = 30*1000;
    /**
     * HANDLE_UPDATING reschedules itself while loading; requestData keeps only one HANDLE_TIMEOUT
     * pending.
     */
    private final static int HANDLE_UPDATING = 1;
    private final static int HANDLE_TIMEOUT = 2;

    private PullToRefreshLayout vPullToRefreshLayout;
    /**
     * Last scene list shown. It is null until a successful load and is reset to null whenever the
     * bound gateway changes; the add page and the delete lookup read it.
     */
    private List<Scene> mSceneList;
    /**
     * Latest NewScene per scene id, filled only by checkversion requests whose code is 0;
     * checkVersion reads it to skip repeat requests, and upgradescene sends the stored entry.
     */
    private Map<String, NewScene> mapNewScenes = new HashMap<>();

    private View vAdd;
    private LinearLayout vSceneList;
    private RelativeLayout ivFault;
    /**
     * State panels: blank for an empty list, the loading overlay, the load failure panel, and the
     * no-gateway panel.
     */
    private View vBlank,vLoading, vLoadFail,vNoBindGW;
    private TextView tvLoadFail;

    /**
     * Handles the timed messages on the thread whose Looper was current when the Handler was
     * built. Any exception is logged so that one failed pass does not escape the handler.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                if(msg.what==HANDLE_UPDATING){
                    Log.i(TAG, "handleMessage(HANDLE_UPDATING): ");
                    // Polling continues only while the loading view is visible. Each pass asks the
                    // cache to update and schedules the next pass 5 s later, so the chain ends at
                    // the first pass after hideLoading.
                    if (isLoading()){
                        SceneCache.getInstance().updateList("scenes");
                        handler.sendEmptyMessageDelayed(HANDLE_UPDATING,TIME_UPDATING);
                    }
                }else if(msg.what==HANDLE_TIMEOUT){
                    // The timeout matters only if loading is still showing; if the list already
                    // arrived, this message does nothing.
                    if (isLoading()){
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

    @Override
    public void load(Object data) throws Exception {
        // Marks this page as the current one before the view tree is replaced.
        currentPage = this;
        String strInfo = null;
        RelativeLayout.LayoutParams LP_FW = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout vg = (RelativeLayout) getActivity().findViewById(R.id.mainbody);
        // Clears whatever was in the main body so this layout is its only child.
        vg.removeAllViews();

        View v = getActivity().getLayoutInflater().inflate(R.layout.home, null);
        vg.addView(v, LP_FW);

        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_title_add));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fault));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fault_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fault_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fault_right));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_blank));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_blank_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_blank_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_loading_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fail_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fail_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fail_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_fail_ok));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_gw_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_gw_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_gw_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_gw_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.home_gw_hint));

        // View references kept for later state changes; each load replaces them with views from
        // the new tree.
        vSceneList = (LinearLayout) v.findViewById(R.id.home_div);
        vBlank = v.findViewById(R.id.home_blank);
        vLoading = v.findViewById(R.id.home_loading_layout);
        vLoadFail = v.findViewById(R.id.home_fail_layout);
        tvLoadFail=v.findViewById(R.id.home_fail_text);
        vNoBindGW = v.findViewById(R.id.home_gw_layout);
        vAdd = v.findViewById(R.id.home_title_add);

        // Rounded backgrounds for the failure card, its OK button and the gateway card, with radii
        // 8, 22 and 8 passed through Base360Util.getCornetRadius.
        ViewUtil.setBackground(v.findViewById(R.id.home_fail_body), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.home_fail_ok), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));
        ViewUtil.setBackground(v.findViewById(R.id.home_gw_div), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));

        v.findViewById(R.id.home_title_add).setOnClickListener(this);
        v.findViewById(R.id.home_fail_ok).setOnClickListener(this);
        // The loading, failure and (below) no-gateway overlays also get this listener. onClick has
        // no branch for their ids, so a tap on them is consumed without action.
        v.findViewById(R.id.home_loading_layout).setOnClickListener(this);
        v.findViewById(R.id.home_fail_layout).setOnClickListener(this);

        v.findViewById(R.id.home_gw_layout).setOnClickListener(this);

        ivFault = v.findViewById(R.id.home_fault);

        // The fault banner's arrow picks its target page from MainActivity.hasNetwork: the gateway
        // network page when the phone has a network, otherwise the plain network page.
        v.findViewById(R.id.home_fault_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (MainActivity.getInstance().hasNetwork) {
                        InvalidGWNetworkPage.getInstance().load(null);
                    } else {
                        InvalidNetworkPage.getInstance().load(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Pull-to-refresh only refreshes: loading more is turned off and loadMore is empty. A pull
        // calls requestData, which ends the refresh animation itself.
        vPullToRefreshLayout = v.findViewById(R.id.home_pulltorefresh);
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                requestData();
            }

            @Override
            public void loadMore() {
            }
        });

        // Drops the previous list so nothing stale reaches the add page before new data arrives.
        mSceneList = null;

        strInfo = "load(): SDKConfig.sn = " + SDKConfig.sn;
        Log.i(TAG, strInfo);

        // Without a gateway serial number there is nothing to load, so the no-gateway panel shows
        // and the add button hides. Otherwise the cached list is shown or fetched.
        if (TextUtils.isEmpty(SDKConfig.sn)) {
            vNoBindGW.setVisibility(View.VISIBLE);
            vAdd.setVisibility(View.GONE);
        } else {
            requestData();
        }
        // The fault banner is set on every load, whichever branch ran.
        updateFault();
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // prames[0] is the flag given to execute, and the other entries depend on it: a scene id
        // for deletescene, a Scene for upgradescene, and a badge view plus its Scene for
        // checkversion.
        String flag = prames[0].toString();
        if (flag.equals("deletescene")){
            try{
                ResponseData response = null;
                // Finds the list position of the scene with this id, which is sent back in
                // response.obj. If no scene has the id, index stays -1, get(-1) throws, and the
                // catch pushes null, which DataResponse shows as a failed delete.
                String id = (String)prames[1];
                int index = -1;
                for (int i = 0; i < mSceneList.size(); i++) {
                    if (mSceneList.get(i).id.equals(id)) {
                        index = i;
                        break;
                    }
                }
                response=SmartHomeClient.deleteScene(mSceneList.get(index).id);
                response.obj = index;
                pushData(response, "deletescene");
            }catch(Exception e){
                Log.e(TAG,"",e);
                // A null result makes DataResponse report failure and still close the waiting
                // dialog.
                pushData(null, "deletescene");
            }
        }else if (flag.equals("upgradescene")){
            try{
                Scene d = (Scene)prames[1];
                // Sends the NewScene stored by an earlier checkversion for this scene, not the
                // Scene itself.
                NewScene newScene = mapNewScenes.get(d.id);
                ResponseData responseData = SmartHomeClient.updateScene(newScene);
                pushData(responseData, "upgradescene");
            }catch(Exception e){
                Log.e(TAG,"",e);
                pushData(null, "upgradescene");
            }
        }else if (flag.equals("checkversion")){
            try{
                View v = (View)prames[1];
                Scene d=(Scene)prames[2];
                // The fetched scene is cached only when its code is 0. The badge view is pushed
                // only when CommUtil.isNewVersion rates its version newer than the scene's own;
                // any other outcome, including an exception, falls through to push null.
                NewScene newScene = SmartHomeClient.getNewScene(d.id);
                if(null != newScene && newScene.code == 0){
                    mapNewScenes.put(d.id, newScene);
                    Log.i(TAG, "DataRequest(checkversion): oldVersion = " + d.version + ", newVersion = " + newScene.sceneVersion);
                    if(CommUtil.isNewVersion(d.version, newScene.sceneVersion)){
                        pushData(v, "checkversion");
                        return ;
                    }
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
            pushData(null, "checkversion");
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        // Each branch matches a flag used in DataRequest and casts the result to the type that
        // branch pushed.
        if (flag.equals("deletescene")){
            ResponseData response=(ResponseData)result;
            Log.i(TAG, "DataResponse(deletescene): response = " + response);
            // Closes the waiting dialog opened before execute, whatever the outcome.
            waitingDialog.cancel();
            if(null != response && response.code == 0){
                // On success the rows are not edited here; the cache is asked to update, and the
                // next "scenes" update redraws the list.
                SceneCache.getInstance().updateList("scenes");
            }else{
                // The failure text is the delete_failed string, with any server message appended
                // in brackets: for message "timeout" it becomes "<delete_failed>(timeout)".
                String msg = getActivity().getString(R.string.delete_failed);
                if(null != response && !TextUtils.isEmpty(response.message)){
                    msg = String.format("%s(%s)", msg, response.message);
                }
                DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The prompt dialog is read back from the clicked button's tag.
                        Dialog dialog= (Dialog) v.getTag();
                        dialog.cancel();
                    }
                });
            }
        }else if (flag.equals("upgradescene")){
            try{
                // Cancelled first, so the waiting dialog closes even if the cast or toast below
                // throws.
                waitingDialog.cancel();
                ResponseData responseData = (ResponseData)result;
                Log.i(TAG, "DataResponse(upgradescene): responseData = " + responseData);
                if(null != responseData && responseData.code == 0){
                    SceneCache.getInstance().updateList("scenes");
                    ToastUtil.showToast(getActivity(), R.string.upgrade_success);
                }else{
                    ToastUtil.showToast(getActivity(), R.string.upgrade_failed);
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
        }else if (flag.equals("checkversion")){
            try{
                View v = (View)result;
                Log.i(TAG, "DataResponse(checkversion): v = " + v);
                // A null view means no newer version or a failed check, so the badge stays hidden
                // as checkVersion left it.
                if(null != v){
                    v.setVisibility(View.VISIBLE);
                }
            }catch(Exception e){
                Log.e(TAG,"",e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): ");
    }

    @Override
    public void onClick(final View v) {
        // Retry: hides the failure panel and runs the same load path as a pull.
        if (v.getId() == R.id.home_fail_ok) {
            vLoadFail.setVisibility(View.GONE);
            requestData();
        }else if (v.getId() == R.id.home_title_add) {
            try {
                // The add page receives the current list, which may be null.
                NewScenePage.getInstance().load(mSceneList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (v.getId() == R.id.scene_item) {
            try {
                Scene d = (Scene) v.getTag();
                // A scene without a service URL has nothing to open, so a toast is shown and no
                // page loads.
                if(TextUtils.isEmpty(d.serviceURL)){
                    ToastUtil.showToast(getActivity(),"serviceURL地址不存在");
                    return ;
                }
                // The web page gets a map with the scene name as title, a URL that
                // CommUtil.fmtGWUrl builds from the service URL and scene id, and hidetitle set to
                // true.
                String url= CommUtil.fmtGWUrl(d.serviceURL, d.id);
                Map map= new HashMap();
                map.put("title",d.name);
                map.put("url", url);
                map.put("hidetitle", true);
                LCWebPage.getInstance().load(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (v.getId() == R.id.scene_item_new) {
            // An upgrade needs a gateway connection; when isConnectedGWIfNoToast returns false,
            // the click is dropped.
            if (!MainActivity.getInstance().isConnectedGWIfNoToast(getActivity())) {
                return;
            }
            Scene d = (Scene) v.getTag();
            // The waiting dialog is stored before execute so that DataResponse can cancel it.
            waitingDialog = DialogUtil.showWaitingDialog(getActivity());
            execute("upgradescene", d);
        }else if(v.getId()==R.id.dialog_delete_btn_yes) {
            // The yes button's tag is the long-pressed row, set in showDeleteDialog, and that
            // row's tag is its Scene, set in updateScenes.
            final View vItem = (View) v.getTag();
            final Scene scene = (Scene) vItem.getTag();
            Log.i(TAG, "onClick(): vItem = " + vItem + ", scene = " + scene);
            // The chooser closes before the confirm dialog opens. Both confirm buttons hide the
            // row's selection marker again.
            dialog.cancel();
            DialogUtil.showConfirmDialog(getActivity(), getActivity().getString(R.string.prompt),
                    String.format(getActivity().getString(R.string.fmt_delete), scene.name),
                    getActivity().getString(R.string.ok_delete),
                    getActivity().getString(R.string.think_again),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirm: the marker is hidden even when the gateway check then stops
                            // the delete.
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                            vItem.findViewById(R.id.scene_item_select).setVisibility(View.GONE);
                            if (!MainActivity.getInstance().isConnectedGWIfNoToast(getActivity())) {
                                return;
                            }
                            waitingDialog = DialogUtil.showWaitingDialog(getActivity());
                            // The delete is sent by id; DataRequest looks the id up again in
                            // mSceneList.
                            execute("deletescene", scene.id);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                            vItem.findViewById(R.id.scene_item_select).setVisibility(View.GONE);
                        }
                    }, null);
        }else if(v.getId()==R.id.dialog_delete_btn_no) {
            // No: hides the marker set on long click and closes the chooser.
            View vItem = (View) v.getTag();
            vItem.findViewById(R.id.scene_item_select).setVisibility(View.GONE);
            dialog.cancel();
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // Only scene rows react: the selection marker shows and the delete chooser opens.
        // Returning true consumes the press so no click follows; any other view returns false.
        if (v.getId() == R.id.scene_item) {
            v.findViewById(R.id.scene_item_select).setVisibility(View.VISIBLE);
            showDeleteDialog(v);
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
        // Flag 0 carries a string event and flag 10 only refreshes the fault banner; other flags
        // are ignored.
        if (flag == 0) {
            if (data == null) {
                return;
            }
            // Removing or adding a family, or a serial number change, resets mSceneList. The
            // screen then switches to the no-gateway panel or starts a fresh load.
            if (data.equals("deleteFamily")) {
                vNoBindGW.setVisibility(View.VISIBLE);
                vAdd.setVisibility(View.GONE);
                mSceneList = null;
            } else if (data.equals("addFamily")) {
                vNoBindGW.setVisibility(View.GONE);
                vAdd.setVisibility(View.VISIBLE);
                mSceneList = null;
                requestData();
            } else if (data.equals(BroadcastEvent.USER_CONFIG_SN_CHANGE)) {
                Log.i(TAG, "onReceive(): SDKConfig.sn = " + SDKConfig.sn);
                // An empty serial number also hides loading, which ends the polling chain because
                // isLoading turns false.
                if (TextUtils.isEmpty(SDKConfig.sn)) {
                    hideLoading();
                    vNoBindGW.setVisibility(View.VISIBLE);
                    vAdd.setVisibility(View.GONE);
                    mSceneList = null;
                } else {
                    vNoBindGW.setVisibility(View.GONE);
                    vAdd.setVisibility(View.VISIBLE);
                    mSceneList = null;
                    requestData();
                }
            }
            else if (data.equals("scenes")) {
                // Only a list with code 0 replaces what is shown. A failed result leaves the
                // current state, and the 30 s timeout covers a load that never succeeds.
                SceneList lst= SceneCache.getInstance().getScenes();
                Log.i(TAG, "onReceive(scenes): lst = " + lst);
                if(null != lst && lst.code == 0) {
                    hideLoading();
                    vLoadFail.setVisibility(View.GONE);
                    mSceneList = lst.lst;
                    updateScenes(lst.lst);
                }
            }
        }
        else if (flag == 10) {
            updateFault();
        }
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);

    }

    /**
     * Does nothing before the first load, while ivFault is null. Status 1 shows the
     * invalid_network text, and status 2 shows the gateway text only when a serial number is set.
     * Any other status, or status 2 with no serial number, hides the banner.
     */
    private void updateFault() {
        if(null != ivFault) {
            int status = MainActivity.getInstance().getNetworkStatus();
            if (status == 1) {
                ((TextView)ivFault.findViewById(R.id.home_fault_title)).setText(R.string.invalid_network);
                ivFault.setVisibility(View.VISIBLE);
            } else if (status == 2 && !TextUtils.isEmpty(SDKConfig.sn)){
                ((TextView)ivFault.findViewById(R.id.home_fault_title)).setText(R.string.invalid_gateway_network);
                ivFault.setVisibility(View.VISIBLE);
            }else{
                ivFault.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loading state is read from vLoading's visibility, so the handler and requestData share it
     * without a separate flag.
     */
    private boolean isLoading() {
        return null != vLoading && vLoading.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows both the page's loading panel and MainActivity's loading view; hideLoading clears
     * both. Neither does anything before load has set vLoading.
     */
    private void showLoading(String msg) {
        if (null != vLoading) {
            vLoading.setVisibility(View.VISIBLE);
            MainActivity.getInstance().showLoadingView(msg);
        }
    }
    private void hideLoading() {
        if (null != vLoading) {
            vLoading.setVisibility(View.GONE);
            MainActivity.getInstance().hideLoadingView();
        }
    }

    /**
     * The cached list gives three outcomes. Null starts loading with 5 s polling and a 30 s
     * timeout. A non-zero code shows the failure panel with the list's message or
     * load_failed_from_gw. Code 0 draws the list at once. In every case the cache is asked to
     * update and the refresh animation ends.
     */
    private void requestData() {
        String loadingMsg = getActivity().getString(R.string.hard_loading);
        SceneList lst=SceneCache.getInstance().getScenes();
        if(null== lst){
            showLoading(loadingMsg);
            handler.sendEmptyMessageDelayed(HANDLE_UPDATING,TIME_UPDATING);
            // Removing any pending timeout first keeps a single 30 s timeout, counted from the
            // latest request.
            handler.removeMessages(HANDLE_TIMEOUT);
            handler.sendEmptyMessageDelayed(HANDLE_TIMEOUT,TIME_TIMEOUT);
        }else if(lst.code != 0) {
            hideLoading();
            if (null != vLoadFail) {
                vLoadFail.setVisibility(View.VISIBLE);
                if(null != lst && !TextUtils.isEmpty(lst.message)) {
                    tvLoadFail.setText(lst.message);
                }else{
                    tvLoadFail.setText(R.string.load_failed_from_gw);
                }
            }
        }else{
            mSceneList = lst.lst;
            hideLoading();
            updateScenes(lst.lst);
        }
        // Requested even when cached data was shown, so a later "scenes" event can bring newer
        // data.
        SceneCache.getInstance().updateList("scenes");
        vPullToRefreshLayout.finishRefresh();
        try {
            // When the internet is reachable and MainActivity's isVPNClose flag is set, the flag
            // is cleared before startVPN so the next call does not start it again; errors are only
            // printed.
            if (MainActivity.getInstance().isIntertnetNetwork() && MainActivity.getInstance().isVPNClose){
                MainActivity.getInstance().isVPNClose = false;
                MainActivity.getInstance().startVPN();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the rows from scratch: old rows are removed first, and a null or empty list shows
     * the blank panel instead.
     */
    private void updateScenes(List<Scene> lst) {
        vSceneList.removeAllViews();
        if (null == lst || lst.size() == 0) {
            vBlank.setVisibility(View.VISIBLE);
            return;
        }
        vBlank.setVisibility(View.GONE);
        for (int i = 0; i < lst.size(); i++) {
            final Scene d = lst.get(i);
            final View vItem = getActivity().getLayoutInflater().inflate(R.layout.scene_item, null);
            vSceneList.addView(vItem);
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_icon));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_title));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_description));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_new));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_new_text));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_select));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.scene_item_space));

            ViewUtil.setBackground(vItem.findViewById(R.id.scene_item_icon), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
            ViewUtil.setBackground(vItem.findViewById(R.id.scene_item_new_text), ViewUtil.getBackGround(0xFFE42C3A, 90));

            // The row and its upgrade badge carry the Scene as their tag, which onClick,
            // onLongClick and the delete flow read back.
            vItem.findViewById(R.id.scene_item).setTag(d);
            vItem.findViewById(R.id.scene_item).setOnClickListener(this);
            vItem.findViewById(R.id.scene_item).setOnLongClickListener(this);
            vItem.findViewById(R.id.scene_item_new).setTag(d);
            vItem.findViewById(R.id.scene_item_new).setOnClickListener(this);

            ImageView ivIcon = (ImageView) vItem.findViewById(R.id.scene_item_icon);
            TextView tvTitle = (TextView) vItem.findViewById(R.id.scene_item_title);
            TextView tvDescription = (TextView) vItem.findViewById(R.id.scene_item_description);

            tvTitle.setText(d.name);
            tvDescription.setText(d.shortDescription);
            // The icon loads only when the scene has an icon URL, and the scene id is passed to
            // ImageCache along with it.
            if (!TextUtils.isEmpty(d.iconURL)) {
                ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL), ivIcon, d.id);
            }
            // The badge starts hidden and shows once a newer version is known.
            checkVersion(vItem.findViewById(R.id.scene_item_new), d);
        }
    }

    /**
     * Hides the badge, then checks for a cached NewScene under this id; if there is none, it
     * starts a checkversion request whose response may show the badge. A failed check stores
     * nothing, so the next rebuild asks again.
     */
    private void checkVersion(final View v, final Scene d) {
        v.setVisibility(View.GONE);
        if(mapNewScenes.containsKey(d.id)){
            NewScene newScene = mapNewScenes.get(d.id);
            if(CommUtil.isNewVersion(d.version, newScene.sceneVersion)){
                v.setVisibility(View.VISIBLE);
            }
        }else{
            execute("checkversion", v, d);
        }
    }

    /**
     * dialog holds the delete chooser that onClick cancels; waitingDialog holds the busy dialog
     * that DataResponse cancels.
     */
    private SelvemexDialog dialog;
    private SelvemexDialog waitingDialog;
    /**
     * Builds a centred dialog from dialog_delete at screen width and height. The DialogCall makes
     * it impossible to cancel with back or an outside touch, and tags both buttons with the row
     * view v so onClick can reach the row and its Scene.
     */
    public void showDeleteDialog(final View v) {
        try {
            DialogCall call = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_div));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_yes));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_no));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_delete_btn_yes), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF6B81E5, Base360Util.getCornetRadius(16), Base360Util.getWidth(1)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_delete_btn_no), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF6B81E5, Base360Util.getCornetRadius(16), Base360Util.getWidth(1)));

                        dialog.findViewById(R.id.dialog_delete_btn_yes).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_yes).setOnClickListener(HomePage.this);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setOnClickListener(HomePage.this);


                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        // Errors while filling the dialog are logged and also opened in ErrWindow.
                        ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
                    }
                }
            };
            dialog = new SelvemexDialog(getActivity(), R.layout.dialog_delete, call);
            dialog.setGravityDirection(Gravity.CENTER|Gravity.CENTER_VERTICAL);
            dialog.setWidth(BaseUtil.getScreenWidth(false));
            dialog.setHeight(BaseUtil.getScreenHeight(false));
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showCheckCodeDialog", e);
        }
    }

}

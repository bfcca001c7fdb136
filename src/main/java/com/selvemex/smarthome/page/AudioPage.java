/*
 * Shows the gateway's audio devices in a pull-to-refresh list and lets the user open, switch or
 * delete each one. OnLoadpage either draws the list passed in as page data or starts a getAudios
 * request. DataRequest runs each request by its string flag and passes the result, under the same
 * flag, to pushData; DataResponse then updates the views for that flag. Row taps open a web page,
 * switch changes send controlAudio, and a long press opens a confirm dialog whose Yes button sends
 * deleteAudio, after which the list is fetched again. One shared instance is used; it sets
 * currentPage on load and restores the previous page on close.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.AudioInfo;
import com.selvemex.smarthome.bean.AudioInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.page.device.ItemGW;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request handlers and click handlers share the fields below, so the waiting dialog opened by one
 * path is the one closed by another.
 */
public class AudioPage extends FloatPage implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Created on the first getInstance call and kept afterwards, so field values carry over
     * between loads unless OnLoadpage overwrites them.
     */
    private static AudioPage pageinstance;

    /**
     * Container that updateAudios empties and refills with one inflated row per device.
     */
    private LinearLayout vAudioList;
    /**
     * The list last drawn: the page data on load, then replaced by each successful getAudios
     * response.
     */
    private List<AudioInfo> mAudioList;
    /**
     * The delete confirmation dialog; the Yes and No handlers cancel it, so it must be set by
     * showDeleteDialog before either button can be pressed.
     */
    private SelvemexDialog dialog;
    /**
     * Non-null while a load or delete is pending; each path that closes it also sets it back to
     * null so it is not cancelled twice.
     */
    private SelvemexDialog waitingDialog;
    private PullToRefreshLayout vPullToRefreshLayout;
    /**
     * Page that was current before this one opened, put back by close.
     */
    private AbstractPage previousPage;

    // 使用单例
    private AudioPage()
    {

    }

    /**
     * Lazily creates the single instance; the constructor is private, so this is the only way to
     * obtain the page.
     */
    public static AudioPage getInstance()
    {
        if (pageinstance == null)
            pageinstance = new AudioPage();
        return pageinstance;
    }

    @Override
    public void ConfigurationChanged(int Orientation)
    {

    }

    /**
     * Builds the view tree, then fills the list from the page data or, when none was given, shows
     * a waiting dialog and requests the list from the gateway.
     */
    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception
    {
        // Saved before currentPage is replaced so that close can restore it.
        this.previousPage = currentPage;
        currentPage = this;
        // The page data is expected to be a list of AudioInfo or null; any other type fails this
        // cast.
        this.mAudioList = (List<AudioInfo>)data;

        // 显示界面视图
        View v = activity.getLayoutInflater().inflate(R.layout.audio, null);
        activity.addView(v);

        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_pulltorefresh));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.audio_div));

        vAudioList = v.findViewById(R.id.audio_div);

        v.findViewById(R.id.audio_title_back).setOnClickListener(this);

        vPullToRefreshLayout = v.findViewById(R.id.audio_pulltorefresh);
        // Only pull-down refresh is used; there is no paging of the device list.
        vPullToRefreshLayout.setCanLoadMore(false);
        vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener()
        {
            @Override
            public void refresh()
            {
                // A pull-down reuses the same request as the first load, and DataResponse ends the
                // refresh animation when it answers.
                execute("getAudios");
            }

            @Override
            public void loadMore()
            {
            }
        });

        // With no data supplied the list is fetched, and the waiting dialog stays up until the
        // getAudios response clears it.
        if (mAudioList == null)
        {
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("getAudios");
        }
        else
        {
            updateAudios(mAudioList);
        }
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception
    {
        // prames[0] selects the request. deleteAudio expects an id in prames[1]. controlAudio
        // expects an id, a Boolean state and the SwitchButton that triggered it. On any exception
        // null (or, for controlAudio, the switch) is pushed, so DataResponse still runs and clears
        // the waiting dialog and refresh state.
        String flag = prames[0].toString();
        if (flag.equals("getAudios"))
        {
            try
            {
                AudioInfoList response = SmartHomeClient.getAudios();
                pushData(response, "getAudios");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
                pushData(null, "getAudios");
            }
        }
        else if (flag.equals("deleteAudio"))
        {
            try
            {
                // The id comes from the AudioInfo of the long-pressed row, passed in by the Yes
                // button handler.
                String id = (String)prames[1];
                ResponseData responseData = SmartHomeClient.deleteAudio(id);
                pushData(responseData, "deleteAudio");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
                pushData(null, "deleteAudio");
            }
        }
        else if (flag.equals("controlAudio"))
        {
            try
            {
                String id = (String)prames[1];
                // A null second argument would fail on unboxing here; the catch then pushes the
                // switch so its state is reset.
                boolean controlFlag = (Boolean)prames[2];
                ResponseData responseData = SmartHomeClient.controlAudio(id, controlFlag);
                // The switch rides along on the response so DataResponse knows which row to
                // update. When the response is null, the switch itself is pushed instead.
                if (responseData != null)
                    responseData.obj = prames[3];
                pushData(responseData != null ? responseData : prames[3], "controlAudio");
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
                pushData(prames[3], "controlAudio");
            }
        }
    }

    /**
     * Runs once for each pushData call and branches on the same flag strings that DataRequest
     * uses; result may be null when the request failed.
     */
    @Override
    protected void DataResponse(Object result, String flag) throws Exception
    {
        if (flag.equals("getAudios"))
        {
            AudioInfoList response = (AudioInfoList)result;
            Log.i(TAG, "DataResponse(getAudios): response = " + response);

            // The waiting dialog is closed whether the load worked or not, and so is any delete
            // dialog left up before the list is fetched again.
            if (waitingDialog != null)
            {
                waitingDialog.cancel();
                waitingDialog = null;
            }
            // Both the refresh and the load-more animations are stopped, whichever one started
            // this request.
            vPullToRefreshLayout.finishRefresh();
            vPullToRefreshLayout.finishLoadMore();

            // Only code 0 counts as success; a null response, such as one sent after an exception,
            // falls to the error prompt.
            if (response != null && response.code == 0)
            {
                mAudioList = response.lst;
                updateAudios(mAudioList);
                // Passes the device count on to the gateway item, with 0 when the list is null.
                ItemGW.getInstance().setAudio(mAudioList == null ? 0 : mAudioList.size());
            }
            else
            {
                // For example, if the response message is "timeout", the prompt reads the
                // load-failed text followed by "(timeout)"; with no message only the base text is
                // shown.
                String msg = getActivity().getString(R.string.load_failed_from_gw);
                if (response != null && !TextUtils.isEmpty(response.message))
                    msg = String.format("%s(%s)", msg, response.message);
                DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The button's tag is read as the prompt dialog itself, so it can be
                        // closed before the page exits.
                        Dialog dialog = (Dialog)v.getTag();
                        dialog.cancel();
                        floatActivity.exit();
                    }
                });
            }
        }
        else if (flag.equals("deleteAudio"))
        {
            try
            {
                ResponseData responseData = (ResponseData)result;
                Log.i(TAG, "DataResponse(deleteAudio): responseData = " + responseData);
                if (responseData != null && responseData.code == 0)
                {
                    // On success the list is reloaded and the waiting dialog stays open, because
                    // the getAudios branch closes it.
                    execute("getAudios");
                }
                else
                {
                    // On failure no reload follows, so the waiting dialog must be closed here.
                    if (waitingDialog != null)
                    {
                        waitingDialog.cancel();
                        waitingDialog = null;
                    }
                    ToastUtil.showToast(floatActivity, R.string.delete_failed);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
        else if (flag.equals("controlAudio"))
        {
            try
            {
                // DataRequest may push the bare SwitchButton instead of a response, so the type is
                // checked before casting.
                ResponseData responseData = result instanceof ResponseData ? (ResponseData)result : null;
                Log.i(TAG, "DataResponse(controlAudio): responseData = " + responseData);
                if (responseData != null && responseData.code == 0)
                {
                    SwitchButton sbSwitch = (SwitchButton)responseData.obj;
                    // The tag keeps the last state the gateway accepted, so a later failure can
                    // roll the switch back to it.
                    sbSwitch.setTag(sbSwitch.isChecked());
                }
                else
                {
                    ToastUtil.showToast(floatActivity, R.string.operate_failure);

                    // Finds the switch either on the failed response or as the pushed result
                    // itself.
                    SwitchButton sbSwitch = responseData != null ? (SwitchButton)responseData.obj : (SwitchButton)result;
                    if (sbSwitch != null)
                    {
                        // The tag keeps the last accepted value (false if none was stored), and
                        // the visible checked state is set back to that value. The effect is off
                        // meanwhile: the animated switch calls the listener when it ends, which
                        // would send the old value again.
                        boolean value = false;
                        if (sbSwitch.getTag() != null)
                            value = (Boolean)sbSwitch.getTag();
                        sbSwitch.setTag(value);
                        sbSwitch.setEnableEffect(false);
                        sbSwitch.setChecked(value);
                        sbSwitch.setEnableEffect(true);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * Gives control back to the page that was current when this one loaded.
     */
    @Override
    public void close() throws Exception
    {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        currentPage = previousPage;
    }

    /**
     * One listener serves the back button, every list row and both buttons of the delete dialog,
     * told apart by view id.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.audio_title_back)
        {
            floatActivity.exit();
        }
        else if (v.getId() == R.id.audio_item)
        {
            try
            {
                // Rows built from an empty list carry no tag, so d is null for the placeholder
                // row.
                AudioInfo d = (AudioInfo)v.getTag();

                // Nothing opens while the gateway is not connected; the check itself decides
                // whether to show a message.
                if (!MainActivity.getInstance().isConnectedGWIfNoToast(floatActivity))
                    return ;

                // The placeholder row opens the gateway's install page instead of a device page.
                if (d == null)
                {
                    String url = CommUtil.fmtGWUrl("/home/baidu/speaker/index.html#/install");

                    Map map = new HashMap();
                    map.put("title", floatActivity.getString(R.string.speaker_baidu));
                    map.put("url", url);
                    map.put("hidetitle", true);
                    LCWebPage.getInstance().load(map);
                }
                else
                {
                    // A device without an index page cannot be opened, so a toast is shown and
                    // nothing loads.
                    if (TextUtils.isEmpty(d.indexURL))
                    {
                        ToastUtil.showToast(floatActivity, "indexURL地址不存在");
                        return ;
                    }

                    // The URL is built from the device's own index path together with its id.
                    String url = CommUtil.fmtGWUrl(d.indexURL, d.id);

                    Map map = new HashMap();
                    map.put("title", d.name);
                    map.put("url", url);
                    map.put("hidetitle", true);
                    LCWebPage.getInstance().load(map);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (v.getId() == R.id.dialog_delete_btn_yes)
        {
            // showDeleteDialog tags both buttons with the long-pressed row, and that row's tag
            // holds its AudioInfo.
            View vItem = (View)v.getTag();
            AudioInfo audioInfo = (AudioInfo)vItem.getTag();
            Log.i(TAG, "onClick(): vItem = " + vItem + ", audioInfo = " + audioInfo);

            // The dialog and the selection mark are cleared before the connection check, so they
            // go away even when the delete is not sent.
            dialog.cancel();

            vItem.findViewById(R.id.audio_item_select).setVisibility(View.GONE);

            if (!MainActivity.getInstance().isConnectedGWIfNoToast(floatActivity))
                return ;

            // Kept open until the deleteAudio response fails or the reload that follows a
            // successful delete finishes.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("deleteAudio", audioInfo.id);
        }
        else if (v.getId() == R.id.dialog_delete_btn_no)
        {
            // Cancel only hides the selection mark shown by the long press and closes the dialog.
            View vItem = (View)v.getTag();
            vItem.findViewById(R.id.audio_item_select).setVisibility(View.GONE);

            dialog.cancel();
        }
    }

    /**
     * Only real device rows have this listener; the placeholder row does not, so it cannot be
     * deleted.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (v.getId() == R.id.audio_item)
        {
            // Marks the row as selected while the confirm dialog is up; both dialog buttons hide
            // the mark again.
            v.findViewById(R.id.audio_item_select).setVisibility(View.VISIBLE);
            showDeleteDialog(v);
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(int flag, Object data)
    {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception
    {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
    }

    /**
     * Redraws the whole list from lst: an empty or null list gives one placeholder row that has no
     * switch and no tag, and any other list gives one tagged row per device.
     */
    private void updateAudios(List<AudioInfo> lst)
    {
        // Old rows are removed first, so repeated reloads never stack duplicate rows.
        vAudioList.removeAllViews();
        if (lst == null || lst.size() == 0)
        {
            View vItem = floatActivity.getLayoutInflater().inflate(R.layout.audio_item, null);
            vAudioList.addView(vItem);

            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_icon));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_title));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_description));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_switch));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_switch_hint));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_select));
            Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_space));

            ViewUtil.setBackground(vItem.findViewById(R.id.audio_item), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(10)));
            // No tag is set here, which is what makes onClick treat this row as the install entry.
            vItem.findViewById(R.id.audio_item).setOnClickListener(this);
            vItem.findViewById(R.id.audio_item_switch).setVisibility(View.GONE);
            vItem.findViewById(R.id.audio_item_switch_hint).setVisibility(View.GONE);
        }
        else
        {
            for (int i = 0; i < lst.size(); i++)
            {
                AudioInfo d = lst.get(i);

                View vItem = floatActivity.getLayoutInflater().inflate(R.layout.audio_item, null);
                vAudioList.addView(vItem);

                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_icon));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_title));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_description));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_switch));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_switch_hint));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_select));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.audio_item_space));

                ViewUtil.setBackground(vItem.findViewById(R.id.audio_item), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(10)));
                vItem.findViewById(R.id.audio_item).setTag(d);
                vItem.findViewById(R.id.audio_item).setOnClickListener(this);
                vItem.findViewById(R.id.audio_item).setOnLongClickListener(this);

                // 用户名过长时只显示首尾，中间用星号遮挡
                TextView tvDescription = vItem.findViewById(R.id.audio_item_description);
                String description = d.user;
                // Names of more than 7 characters keep 3 leading and 4 trailing characters; for
                // example "abcdefghij" becomes "abc****ghij", while "abcdefg" is shown unchanged.
                if (description != null && description.length() > 7)
                    description = String.format("%s****%s", description.substring(0, 3), description.substring(description.length() - 4));
                tvDescription.setText(description);
                ((TextView) vItem.findViewById(R.id.audio_item_title)).setText(d.name);

                SwitchButton sbSwitch = vItem.findViewById(R.id.audio_item_switch);
                // The tag holds the starting state, which a failed control later restores.
                sbSwitch.setTag(d.controlFlag);
                sbSwitch.setChecked(d.controlFlag);
                // The listener is added after setChecked, so setting the starting state does not
                // send a control request.
                sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(SwitchButton view, boolean isChecked)
                    {
                        Log.i(TAG, "onCheckedChanged(): isChecked = " + isChecked);
                        // d and sbSwitch are captured per row, so each switch sends its own device
                        // id and receives its own rollback.
                        execute("controlAudio", d.id, isChecked, sbSwitch);
                    }
                });
            }
        }
    }

    /**
     * Opens the full-screen confirm dialog for the long-pressed row v and stores it in the dialog
     * field for the button handlers.
     */
    public void showDeleteDialog(View v)
    {
        try
        {
            DialogCall call = new DialogCall()
            {
                @Override
                public void call(Dialog dialog)
                {
                    try
                    {
                        // The dialog cannot be dismissed by back or an outside touch, so only Yes
                        // or No clear the row's selection mark.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_div));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_no));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_delete_btn_yes));

                        // Both buttons carry the row view, from which onClick reads the AudioInfo
                        // and the selection mark.
                        dialog.findViewById(R.id.dialog_delete_btn_yes).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_yes).setOnClickListener(AudioPage.this);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setTag(v);
                        dialog.findViewById(R.id.dialog_delete_btn_no).setOnClickListener(AudioPage.this);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "", e);
                        ErrWindow.getInstance().open(floatActivity.getApplicationContext(), e);
                    }
                }
            };

            dialog = new SelvemexDialog(floatActivity, R.layout.dialog_delete2, call);
            dialog.setGravityDirection(Gravity.CENTER);
            // Width and height are set to the screen size, so the dialog covers the whole screen.
            dialog.setWidth(BaseUtil.getScreenWidth(false));
            dialog.setHeight(BaseUtil.getScreenHeight(false));
            dialog.show();
        }
        catch (Exception e)
        {
            Log.e(TAG, "showCheckCodeDialog", e);
        }
    }
}

/*
 * Builds one device row for a device list and records which live values on that row need updating.
 * The method inflates the row layout, attaches it to the given parent and scales its child views.
 * It then fills in the name, icon, online state and short id. Next it looks for a battery
 * resource, then at most one sensor or lock resource, then at most one alarm or binary-switch
 * resource. For each one found, it starts a status read into the matching view and appends a
 * descriptor map to the caller's list. Clicks on the row and its badge go to the DevicePage passed
 * in.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSub {
    private String TAG = ItemSub.class.getSimpleName();
    /**
     * Single shared instance across all callers, created on the first getInstance call.
     */
    private static ItemSub item = null;

    /**
     * Lazy singleton with an unsynchronized null check, so call it only from the UI thread. The
     * instance keeps no Activity between calls to addView.
     */
    public static ItemSub getInstance(){
        if(item==null){
            item = new ItemSub();
        }
        return item;
    }

    /**
     * Assigned at the start of addView and set back to null as soon as the row is inflated and
     * attached; the inflate itself uses the parameter, not this field.
     */
    private Activity activity;

    /**
     * Returns the new row, which is already a child of parent. isEnd hides the bottom divider.
     * isHasLinkedDevice stops the work after the battery step. mapResList is caller-owned and
     * receives one map per resource found. Example: a device that is not linked and has a battery,
     * a contact sensor and a binary switch as its main resource gets three maps appended, in that
     * order.
     */
    public View addView(Activity activity, ViewGroup parent, final DevicePage devicePage, final Device d, boolean isEnd, boolean isHasLinkedDevice, List<Map> mapResList){
        this.activity = activity;
        //加入一个设备的图标+名称
        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub, null);
        // The row is inflated with no root and attached here with the parent's default layout
        // params. Attaching happens before the d == null check, so a null device still leaves a
        // row in the parent.
        parent.addView(vItemSub);
        this.activity = null;
        //{{ 尺寸全局统一转换
        Base360Util.setViewLayoutParames(vItemSub);
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_cell));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_sn));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_switch_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_contact_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_contact_status_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_switch));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_line));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_select));
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_new_text), ViewUtil.getBackGround(0xFFE42C3A, 90));
        //}}
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vItemSub.findViewById(R.id.device_itemsub_select).getLayoutParams();
        // Makes the select view square by copying its width into its height, for example width 40
        // gives height 40. It runs after the scaling pass above, so it copies the width that pass
        // left in place.
        lp.height = lp.width;
        vItemSub.findViewById(R.id.device_itemsub_select).setLayoutParams(lp);

        ImageView ivIcon = vItemSub.findViewById(R.id.device_itemsub_icon);
        TextView tvTitle = vItemSub.findViewById(R.id.device_itemsub_title);
        ImageView ivCell = vItemSub.findViewById(R.id.device_itemsub_cell);
        TextView tvSN = vItemSub.findViewById(R.id.device_itemsub_sn);
        ImageView vStatusIcon = vItemSub.findViewById(R.id.device_itemsub_status_icon);
        TextView tvStatusText = vItemSub.findViewById(R.id.device_itemsub_status_text);
        ImageView ivContactStatus = vItemSub.findViewById(R.id.device_itemsub_contact_status);
        TextView tvContactStatus = vItemSub.findViewById(R.id.device_itemsub_contact_status_text);
        SwitchButton sbSwitch = vItemSub.findViewById(R.id.device_itemsub_switch);
        View vLine = vItemSub.findViewById(R.id.device_itemsub_line);
        View vNew = vItemSub.findViewById(R.id.device_itemsub_new);

        // INVISIBLE rather than GONE hides the last row's divider but keeps its space, so the last
        // row stays the same height as the others.
        if(isEnd){
            vLine.setVisibility(View.INVISIBLE);
        }

        // With no device, the caller gets a blank row that is scaled and attached but has no
        // listeners, no text and no maps added to mapResList.
        if (d == null) {
            return vItemSub;
        }

        // The index shown in this log line is always 0.
        Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s"
                + ", deviceType = %s, name = %s", 0, d.location, d.region, d.id, d.deviceType, d.name));

        // The Device is stored as the tag of both the clickable area and the new-version badge.
        // This lets DevicePage's click and long-click handlers get the device back from the view
        // they receive.
        vItemSub.findViewById(R.id.device_itemsub_div).setTag(d);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnClickListener(devicePage);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnLongClickListener(devicePage);
        vItemSub.findViewById(R.id.device_itemsub_new).setTag(d);

        vItemSub.findViewById(R.id.device_itemsub_new).setOnClickListener(devicePage);
        tvTitle.setText(d.name);
        // The icon is fetched only when iconURL is non-empty; otherwise the layout's default image
        // stays. The URL is first passed through CommUtil.fmtGWUrl, and the device id is also
        // passed to the cache.
        if (!TextUtils.isEmpty(d.iconURL)) {
            ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL), ivIcon, d.id);
        }

        // accessType must not be null here, since equals is called on it. For "jd" devices the
        // status text view is stored in the icon's tag before the call, so code that receives only
        // the icon can still reach the text. For other devices the icon and text come straight
        // from d.online.
        if(d.accessType.equals("jd")){
            vStatusIcon.setTag(tvStatusText);
            DeviceUtil.getJDStatus(d, vStatusIcon);
        }else {
            if (d.online) {
                vStatusIcon.setImageResource(R.drawable.d_connected);
                tvStatusText.setText(R.string.device_online);
            } else {
                vStatusIcon.setImageResource(R.drawable.d_disconnect);
                tvStatusText.setText(R.string.device_offline);
            }
        }

        // Shows CommUtil.getShortUUID of the id, not the full id.
        tvSN.setText(CommUtil.getShortUUID(d.id));
        // DevicePage gets the badge view and the device and decides what the badge shows.
        devicePage.checkVersion(vNew, d);

        //电池容量
        ivCell.setVisibility(View.GONE);
        // The battery image is hidden first and shown again only when the device has this
        // resource, so devices without a battery leave no gap.
        DeviceResource res = DeviceUtil.getResource(d, "oic.r.energy.battery");
        if (res != null) {
            ivCell.setVisibility(View.VISIBLE);
            DeviceUtil.getStatus(d, "oic.r.energy.battery", ivCell);
            // Descriptor map layout, shared by every resource below. "device", "id", "rt" and
            // "href" identify the resource. "v" is the main view to update. The patten_* keys
            // describe the value, here a read-only number named "charge". "view" lists, comma
            // separated, which keys also hold views; here only "ImageView".
            Map map = new HashMap<>();
            map.put("device", d);
            map.put("v", ivCell);
            map.put("id", d.id);
            map.put("rt", "oic.r.energy.battery");
            map.put("href", res.href);
            map.put("patten_name", "ronumber");
            map.put("patten_param_name", "charge");
            map.put("patten_param_type", "number");
            map.put("view","ImageView");
            map.put("ImageView",ivCell);
            mapResList.add(map);
        }

        // Linked devices stop here. The sensor/lock indicator and the switch are never set up,
        // keep the layout's own visibility, and get no maps.
        if(isHasLinkedDevice){
            return vItemSub;
        }


        //联系状态
        ivContactStatus.setTag(tvContactStatus);
        // Sensor resources are tried in a fixed order: contact, smoke, water, carbon monoxide,
        // carbon dioxide, motion and then lock status. The first one found wins. All of them share
        // one image and one text view, so only one map is added. Example: a device with both smoke
        // and motion resources gets only the smoke map.
        res = DeviceUtil.getResource(d, "oic.r.sensor.contact");
        if (res != null) {
            // Both indicator views are made visible only inside a branch that found a resource.
            // With no match they keep the layout's own visibility.
            ivContactStatus.setVisibility(View.VISIBLE);
            tvContactStatus.setVisibility(View.VISIBLE);
            DeviceUtil.getStatus(d, "oic.r.sensor.contact", ivContactStatus);
            Map map = new HashMap<>();
            map.put("device", d);
            map.put("v", ivContactStatus);
            map.put("id", d.id);
            map.put("rt", "oic.r.sensor.contact");
            map.put("href", res.href);
            // The sensor branches describe a read-only on/off value named "value", with the enum
            // "true,false". Both the image and the text view are listed for updates.
            map.put("patten_name", "roonoff");
            map.put("patten_param_name", "value");
            map.put("patten_param_type", "enum");
            map.put("patten_param_enum", "true,false");
            map.put("view","ImageView,TextView");
            map.put("ImageView",ivContactStatus);
            map.put("TextView",tvContactStatus);
            mapResList.add(map);
        } else {


            // Checked only when no contact resource exists.
            res = DeviceUtil.getResource(d, "oic.r.sensor.smoke");
            if (res != null) {
                ivContactStatus.setVisibility(View.VISIBLE);
                tvContactStatus.setVisibility(View.VISIBLE);
                DeviceUtil.getStatus(d, "oic.r.sensor.smoke", ivContactStatus);
                Map map = new HashMap<>();
                map.put("device", d);
                map.put("v", ivContactStatus);
                map.put("id", d.id);
                map.put("rt", "oic.r.sensor.smoke");
                map.put("href", res.href);
                map.put("patten_name", "roonoff");
                map.put("patten_param_name", "value");
                map.put("patten_param_type", "enum");
                map.put("patten_param_enum", "true,false");
                map.put("view","ImageView,TextView");
                map.put("ImageView",ivContactStatus);
                map.put("TextView",tvContactStatus);
                mapResList.add(map);
            } else {
                // Checked only when neither contact nor smoke exists.
                res = DeviceUtil.getResource(d, "oic.r.sensor.water");
                if (res != null) {
                    ivContactStatus.setVisibility(View.VISIBLE);
                    tvContactStatus.setVisibility(View.VISIBLE);
                    DeviceUtil.getStatus(d, "oic.r.sensor.water", ivContactStatus);
                    Map map = new HashMap<>();
                    map.put("device", d);
                    map.put("v", ivContactStatus);
                    map.put("id", d.id);
                    map.put("rt", "oic.r.sensor.water");
                    map.put("href", res.href);
                    map.put("patten_name", "roonoff");
                    map.put("patten_param_name", "value");
                    map.put("patten_param_type", "enum");
                    map.put("patten_param_enum", "true,false");
                    map.put("view","ImageView,TextView");
                    map.put("ImageView",ivContactStatus);
                    map.put("TextView",tvContactStatus);
                    mapResList.add(map);
                } else {
                    // Checked only when none of contact, smoke or water exists.
                    res = DeviceUtil.getResource(d, "oic.r.sensor.carbonmonoxide");
                    if (res != null) {
                        ivContactStatus.setVisibility(View.VISIBLE);
                        tvContactStatus.setVisibility(View.VISIBLE);
                        DeviceUtil.getStatus(d, "oic.r.sensor.carbonmonoxide", ivContactStatus);
                        Map map = new HashMap<>();
                        map.put("device", d);
                        map.put("v", ivContactStatus);
                        map.put("id", d.id);
                        map.put("rt", "oic.r.sensor.carbonmonoxide");
                        map.put("href", res.href);
                        map.put("patten_name", "roonoff");
                        map.put("patten_param_name", "value");
                        map.put("patten_param_type", "enum");
                        map.put("patten_param_enum", "true,false");
                        map.put("view","ImageView,TextView");
                        map.put("ImageView",ivContactStatus);
                        map.put("TextView",tvContactStatus);
                        mapResList.add(map);
                    } else {
                        // Checked only when none of the earlier sensors exists.
                        res = DeviceUtil.getResource(d, "oic.r.sensor.carbondioxide");
                        if (res != null) {
                            ivContactStatus.setVisibility(View.VISIBLE);
                            tvContactStatus.setVisibility(View.VISIBLE);
                            DeviceUtil.getStatus(d, "oic.r.sensor.carbondioxide", ivContactStatus);
                            Map map = new HashMap<>();
                            map.put("device", d);
                            map.put("v", ivContactStatus);
                            map.put("id", d.id);
                            map.put("rt", "oic.r.sensor.carbondioxide");
                            map.put("href", res.href);
                            map.put("patten_name", "roonoff");
                            map.put("patten_param_name", "value");
                            map.put("patten_param_type", "enum");
                            map.put("patten_param_enum", "true,false");
                            map.put("view","ImageView,TextView");
                            map.put("ImageView",ivContactStatus);
                            map.put("TextView",tvContactStatus);
                            mapResList.add(map);
                        } else {
                            // Checked only when no earlier sensor exists.
                            res = DeviceUtil.getResource(d, "oic.r.sensor.motion");
                            if (res != null) {
                                ivContactStatus.setVisibility(View.VISIBLE);
                                tvContactStatus.setVisibility(View.VISIBLE);
                                DeviceUtil.getStatus(d, "oic.r.sensor.motion", ivContactStatus);
                                Map map = new HashMap<>();
                                map.put("device", d);
                                map.put("v", ivContactStatus);
                                map.put("id", d.id);
                                map.put("rt", "oic.r.sensor.motion");
                                map.put("href", res.href);
                                map.put("patten_name", "roonoff");
                                map.put("patten_param_name", "value");
                                map.put("patten_param_type", "enum");
                                map.put("patten_param_enum", "true,false");
                                map.put("view","ImageView,TextView");
                                map.put("ImageView",ivContactStatus);
                                map.put("TextView",tvContactStatus);
                                mapResList.add(map);
                            } else {
                                // The last fallback. Unlike the sensors, the lock state is read
                                // from "lockState" with the enum "Locked,Unlocked".
                                res = DeviceUtil.getResource(d, "oic.r.lock.status");
                                if (res != null){
                                    ivContactStatus.setVisibility(View.VISIBLE);
                                    tvContactStatus.setVisibility(View.VISIBLE);
                                    DeviceUtil.getStatus(d,"oic.r.lock.status",ivContactStatus);
                                    Map map = new HashMap<>();
                                    map.put("device", d);
                                    map.put("v", ivContactStatus);
                                    map.put("id", d.id);
                                    map.put("rt", "oic.r.lock.status");
                                    map.put("href", res.href);
                                    map.put("patten_name", "roonoff");
                                    map.put("patten_param_name", "lockState");
                                    map.put("patten_param_type", "enum");
                                    map.put("patten_param_enum", "Locked,Unlocked");
                                    map.put("view","ImageView,TextView");
                                    map.put("ImageView",ivContactStatus);
                                    map.put("TextView",tvContactStatus);
                                    mapResList.add(map);
                                }
                            }
                        }
                    }

                }
            }
        }

        //开关状态
        res = DeviceUtil.getResource(d, "oic.r.alarm");
        // The alarm is used only when the device has it and DeviceUtil.isMainResource marks it as
        // main. Otherwise the binary switch is tried, so at most one switch map is added.
        if (res != null && DeviceUtil.isMainResource(d, "oic.r.alarm")) {
            sbSwitch.setVisibility(View.VISIBLE);
            DeviceUtil.getStatus(d, "oic.r.alarm", sbSwitch);
            final Device switchDevice = d;
            final SwitchButton alarmSwitch = sbSwitch;
            // The listener keeps final copies of the device and switch, so each row's switch
            // writes to its own device even though this object is a shared singleton.
            sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    // The tag must be null or a Boolean. When it equals the new checked state,
                    // nothing is sent. When it is null, every change is sent.
                    Object tmp = view.getTag();
                    if (tmp != null) {
                        if (((Boolean) tmp).booleanValue()==isChecked){
                            return;
                        }
                    }
                    // Sends {"status":true} when switched on and {"status":false} when switched
                    // off.
                    JSONObject value = new JSONObject();
                    try {
                        value.put("status", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DeviceUtil.setStatus(switchDevice, "oic.r.alarm", alarmSwitch, value.toString());
                }
            });
            Map map = new HashMap<>();
            map.put("device", d);
            map.put("v", sbSwitch);
            map.put("id", d.id);
            map.put("rt", "oic.r.alarm");
            map.put("href", res.href);
            // Unlike the sensors, the switch entries use "rwonoff" and list only the SwitchButton
            // as the view.
            map.put("patten_name", "rwonoff");
            map.put("patten_param_name", "status");
            map.put("patten_param_type", "enum");
            map.put("patten_param_enum", "true,false");
            map.put("view","SwitchButton");
            map.put("SwitchButton",sbSwitch);
            mapResList.add(map);
        } else {
            // Reached when the device has no alarm resource or its alarm is not the main resource.
            res = DeviceUtil.getResource(d, "oic.r.switch.binary");
            if (res != null && DeviceUtil.isMainResource(d, "oic.r.switch.binary")) {
                sbSwitch.setVisibility(View.VISIBLE);
                DeviceUtil.getStatus(d, "oic.r.switch.binary", sbSwitch);
                final Device switchDevice = d;
                final SwitchButton binarySwitch = sbSwitch;
                // This listener has no tag check, so each checked change it receives sends a
                // write.
                sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                        Log.i(TAG, "onCheckedChanged(): isChecked = " + isChecked);
                        JSONObject value = new JSONObject();
                        try {
                            // The binary switch writes under "value" rather than "status", for
                            // example {"value":false} when switched off.
                            value.put("value", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        DeviceUtil.setStatus(switchDevice, "oic.r.switch.binary", binarySwitch, value.toString());
                    }
                });
                Map map = new HashMap<>();
                map.put("device", d);
                map.put("v", sbSwitch);
                map.put("id", d.id);
                map.put("rt", "oic.r.switch.binary");
                map.put("href", res.href);
                map.put("patten_name", "rwonoff");
                map.put("patten_param_name", "value");
                map.put("patten_param_type", "enum");
                map.put("patten_param_enum", "true,false");
                map.put("view","SwitchButton");
                map.put("SwitchButton",sbSwitch);
                mapResList.add(map);
            }
        }
        // Reached on every non-null, non-linked device, whether or not any sensor or switch
        // resource was found.
        return vItemSub;
    }
}

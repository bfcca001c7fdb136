/*
 * Builds one list row for a linked sub-device and, when the device exposes a controllable
 * resource, makes its switch send writes back to the device. addView inflates the row, scales its
 * views with Base360Util and shows the region from `ud` as the title. It then checks the alarm,
 * binary switch and lock status resources in that order, and only the first one found is wired up.
 * That branch loads the current state into the switch and registers a toggle listener that posts a
 * small JSON payload through DeviceUtil.setStatus. It also appends one descriptor map (resource
 * type, href, payload field, allowed values, target view) to the caller's mapResList.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.torvivex.smarthomemobile.R;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSubLinked {
    private String TAG = ItemSubLinked.class.getSimpleName();

    /**
     * Lazily created on the first getInstance call and kept for the life of the process; all rows
     * share it.
     */
    private static   ItemSubLinked item       = null;

    /**
     * Creates the shared instance on the first call. Every addView call sets activity for the
     * duration of the call and clears it again before returning.
     */
    public static ItemSubLinked getInstance(){
        if(item == null){
            item = new ItemSubLinked();
        }

        return item;
    }

    private Activity          activity;

    /**
     * Appends at most one map to mapResList. When d is non-null, ud must be non-null too, because
     * both the log line and the title read its fields; isEnd marks the last row of a group.
     */
    public  View addView(Activity activity, ViewGroup viewGroup, DevicePage devicePage, final Device d, UserDevice ud, boolean isEnd, List<Map> mapResList){
        this.activity = activity;

        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsublinked, null);
        // The row is attached before the null check below, so a null device still leaves a
        // placeholder row in viewGroup.
        viewGroup.addView(vItemSub);


        Base360Util.setViewLayoutParames(vItemSub);
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_switch));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_line));

        TextView     tvTitle     = (TextView      )vItemSub.findViewById(R.id.device_itemsub_title);
        SwitchButton sbSwitch    = (SwitchButton  )vItemSub.findViewById(R.id.device_itemsub_switch);
        View         vLine       = (View          )vItemSub.findViewById(R.id.device_itemsub_line);

        if(isEnd){
            // INVISIBLE keeps the divider's space, so the last row has the same height as the
            // others.
            vLine.setVisibility(View.INVISIBLE);
        }

        // A null device yields a bare row: no title, no tag, and the switch left as the layout
        // defines it.
        if(d == null) {
            this.activity = null;
            return vItemSub;
        }

        DeviceResource dr;

        Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s, deviceType = %s, name = %s, ud.location = %s, ud.region = %s", 0, d.location, d.region, d.id, d.deviceType, d.name, ud.location, ud.region));

        // Stores the device on the row container so code holding the view can get back to the
        // device.
        vItemSub.findViewById(R.id.device_itemsub).setTag(d);
        tvTitle.setText(ud.region);

        // dr is assigned inside the condition and reused for the href below. A device that has
        // both an alarm and a binary switch only gets the alarm switch.
        if((dr = DeviceUtil.getResource(d,"oic.r.alarm")) != null) {
            sbSwitch.setVisibility(View.VISIBLE);

            // Passes the switch as the target for the alarm's current state.
            DeviceUtil.getStatus(d, "oic.r.alarm", sbSwitch);

            sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                    // The tag must be null or a Boolean, or the cast throws. When it equals the
                    // new checked state, for example tag TRUE and isChecked true, no write is
                    // sent.
                    Object checked = view.getTag();

                    if (checked != null) {
                        if (((Boolean) checked).booleanValue() == isChecked) {
                            return;
                        }
                    }


                    JSONObject json = new JSONObject();
                    try {
                        // Sends e.g. {"status":true} when switched on.
                        json.put("status", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Uses the captured sbSwitch, which is the same view the listener receives as
                    // `view`.
                    DeviceUtil.setStatus(d, "oic.r.alarm", sbSwitch, json.toString());
                }
            });

            Map map;

            // The descriptor's payload field is "status" and its allowed values are "true,false",
            // matching the payload the listener sends.
            map = new HashMap<String, Object>();
            map.put("device", d);
            map.put("v", sbSwitch);
            map.put("id", d.id);
            map.put("rt", "oic.r.alarm");
            map.put("href", dr.href);
            map.put("patten_name", "rwonoff");
            map.put("patten_param_name", "status");
            map.put("patten_param_type", "enum");
            map.put("patten_param_enum", "true,false");
            map.put("view", "SwitchButton");
            map.put("SwitchButton", sbSwitch);
            mapResList.add(map);

        }else if((dr = DeviceUtil.getResource(d,"oic.r.switch.binary")) != null) {
            sbSwitch.setVisibility(View.VISIBLE);

            DeviceUtil.getStatus(d, "oic.r.switch.binary", sbSwitch);

            // Unlike the alarm and lock listeners, this one has no tag check. Every checked
            // change, including one made in code, sends {"value":...}.
            sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    Log.i(TAG, "onCheckedChanged(): isChecked = " + isChecked);



                    JSONObject json = new JSONObject();
                    try {
                        json.put("value", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DeviceUtil.setStatus(d, "oic.r.switch.binary", sbSwitch, json.toString());
                }
            });

            Map map = new HashMap<String, Object>();
            map.put("device",            d);
            map.put("v",                 sbSwitch);
            map.put("id", d.id);
            map.put("rt", "oic.r.switch.binary");
            map.put("href", dr.href);
            map.put("patten_name", "rwonoff");
            map.put("patten_param_name", "value");
            map.put("patten_param_type", "enum");
            map.put("patten_param_enum", "true,false");
            map.put("view", "SwitchButton");
            map.put("SwitchButton", sbSwitch);
            mapResList.add(map);

        }else if((dr = DeviceUtil.getResource(d,"oic.r.lock.status")) != null) {
            sbSwitch.setVisibility(View.VISIBLE);

            DeviceUtil.getStatus(d, "oic.r.lock.status", sbSwitch);

            sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                    // Same tag guard as the alarm switch: a Boolean tag equal to isChecked stops
                    // the write.
                    Object checked = view.getTag();

                    Log.i(TAG, "onCheckedChanged(): view.getTag() = " + checked);

                    if (checked != null) {
                        if (((Boolean) checked).booleanValue() == isChecked) {
                            return;
                        }
                    }

                    Log.i(TAG, "onCheckedChanged(): isChecked = " + isChecked);

                    JSONObject json = new JSONObject();
                    try {
                        // Checked maps to "Unlocked", so switching on sends
                        // {"lockState":"Unlocked",...} and switching off sends "Locked".
                        json.put("lockState", isChecked ? "Unlocked" : "Locked");
                        json.put("password", "12345678");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DeviceUtil.setStatus(d, "oic.r.lock.status", sbSwitch, json.toString());
                }
            });

            Map map = new HashMap<String, Object>();
            map.put("device",            d);
            map.put("v",                 sbSwitch);
            map.put("id", d.id);
            map.put("rt", "oic.r.lock.status");
            map.put("href", dr.href);
            map.put("patten_name", "rwonoff");
            map.put("patten_param_name", "lockState");
            map.put("patten_param_type", "enum");
            // Unlike the other two branches, the allowed values here are the lock state strings,
            // not true,false.
            map.put("patten_param_enum", "Locked,Unlocked");
            map.put("view", "SwitchButton");
            map.put("SwitchButton", sbSwitch);
            mapResList.add(map);
        }


        // Dropped before returning so the shared instance holds no Activity between calls.
        this.activity = null;
        return vItemSub;
    }
}

/*
 * Builds a row for an alarm-style device: inflates the layout, attaches it, scales its child views
 * and fills in the name, icon, online state and new-version badge, in the same way as the general
 * device row. The title gets a filled rounded background. When the device has an alarm resource,
 * the title becomes a toggle. Each tap sends the opposite of the Boolean kept in the lamp-status
 * image's tag, and that same image is passed to the read and write calls. No descriptor list is
 * built here.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSubAlarm {
    private Activity activity;
    private String TAG = ItemSubAlarm.class.getSimpleName();
    /**
     * Single shared instance, created lazily by getInstance without synchronization.
     */
    private static ItemSubAlarm item = null;

    public static ItemSubAlarm getInstance(){
        if(item==null){
            item = new ItemSubAlarm();
        }
        return item;
    }

    /**
     * Returns the row, already attached to parent. isEnd hides the bottom divider. This variant
     * takes no linked-device flag and no resource list.
     */
    public View addView(Activity activity, ViewGroup parent, final DevicePage devicePage, final Device d,boolean isEnd){
        this.activity = activity;
        //加入一个设备的图标+名称
        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub_alarm, null);
        // Attaching happens before the d == null check, so a null device still adds a blank,
        // scaled row.
        parent.addView(vItemSub);
        this.activity = null;

        //{{ 尺寸全局统一转换
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_lamp_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_line));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_select));

        // The title gets a blue fill with corners from Base360Util.getCornetRadius(8), so it looks
        // like a tappable button.
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_title), ViewUtil.getBackGround(0xFF258FFC, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_new_text), ViewUtil.getBackGround(0xFFE42C3A, 90));
        //}}

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vItemSub.findViewById(R.id.device_itemsub_select).getLayoutParams();
        // Height copies the width that the scaling pass above left in place, keeping the select
        // view square.
        lp.height = lp.width;
        vItemSub.findViewById(R.id.device_itemsub_select).setLayoutParams(lp);

        ImageView ivIcon = vItemSub.findViewById(R.id.device_itemsub_icon);
        TextView tvTitle = vItemSub.findViewById(R.id.device_itemsub_title);
        ImageView vStatusIcon = vItemSub.findViewById(R.id.device_itemsub_status_icon);
        TextView tvStatusText = vItemSub.findViewById(R.id.device_itemsub_status_text);
        View vLine = vItemSub.findViewById(R.id.device_itemsub_line);
        View vNew = vItemSub.findViewById(R.id.device_itemsub_new);

        if(isEnd){
            vLine.setVisibility(View.INVISIBLE);
        }

        // A null device returns the row with no text, listeners or status.
        if (d == null) {
            return vItemSub;
        }

        Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s"
                + ", deviceType = %s, name = %s", 0, d.location, d.region, d.id, d.deviceType, d.name));

        // The device tag on the clickable area and on the badge lets DevicePage find the Device
        // from the clicked view.
        vItemSub.findViewById(R.id.device_itemsub_div).setTag(d);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnClickListener(devicePage);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnLongClickListener(devicePage);
        vItemSub.findViewById(R.id.device_itemsub_new).setTag(d);
        vItemSub.findViewById(R.id.device_itemsub_new).setOnClickListener(devicePage);
        tvTitle.setText(d.name);
        if (!TextUtils.isEmpty(d.iconURL)) {
            ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL), ivIcon, d.id);
        }

        // accessType must be non-null. The "jd" path stores the status text in the icon's tag, so
        // code that receives only the icon can reach the text.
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
        devicePage.checkVersion(vNew, d);

        //开关状态
        DeviceResource res = DeviceUtil.getResource(d, "oic.r.alarm");
        // The toggle is wired only when an alarm resource exists. Otherwise the title has no click
        // listener.
        if (res != null) {
            final ImageView ivLampStatus = vItemSub.findViewById(R.id.device_itemsub_lamp_status);
            DeviceUtil.getStatus(d, "oic.r.alarm", ivLampStatus);
            // Seeds the state tag with false right after the read starts. Until something else
            // replaces the tag, the first tap sends {"status":true}.
            ivLampStatus.setTag(Boolean.valueOf(false));
            // The title carries the device so the click handler can get it back from the clicked
            // view.
            tvTitle.setTag(d);
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxes the tag, so it must hold a Boolean when tapped. The local d shadows
                    // the method's d and comes from the title's tag.
                    boolean status = (boolean) ivLampStatus.getTag();
                    Device d = (Device) v.getTag();
                    JSONObject value = new JSONObject();
                    try {
                        value.put("status", !status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The same image whose tag supplied the current state is passed to setStatus
                    // along with the new value.
                    DeviceUtil.setStatus(d, "oic.r.alarm", ivLampStatus, value.toString());
                }
            });
        }
        return vItemSub;
    }
}

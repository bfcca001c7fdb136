/*
 * Builds one device list row whose extra control is a brightness slider, always through the single
 * shared instance from getInstance. addView inflates the row and scales its child views with
 * Base360Util. For a non-null device it then fills the title, icon, online state, short id,
 * battery and on/off switch. The slider and the switch read their current state through
 * DeviceUtil.getStatus and send changes back through DeviceUtil.setStatus as small JSON payloads
 * keyed by a resource type string. Clicks and long clicks on the row body go to the DevicePage
 * passed in.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSubBrightness {
    private static final String     TAG                         = ItemSubBrightness.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call. getInstance has no synchronization, so every
     * caller shares this one object and its fields.
     */
    private static ItemSubBrightness item = null;
    /**
     * Set only while addView runs, and cleared on both of its return paths.
     */
    private Activity        mActivity            = null;

    public static ItemSubBrightness getInstance() {
        if (item == null) {
            item = new ItemSubBrightness();
        }
        return item;
    }

    /**
     * Builds one device row with a brightness slider, appends it to parent and returns it.
     * mActivity is set for the duration of each call because the instance is shared. isEnd hides the
     * bottom divider. With a null device the row is laid out but gets no data and no listeners.
     */
    public View addView(Activity activity, ViewGroup parent, DevicePage p, final Device device, boolean isEnd, boolean hasLinkedDevices) {

        // activity
        mActivity = activity;

        // With a null root the layout's root attributes produce no LayoutParams, so the row is
        // attached with the parent's default params until Base360Util rescales it below.
        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub_slide_top, null);
        parent.addView(vItemSub);

        // slide
        View  vDiv = vItemSub.findViewById(R.id.device_itemsub_slide_div);
        // The slider sub-views are scaled here; the bar's own thickness below also comes from
        // Base360Util.getHeight(4).
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_left_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_right_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_seekbar));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_line));

        // slide bar
        SeekBar vSeekBar = (SeekBar)vItemSub.findViewById(R.id.device_itemsub_seekbar);
        // The minimum height alone does not bound the drawn track; the ProgressBar height limits
        // set below do that.
        vSeekBar.setMinimumHeight(Base360Util.getHeight(4));
        try {
            // Two steps up from SeekBar is ProgressBar (SeekBar, AbsSeekBar, ProgressBar), which
            // declares mMinHeight and mMaxHeight. Setting both to the same value pins the track
            // thickness. If a field is missing or cannot be set, the exception is only printed and
            // the bar keeps its layout height.
            Class<?> c = vSeekBar.getClass().getSuperclass().getSuperclass();
            Field field = c.getDeclaredField("mMaxHeight");
            field.setAccessible(true);
            field.set(vSeekBar, Base360Util.getHeight(4));

            field = c.getDeclaredField("mMinHeight");
            field.setAccessible(true);
            field.set(vSeekBar, Base360Util.getHeight(4));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts at 0, so the bar shows empty until a status read moves it, and stays empty for a
        // device without a brightness resource.
        vSeekBar.setProgress(0);
        // The tag and listener are installed only when the device exposes the brightness resource
        // type; otherwise dragging the bar sends nothing.
        DeviceResource dr1 = DeviceUtil.getResource(device, "oic.r.light.brightness");
        if (dr1 != null) {
            DeviceUtil.getStatus(device, "oic.r.light.brightness", vSeekBar);
            // The device travels as the bar's tag and is read back in onStopTrackingTouch, which
            // returns early if the tag is null.
            vSeekBar.setTag(device);
            vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    Device dd = (Device)seekbar.getTag();
                    if (dd == null) {
                        return;
                    }
                    int progress = seekbar.getProgress();
                    JSONObject params = new JSONObject();
                    try {
                        params.put("brightness",progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DeviceUtil.setStatus(dd, "oic.r.light.brightness", seekbar, params.toString());
                }

                // Nothing happens at drag start; no request is sent until tracking stops.
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                /**
                 *
                 * @param seekbar 当前操作的seekBar
                 * @param progress 当前进度
                 * @param fromUser 是否属于人为旋转seekBar
                 */
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Logging only. Progress changes, whether from the user or from code, send
                    // nothing, and fromUser is not checked.
                    Log.i(TAG, "onProgressChanged(): progress = " + progress);
                }
            });
        }

        // set layout params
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

        // Makes the select marker square by copying its width, already scaled above, into its
        // height. The cast requires the marker's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vItemSub.findViewById(R.id.device_itemsub_select).getLayoutParams();
        params.height = params.width;
        vItemSub.findViewById(R.id.device_itemsub_select).setLayoutParams(params);

        // fill data
        ImageView vIcon = (ImageView)vItemSub.findViewById(R.id.device_itemsub_icon);
        TextView vTitle = (TextView)vItemSub.findViewById(R.id.device_itemsub_title);
        ImageView vCell = (ImageView)vItemSub.findViewById(R.id.device_itemsub_cell);
        TextView vSN = (TextView)vItemSub.findViewById(R.id.device_itemsub_sn);
        ImageView vStatusIcon = (ImageView)vItemSub.findViewById(R.id.device_itemsub_status_icon);
        TextView vStatusText = (TextView)vItemSub.findViewById(R.id.device_itemsub_status_text);
        SwitchButton vSwitchButton = (SwitchButton) vItemSub.findViewById(R.id.device_itemsub_switch);
        View vLine = vItemSub.findViewById(R.id.device_itemsub_line);
        View vNew = vItemSub.findViewById(R.id.device_itemsub_new);

        // line
        if (isEnd) {
            // INVISIBLE rather than GONE keeps the divider's space, so the last row stays the same
            // height as the others.
            vLine.setVisibility(View.INVISIBLE);
        }

        // A null device returns the laid-out row with no tags, click listeners or data.
        if (device == null) {
            mActivity = null;
            return vItemSub;
        }
        Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s, deviceType = %s, name = %s",
                0, device.location, device.region, device.id, device.deviceType, device.name));

        // store
        vItemSub.findViewById(R.id.device_itemsub_div).setTag(device);

        vItemSub.findViewById(R.id.device_itemsub_div).setOnClickListener(p);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnLongClickListener(p);
        vItemSub.findViewById(R.id.device_itemsub_new).setTag(device);
        vItemSub.findViewById(R.id.device_itemsub_new).setOnClickListener(p);

        vTitle.setText(device.name);
        if (!TextUtils.isEmpty(device.iconURL)) {
            ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(device.iconURL), vIcon, device.id);
        }
        
        // accessType must be non-null here, or equals throws. For "jd" the status comes from
        // DeviceUtil.getJDStatus, with the status text view carried as the icon's tag, its only
        // handle to that text. Other devices show the online flag directly.
        if (device.accessType.equals("jd")) {
            vStatusIcon.setTag(vStatusText);
            DeviceUtil.getJDStatus(device, vStatusIcon);
        } else {
            if (device.online) {
                vStatusIcon.setImageResource(R.drawable.d_connected);
                vStatusText.setText(R.string.device_online);
            } else {
                vStatusIcon.setImageResource(R.drawable.d_disconnect);
                vStatusText.setText(R.string.device_offline);
            }
        }
        vSN.setText(CommUtil.getShortUUID(device.id));
        // NEW
        p.checkVersion(vNew, device);

        // battery
        vCell.setVisibility(View.GONE);
        DeviceResource dr = DeviceUtil.getResource(device, "oic.r.energy.battery");
        if (dr != null) {
            vCell.setVisibility(View.VISIBLE);
            DeviceUtil.getStatus(device, "oic.r.energy.battery", vCell);
        }

        // switch
        dr = DeviceUtil.getResource(device, "oic.r.switch.binary");
        // The switch is made visible only for devices with a binary switch resource. Each toggle
        // sends {"value":true} or {"value":false}.
        if (dr != null) {
            vSwitchButton.setVisibility(View.VISIBLE);
            DeviceUtil.getStatus(device, "oic.r.switch.binary", vSwitchButton);
            vSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                    JSONObject params = new JSONObject();
                    try {
                        params.put("value",isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Uses the device captured from addView, unlike the slider, which reads it
                    // from the bar's tag.
                    DeviceUtil.setStatus(device, "oic.r.switch.binary", vSwitchButton, params.toString());

                }
            });

        }


        mActivity = null;
        return vItemSub;
    }
}

/*
 * Builds a sub-device row with a header and a bottom seek bar for the device's open level. addView
 * first sizes the seek bar and forces its track height through reflection. If the device has an
 * open level resource, it loads the current level, sends the new level when the user lifts their
 * finger, and appends a descriptor map to mapResList. It then scales the remaining views and fills
 * the header: name, icon, short id, online or jd status, and version badge. Finally it shows the
 * battery icon and appends a second, read-only descriptor when a battery resource exists. The
 * shared instance keeps activity only for the duration of a call.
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

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSubOpenLevel {
    private static final String     TAG = ItemSubOpenLevel.class.getSimpleName();

    /**
     * Lazily created on the first getInstance call; all rows share it.
     */
    private static   ItemSubOpenLevel item       = null;

    public static ItemSubOpenLevel getInstance(){
        if(item == null){
            item = new ItemSubOpenLevel();
        }

        return item;
    }

    private Activity          activity;

    /**
     * mapResList gets zero, one or two maps here: open level first, then battery. isEnd hides the
     * bottom divider.
     */
    public  View addView(Activity activity, ViewGroup viewGroup, DevicePage devicePage, final Device d, boolean isEnd, boolean isHasLinkedDevice, List<Map> mapResList){
        this.activity = activity;

        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub_slide_bottom, null);
        viewGroup.addView(vItemSub);

        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_left_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_slide_right_text));

        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_seekbar));
        SeekBar seekbar = (SeekBar) vItemSub.findViewById(R.id.device_itemsub_seekbar);
        // Base360Util.getHeight(4) converts 4 layout units to this screen's height, and the same
        // value sets both the minimum and maximum bar height below.
        seekbar.setMinimumHeight(Base360Util.getHeight(4));

        try {
            // Force the bar height through the private height fields of the grandparent class
            Class<?> grandparentClass = seekbar.getClass().getSuperclass().getSuperclass();

            Field mMaxHeightField = grandparentClass.getDeclaredField("mMaxHeight");

            mMaxHeightField.setAccessible(true);

            mMaxHeightField.set(seekbar, Base360Util.getHeight(4));

            Field mMinHeightField = grandparentClass.getDeclaredField("mMinHeight");

            mMinHeightField.setAccessible(true);

            mMinHeightField.set(seekbar, Base360Util.getHeight(4));
        }catch(Exception e){
            e.printStackTrace();
        }

        // Starts at 0 so the bar shows empty until getStatus supplies a level.
        seekbar.setProgress(0);


        DeviceResource dr;

        if((dr = DeviceUtil.getResource(d,"oic.r.openlevel")) != null) {
            DeviceUtil.getStatus(d, "oic.r.openlevel", seekbar);
            // The device tag is what onStopTrackingTouch reads back; with no tag, releasing the
            // bar sends nothing.
            seekbar.setTag(d);

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging only logs; no write is made while the thumb moves.
                    Log.i(TAG, "onProgressChanged(): progress = " + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // One write per gesture: releasing at progress 37 sends {"openLevel":37} for
                    // the tagged device.
                    Device device = (Device) seekBar.getTag();
                    if(device == null){
                        return;
                    }
                    int progress  = seekBar.getProgress();

                    JSONObject value = new JSONObject();
                    try {
                        value.put("openLevel", progress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DeviceUtil.setStatus(device, "oic.r.openlevel", seekBar, value.toString());
                }
            });

            Map map;

            map = new HashMap<String, Object>();
            map.put("device", d);
            map.put("v",      seekbar);
            map.put("id",     d.id);
            map.put("rt",     "oic.r.openlevel");
            map.put("href",   dr.href);
            // "rwnumber" with payload field "openLevel" and type "number"; no enum list, unlike
            // the switch rows.
            map.put("patten_name", "rwnumber");
            map.put("patten_param_name", "openLevel");
            map.put("patten_param_type", "number");
            map.put("view",   "SeekBar");
            map.put("SeekBar",seekbar);
            mapResList.add(map);
        }

        // Scaling of the header views happens after the seek bar block but before any of them are
        // read.
        Base360Util.setViewLayoutParames(vItemSub);
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_cell));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_sn));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_line));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_select));

        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_new_text), ViewUtil.getBackGround(0xFFE42C3A, 90));

        // Makes the select view square by copying its width into its height, e.g. 40 wide becomes
        // 40x40. The cast requires the select view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vItemSub.findViewById(R.id.device_itemsub_select).getLayoutParams();
        lp.height = lp.width;
        vItemSub.findViewById(R.id.device_itemsub_select).setLayoutParams(lp);

        ImageView    ivIcon      = (ImageView     )vItemSub.findViewById(R.id.device_itemsub_icon);
        TextView     tvTitle     = (TextView      )vItemSub.findViewById(R.id.device_itemsub_title);
        ImageView    ivCell      = (ImageView     )vItemSub.findViewById(R.id.device_itemsub_cell);
        TextView     tvSN        = (TextView      )vItemSub.findViewById(R.id.device_itemsub_sn);
        ImageView    vStatusIcon = (ImageView     )vItemSub.findViewById(R.id.device_itemsub_status_icon);
        TextView     tvStatusText= (TextView      )vItemSub.findViewById(R.id.device_itemsub_status_text);
        View         vLine       = (View          )vItemSub.findViewById(R.id.device_itemsub_line);
        View         vNew        = (View          )vItemSub.findViewById(R.id.device_itemsub_new);

        if(isEnd){
            // INVISIBLE keeps the divider's space so row heights stay even.
            vLine.setVisibility(View.INVISIBLE);
        }

        // Returns the row with its header unfilled and no battery entry.
        if(d == null) {
            this.activity = null;
            return vItemSub;
        }

        Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s, deviceType = %s, name = %s", 0, d.location, d.region, d.id, d.deviceType, d.name));

        vItemSub.findViewById(R.id.device_itemsub_div).setTag(d);
        // devicePage is passed as both the click and the long-click listener, and the device tag
        // lets it tell which row was touched.
        vItemSub.findViewById(R.id.device_itemsub_div).setOnClickListener(devicePage);
        vItemSub.findViewById(R.id.device_itemsub_div).setOnLongClickListener(devicePage);

        // The version badge also gets the device tag and sends its clicks to devicePage.
        vItemSub.findViewById(R.id.device_itemsub_new).setTag(d);
        vItemSub.findViewById(R.id.device_itemsub_new).setOnClickListener(devicePage);

        tvTitle.setText(d.name);

        // With an empty or null URL, the icon keeps whatever the layout sets.
        if(!TextUtils.isEmpty(d.iconURL)) {
            ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL), ivIcon, d.id);
        }

        // accessType must be non-null, since equals is called on it. For "jd" devices the status
        // text view is passed along through the icon's tag to DeviceUtil.getJDStatus.
        if (d.accessType.equals("jd")) {
            vStatusIcon.setTag(tvStatusText);
            DeviceUtil.getJDStatus(d,vStatusIcon);
        } else {
            // Every other device shows connected or disconnected directly from its online flag.
            if (d.online) {
                vStatusIcon.setImageResource(R.drawable.d_connected);
                tvStatusText.setText(R.string.device_online);
            } else {
                vStatusIcon.setImageResource(R.drawable.d_disconnect);
                tvStatusText.setText(R.string.device_offline);
            }
        }


        // Shows a shortened form of the device id as the serial line.
        tvSN.setText(CommUtil.getShortUUID(d.id));

        // devicePage receives the badge view and the device to decide the version badge.
        devicePage.checkVersion(vNew, d);

        // Hidden by default; shown only when a battery resource is found.
        ivCell.setVisibility(View.GONE);

        if((dr = DeviceUtil.getResource(d,"oic.r.energy.battery")) != null){
            ivCell.setVisibility(View.VISIBLE);

            DeviceUtil.getStatus(d, "oic.r.energy.battery", ivCell);

            Map map = new HashMap<String, Object>();
            map.put("device", d);
            map.put("v",      ivCell);
            map.put("id",     d.id);
            map.put("rt",     "oic.r.energy.battery");
            map.put("href",   dr.href);
            // "ronumber" marks a read-only numeric value with field "charge", so no listener is
            // attached to the battery icon.
            map.put("patten_name", "ronumber");
            map.put("patten_param_name", "charge");
            map.put("patten_param_type", "number");
            map.put("view", "ImageView");
            map.put("ImageView", ivCell);
            mapResList.add(map);
        }


        // Cleared before returning so the shared instance holds no Activity between calls.
        this.activity = null;
        return vItemSub;
    }
}

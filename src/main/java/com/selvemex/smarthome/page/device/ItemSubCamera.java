/*
 * Builds one device list row for a camera and keeps at most one inline live preview open, always
 * through the single shared instance from getInstance. addView lays out and fills the row like the
 * other device rows. For a device with a battery resource, it also appends a descriptor map to the
 * caller's mapResList. When the device has a media resource and hasLinkedDevices is false, a play
 * button toggles an inline preview panel. Opening the panel fetches the camera's stream URLs on a
 * background thread and hands the first rtsp one to SmartPlayer on the UI thread. vCurrentPlay
 * records the button of the open preview, and stopCamera follows that button's view tags to stop
 * playback and collapse its row.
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
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.Medias;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.selvemex.smarthome.player.SmartPlayer;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemSubCamera {
    private static final String     TAG                         = ItemSubCamera.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call, without synchronization; every row built
     * through it shares vCurrentPlay.
     */
    private static ItemSubCamera item = null;
    /**
     * Set and cleared around inflation only. The play handlers capture the addView parameter of
     * the same name, which shadows this field.
     */
    private Activity        activity            = null;

    /**
     * Play button of the row whose preview is open, or null when none is. It is shared by every
     * row, so opening one preview first closes any other. The button's tag is its preview panel,
     * and the panel's tag is the spacer beneath it.
     */
    private ImageView      vCurrentPlay = null;

    public static ItemSubCamera getInstance() {
        if (item == null) {
            item = new ItemSubCamera();
        }
        return item;
    }

    public View addView(Activity activity, ViewGroup parent, DevicePage p, final Device device, boolean isEnd, boolean hasLinkedDevices, List<Map> mapResList) {

        // activity
        this.activity = activity;

        // Inflated with a null root, then attached with the parent's default params until
        // Base360Util rescales it below.
        View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub_camera, null);
        parent.addView(vItemSub);
        this.activity = null;

        // set layout params
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_cell));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_sn));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_play));

        // detail
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_div));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_play_bg));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_play_loading));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_play_icon));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_space));

        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_line));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new_text));
        Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_select));


        // The play button starts with its closed-state background; the click handler and
        // stopCamera switch between this colour and the open-state one.
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_play),ViewUtil.getBackGround(0xFF258FFC,Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_detail_div),ViewUtil.getBackGround(0xFFF6F7FA,Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_new_text), ViewUtil.getBackGround(0xFFE42C3A, 90));

        // Squares the select marker by copying its scaled width into its height; the cast requires
        // a RelativeLayout parent.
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

        View vLine = vItemSub.findViewById(R.id.device_itemsub_line);
        View vNew = vItemSub.findViewById(R.id.device_itemsub_new);

        // detail
        final View vPlayDiv = vItemSub.findViewById(R.id.device_itemsub_detail_div);
        final RelativeLayout vPlayLayout = (RelativeLayout)vItemSub.findViewById(R.id.device_itemsub_detail_play_bg);
        final View vPlayLoading = vItemSub.findViewById(R.id.device_itemsub_detail_play_loading);
        final ImageView vPlayIcon = (ImageView)vItemSub.findViewById(R.id.device_itemsub_detail_play_icon);
        final View vPlaySpace = vItemSub.findViewById(R.id.device_itemsub_detail_space);

        // line
        if (isEnd) {
            // INVISIBLE keeps the divider's space, so the last row keeps the same height.
            vLine.setVisibility(View.INVISIBLE);
        }

        // A null device gets the laid-out row back with nothing filled and no listeners attached.
        if (device == null) {
            return vItemSub;
        }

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

        // accessType must be non-null here. For "jd" the status text view rides on the icon's tag,
        // the only handle getJDStatus gets to it.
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

           // Describes the battery resource for the caller: device, id, resource type, href,
           // pattern name and parameter (charge, as a number), and the ImageView to update, stored
           // under both "v" and "ImageView". mapResList must be non-null whenever such a resource
           // exists. Each row adds at most one entry.
           Map resMap = new HashMap();
            resMap.put("device",device);
            resMap.put("v",vCell);
            resMap.put("id",device.id);
            resMap.put("rt","oic.r.energy.battery");
            resMap.put("href",dr.href);
            resMap.put("patten_name","ronumber");
            resMap.put("patten_param_name","charge");
            resMap.put("patten_param_type","number");
            resMap.put("view","ImageView");
            resMap.put("ImageView", vCell);
            mapResList.add(resMap);
        }


        // Rows with linked devices stop here. They get no play handler, and the play button keeps
        // the visibility the layout gives it.
        if (hasLinkedDevices) {
            return vItemSub;
        }

        // play
        final ImageView vPlay = (ImageView)vItemSub.findViewById(R.id.device_itemsub_play);

        // The button is shown only for an online device with a media resource. An offline device
        // keeps it GONE, though the handler is still attached.
        vPlay.setVisibility(View.GONE);
        dr = DeviceUtil.getResource(device, "oic.r.media");
        if (dr != null) {
            if (device.online) {
                vPlay.setVisibility(View.VISIBLE);
            }
            // Builds the tag chain play button, preview panel, spacer. stopCamera uses it to reach
            // both views from vCurrentPlay alone.
            vPlayDiv.setTag(vPlaySpace);
            vPlay.setTag(vPlayDiv);
            vPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // close
                        if (vPlayDiv.getVisibility() == View.VISIBLE) {
                            vPlayDiv.setVisibility(View.GONE);
                            vPlaySpace.setVisibility(View.GONE);
                            ViewUtil.setBackground(vPlay,ViewUtil.getBackGround(0xFF258FFC,Base360Util.getCornetRadius(8)));
                            vPlay.setImageResource(R.drawable.d_camera_show);

                            // Runs after this row's panel is already hidden; it stops the player
                            // and clears vCurrentPlay.
                            stopCamera();
                        }
                        // open
                        else {
                            // Stops any running preview first, which collapses the row recorded in
                            // vCurrentPlay, before this row becomes the current one.
                            stopCamera();
                            vPlayDiv.setVisibility(View.VISIBLE);
                            vPlaySpace.setVisibility(View.VISIBLE);
                            ViewUtil.setBackground(vPlay,ViewUtil.getBackGround(0xFFF96664,Base360Util.getCornetRadius(8)));
                            vPlay.setImageResource(R.drawable.d_camera_hide);
                            vCurrentPlay = vPlay;

                            // The per-device playback setting, keyed by device id, is read on the
                            // UI thread and passed unchanged to SmartPlayer.playVideo.
                            final int type = SettingUtil.getInt(activity, device.id);
                            vPlayLoading.setVisibility(View.VISIBLE);
                            // The media lookup runs off the UI thread; both outcomes return
                            // through runOnUiThread.
                            new Thread() {
                                public void run() {
                                    try {
                                        Medias m = SmartHomeClient.getCameraMedia(device.id);
                                        // Takes the first URL beginning with "rtsp". For an array
                                        // whose entries start http, rtsp, rtsp, index 1 is taken.
                                        // With no media, no URL array or no match, url stays empty
                                        // and the failure branch below runs.
                                        String url = "";
                                        if (m != null) {
                                            if (m.url != null) {
                                                for (int i = 0; i < m.url.length; i++) {
                                                    if (m.url[i].startsWith("rtsp")) {
                                                        url = m.url[i];
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        final String srl = url;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Drops a late result if the user closed this
                                                    // preview or opened another while the lookup ran,
                                                    // since either one changes vCurrentPlay.
                                                    if (vCurrentPlay != vPlay) {
                                                        return;
                                                    }
                                                    // No rtsp stream: hide the spinner, show the failure
                                                    // toast and collapse the row.
                                                    if(TextUtils.isEmpty(srl)){
                                                        vPlayLoading.setVisibility(View.GONE);
                                                        ToastUtil.showToast(activity, R.string.play_camera_failed);
                                                        stopCamera();
                                                    }else{
                                                        // The loading view is handed to the player rather
                                                        // than hidden here.
                                                        SmartPlayer.playVideo(srl, activity, vPlayLayout, vPlayLoading, type);
                                                    }

                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A lookup that throws gets the same failure handling,
                                        // again only if this row is still the current preview.
                                        e.printStackTrace();
                                        Log.e(TAG, "e = ", e);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (vCurrentPlay == vPlay) {
                                                    vPlayLoading.setVisibility(View.GONE);
                                                    ToastUtil.showToast(activity, R.string.play_camera_failed);
                                                    stopCamera();
                                                }
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }

        return vItemSub;
    }

    /**
     * Stops the shared player and resets the row recorded in vCurrentPlay: the button gets its
     * closed look back, and the panel (the button's tag) and spacer (the panel's tag) are hidden.
     * With no preview open, only the player stop runs.
     */
    public void stopCamera() {
        try {
            SmartPlayer.stopVideo();

            if(vCurrentPlay != null){
                ViewUtil.setBackground(vCurrentPlay,ViewUtil.getBackGround(0xFF258FFC,Base360Util.getCornetRadius(8)));
                vCurrentPlay.setImageResource(R.drawable.d_camera_show);
                ((View)vCurrentPlay.getTag()).setVisibility(View.GONE);
                ((View)((View)vCurrentPlay.getTag()).getTag()).setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "stopCamera(): e = ", e);
        }
        // Cleared after the try block, so it is reset even when stopping the player or updating a
        // view throws.
        vCurrentPlay = null;
    }
}

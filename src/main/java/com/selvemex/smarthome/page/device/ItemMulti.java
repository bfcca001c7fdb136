/*
 * Builds one device card for a UserDevice and fills it with sub-rows. addView inflates the card
 * and inserts it at an index or at the end, then registers a new, empty resource list for the
 * device in DeviceUtil.mapDeviceResource. That list is passed to most sub-row builders. Linked
 * devices from mapSubs are sorted and added first, then each inner device of the user device gets
 * a row from the builder its resource type selects. Offline devices get their online state pushed
 * through DeviceUtil, and the title bar is dropped when there are linked devices or no region.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.torvivex.smarthomemobile.R;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ItemMulti {
    private String TAG = ItemMulti.class.getSimpleName();
    private static ItemMulti item = null;

    /**
     * Created lazily on first use and shared by every caller; it keeps no per-card state apart
     * from TAG.
     */
    public static ItemMulti getInstance() {
        if (item == null)
            item = new ItemMulti();
        return item;
    }

    public void addView(Activity activity, ViewGroup viewGroup, DevicePage page, UserDevice userDevice, Map mapSubs) {
        // Passing -1 makes the card go to the end of the container.
        addView(activity, viewGroup, page, userDevice, mapSubs, -1);
    }

    public void addView(Activity activity, ViewGroup viewGroup, DevicePage page, UserDevice userDevice, Map mapSubs, int nIndex) {
        View vItem = activity.getLayoutInflater().inflate(R.layout.device_item_multi, null);
        // A negative index appends the card; any other value inserts it at that position in the
        // container.
        if (nIndex < 0) {
            viewGroup.addView(vItem);
        } else {
            viewGroup.addView(vItem, nIndex);
        }
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_bg));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_title_div));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_location));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_contact_status));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_switch_text));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_switch));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_cell));
        Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_div));

        ViewUtil.setBackground(vItem.findViewById(R.id.device_item_bg), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(12)));

        // The tag is set before the null check, so a card built for a null userDevice is still
        // added and scaled, but it stays empty and its tag is null.
        vItem.setTag(userDevice);
        if (userDevice == null)
            return;

        View vTitle = vItem.findViewById(R.id.device_item_title_div);
        TextView tvLocation = vItem.findViewById(R.id.device_item_location);
        ImageView ivContactStatus = vItem.findViewById(R.id.device_item_contact_status);
        TextView tvSwitchText = vItem.findViewById(R.id.device_item_switch_text);
        SwitchButton switchButton = vItem.findViewById(R.id.device_item_switch);

        LinearLayout vItemSubs = vItem.findViewById(R.id.device_item_div);

        tvLocation.setText(userDevice.region == null ? "" : userDevice.region);

        // 加载资源
        List<Map> mapResources = new ArrayList();
        // Each build replaces any earlier list under this id with a new empty one. The row
        // builders below receive this same list.
        if (DeviceUtil.mapDeviceResource.containsKey(userDevice.id))
            DeviceUtil.mapDeviceResource.remove(userDevice.id);
        DeviceUtil.mapDeviceResource.put(userDevice.id, mapResources);

        // Linked devices come from the "linked" key as a raw list. With no such key this is null
        // and the linked section is skipped.
        List<UserDevice> userDeviceLinked = (List) mapSubs.get("linked");
        if (userDeviceLinked != null) {
            // 排序
            Collections.sort(userDeviceLinked, new Comparator<UserDevice>() {
                @Override
                public int compare(UserDevice userDevice1, UserDevice userDevice2) {
                    try {
                        // The comparison uses only the first inner device's binary switch
                        // resource. An empty innerDevices list throws, and the catch below turns
                        // that into 0.
                        DeviceResource deviceResource1 = DeviceUtil.getResource(userDevice1.innerDevices.get(0), "oic.r.switch.binary");
                        DeviceResource deviceResource2 = DeviceUtil.getResource(userDevice2.innerDevices.get(0), "oic.r.switch.binary");
                        // If either device has no switch resource, the two count as equal.
                        if (deviceResource1 == null || deviceResource2 == null) {
                            return 0;
                        } else {
                            // When both ins values are non-negative they are ordered ascending;
                            // for example, ins 1 against 3 gives -2, so the first device comes
                            // earlier. Otherwise both hrefs must be non-empty to be compared
                            // ignoring case, and any remaining case returns 0.
                            if (deviceResource1.ins >= 0 && deviceResource2.ins >= 0)
                                return deviceResource1.ins - deviceResource2.ins;
                            else {
                                if (!TextUtils.isEmpty(deviceResource1.href) && !TextUtils.isEmpty(deviceResource2.href))
                                    return deviceResource1.href.compareToIgnoreCase(deviceResource2.href);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return 0;
                }
            });

            // The sort above reorders the list held in mapSubs itself. Each inner device of each
            // linked user device then gets its own linked row, built with false as its flag.
            for (int i = 0; i < userDeviceLinked.size(); i++) {
                for (int j = 0; j < userDeviceLinked.get(i).innerDevices.size(); j++) {
                    Device device_linked = userDeviceLinked.get(i).innerDevices.get(j);
                    ItemSubLinked.getInstance().addView(activity, vItemSubs, page, device_linked, userDeviceLinked.get(i), false, mapResources);
                }

            }
        }

        // This is true whenever the "linked" key exists, even if its list is empty.
        boolean hasSubLinked = userDeviceLinked != null;
        for (int i = 0; i < userDevice.innerDevices.size(); i++) {

            // Only the last inner device is marked isEnd; an empty innerDevices list adds no rows.
            boolean isEnd = i == userDevice.innerDevices.size() - 1;
            Device device = userDevice.innerDevices.get(i);

            Log.i(TAG, String.format("addView(%d): location = %s, region = %s, id = %s, deviceType = %s, name = %s, version = %s, sn = %s, resources = %d",
                    i, device.location, device.region, device.id, device.deviceType, device.name, device.appVersion, device.platform_platformID, device.resources == null ? 0 : device.resources.length));

            String resourceType = DeviceUtil.getResourceType(device);

            Log.i(TAG, "addView(): dr = " + resourceType + ", d.type = " + device.type);
            // 显示内容及事件监听
            View vItemSub = null;
            if (resourceType == null) {
                // An alarm resource that is not the device's main control: ItemSub leaves it out, the alarm row arms it.
                if (DeviceUtil.getResource(device, DeviceUtil.DR_ALARM) != null && !DeviceUtil.isMainResource(device, DeviceUtil.DR_ALARM)) {
                    vItemSub = ItemSubAlarm.getInstance().addView(activity, vItemSubs, page, device, isEnd);
                } else {
                    vItemSub = ItemSub.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked, mapResources);
                }
            } else {
                // Dispatch by resource type: open level, energy consumption (smart plug),
                // brightness, media (camera), and everything else goes to ItemSub. The brightness
                // builder is the only one here that does not get mapResources.
                if (resourceType.equals("oic.r.openlevel")) {
                    vItemSub = ItemSubOpenLevel.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked, mapResources);
                } else if (resourceType.equals("oic.r.energy.consumption")) {
                    vItemSub = ItemSubSmartPlug.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked, mapResources);
                } else if (resourceType.equals(DeviceUtil.DR_LIGHT_BRIGHTNESS)) {
                    vItemSub = ItemSubBrightness.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked);
                } else if (resourceType.equals("oic.r.media")) {
                    vItemSub = ItemSubCamera.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked, mapResources);
                } else {
                    vItemSub = ItemSub.getInstance().addView(activity, vItemSubs, page, device, isEnd, hasSubLinked, mapResources);
                }
            }
            // Each sub-row is tagged with its parent user device, and the row container is tagged
            // with the linked list. That tag is rewritten on each pass with the same value.
            vItemSub.setTag(userDevice);

            vItemSubs.setTag(userDeviceLinked);

            // Only offline devices whose accessType is not "jd" are pushed through
            // updateOnlineStatus, along with the shared resource list.
            if (device.online == false && !device.accessType.equals("jd")) {
                DeviceUtil.updateOnlineStatus(device, device.online, mapResources);
            }
        }

        // When the title bar is hidden, the container's top margin is set to 0 so the rows move up
        // into the freed space.
        if (userDeviceLinked != null || TextUtils.isEmpty(userDevice.region)) {
            vTitle.setVisibility(View.GONE);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) vItemSubs.getLayoutParams();
            llp.topMargin = 0;
            vItemSubs.setLayoutParams(llp);
        }
    }

}

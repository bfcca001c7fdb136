/*
 * Builds and updates the gateway card on the device page. addView inflates the card, passes its
 * views through Base360Util's layout call, keeps references to each status row's icon and text,
 * and wires the row click handlers. The setVpn, setWifi, setZigbee, setBluetooth and setAudio
 * methods then switch each row between online and offline icons and write online/total counts. The
 * Wi-Fi row's parent carries a tag, "sta" or "", that setWifiShanglian sets; setWifi and the Wi-Fi
 * click handler both branch on it. addView must run before any other method, because until then
 * every view field is null.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.page.AudioPage;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.WiFiSettingPage;
import com.selvemex.smarthome.page.WifiPage;
import com.torvivex.smarthomemobile.R;

public class ItemGW {
    /**
     * Created lazily on the first getInstance call and then reused; each addView call rebinds this
     * one instance's fields to the newest inflated card, so later setter calls only update that
     * card.
     */
    private static ItemGW item = null;

    public static ItemGW getInstance() {
        if (item == null)
            item = new ItemGW();
        return item;
    }

    private View vGWItems = null;
    private TextView tvGWTitle = null;
    private Activity activity = null;

    private ImageView ivOnlineVpn = null;
    private TextView tvOnlineVpn = null;

    private ImageView ivOnlineWifi = null;
    private TextView tvOnlineWifi = null;

    private ImageView ivOnlineZigbee = null;
    private TextView tvOnlineZigbee = null;

    private ImageView ivOnlineBluetooth = null;
    private TextView tvOnlineBluetooth = null;

    private ImageView ivOnlineAudio = null;

    private View vOnlineWifiShanglian = null;
    private TextView tvOnlineWifiShanglian = null;
    /** the last Wi-Fi counts, shown again when the row leaves "sta" */
    private int[] wifiCounts = null;

    private ImageView ivGWClick = null;
    private ImageView ivGWAdd = null;

    public void addView(Activity activity, ViewGroup viewGroup, DevicePage page) {
        this.activity = activity;
        View itemView = activity.getLayoutInflater().inflate(R.layout.device_item_gw, null);
        viewGroup.addView(itemView);

        // Every view in the card goes through the same Base360Util layout call; a view added to
        // the layout needs its own line here to be treated the same way.
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header_title));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header_click));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header_add));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_items_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_header_line));

        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_vpn_text));


        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifi_text));

        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_zigbee_text));

        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_bluetooth_text));

        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_audio_text));

        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_icon_div));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_icon));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_online));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_name));
        Base360Util.setViewLayoutParames(itemView.findViewById(R.id.device_item_gw_wifishanglian_text));

        // The outer card gets a white background with corner radius 12 and the inner block radius
        // 8, both scaled through Base360Util.getCornetRadius.
        ViewUtil.setBackground(itemView.findViewById(R.id.device_item_gw), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(12)));
        ViewUtil.setBackground(itemView.findViewById(R.id.device_gw_div), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));

        // The header and its arrow both report clicks to the DevicePage, which gets the clicked
        // view and so can tell them apart.
        itemView.findViewById(R.id.device_item_gw_header).setOnClickListener(page);
        itemView.findViewById(R.id.device_item_gw_header_click).setOnClickListener(page);

        this.tvGWTitle = itemView.findViewById(R.id.device_item_gw_header_title);
        this.ivGWClick = itemView.findViewById(R.id.device_item_gw_header_click);
        this.ivGWAdd = itemView.findViewById(R.id.device_item_gw_header_add);

        this.vGWItems = itemView.findViewById(R.id.device_item_gw_items_div);

        this.ivOnlineVpn = itemView.findViewById(R.id.device_item_gw_vpn_online);
        this.tvOnlineVpn = itemView.findViewById(R.id.device_item_gw_vpn_text);

        this.ivOnlineWifi = itemView.findViewById(R.id.device_item_gw_wifi_online);
        this.tvOnlineWifi = itemView.findViewById(R.id.device_item_gw_wifi_text);

        this.ivOnlineZigbee = itemView.findViewById(R.id.device_item_gw_zigbee_online);
        this.tvOnlineZigbee = itemView.findViewById(R.id.device_item_gw_zigbee_text);

        this.ivOnlineBluetooth = itemView.findViewById(R.id.device_item_gw_bluetooth_online);
        this.tvOnlineBluetooth = itemView.findViewById(R.id.device_item_gw_bluetooth_text);

        this.ivOnlineAudio = itemView.findViewById(R.id.device_item_gw_audio_online);

        this.vOnlineWifiShanglian = itemView.findViewById(R.id.device_item_gw_wifishanglian_div);
        this.tvOnlineWifiShanglian = itemView.findViewById(R.id.device_item_gw_wifishanglian_text);


        // 设置事件监听
        itemView.findViewById(R.id.device_item_gw_wifi_div).setTag("");
        // The handler reads the tag of tvOnlineWifi's parent, which setWifiShanglian sets. "sta"
        // opens WifiPage and any other string opens WiFiSettingPage. Any exception, such as a
        // missing tag or a failed cast, is caught and printed, so the click then does nothing.
        itemView.findViewById(R.id.device_item_gw_wifi_div).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (((String) ((RelativeLayout) tvOnlineWifi.getParent()).getTag()).equals("sta")) {
                        WifiPage.getInstance().load(null);
                    } else {
                        WiFiSettingPage.getInstance().load(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The audio row always opens AudioPage, whatever the audio state is.
        itemView.findViewById(R.id.device_item_gw_audio_div).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AudioPage.getInstance().load(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The uplink row is only visible in "sta" mode, and it opens the same WifiPage that the
        // Wi-Fi row opens in that mode.
        itemView.findViewById(R.id.device_item_gw_wifishanglian_div).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WifiPage.getInstance().load(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The icon shows online when onlineVpn is above zero, and offline for zero or less. The text
     * fills the fmt_online format with online then total; for example, setVpn(2, 5) gives the
     * online icon and a string built from 2 and 5.
     */
    public void setVpn(int onlineVpn, int countVpn) {
        if (onlineVpn > 0) {
            this.ivOnlineVpn.setImageResource(R.drawable.d_online);
        } else {
            this.ivOnlineVpn.setImageResource(R.drawable.d_offline);
        }
        this.tvOnlineVpn.setText(String.format(activity.getString(R.string.fmt_online), onlineVpn, countVpn));
    }

    public void setWifi(int onlineWifi, int countWifi) {
        // The counts are saved before the branch, so values that arrive while the row is in "sta"
        // mode are still shown once setWifiShanglian(false, ...) redraws the row.
        wifiCounts = new int[] { onlineWifi, countWifi };
        // The parent must already hold a String tag; with none, this equals call throws, and
        // unlike the click handler nothing here catches it. In "sta" mode the count text is
        // cleared and the icon is left as it was.
        if (((String) ((RelativeLayout) tvOnlineWifi.getParent()).getTag()).equals("sta")) {
            tvOnlineWifi.setText("");
        } else {
            if (onlineWifi > 0) {
                this.ivOnlineWifi.setImageResource(R.drawable.d_online);
            } else {
                this.ivOnlineWifi.setImageResource(R.drawable.d_offline);
            }
            this.tvOnlineWifi.setText(String.format(activity.getString(R.string.fmt_online), onlineWifi, countWifi));
        }
    }

    /**
     * Follows the same rule as setVpn: the online icon only when onlineZigbee > 0, and the text is
     * online followed by total.
     */
    public void setZigbee(int onlineZigbee, int countZigbee) {
        if (onlineZigbee > 0) {
            this.ivOnlineZigbee.setImageResource(R.drawable.d_online);
        } else {
            this.ivOnlineZigbee.setImageResource(R.drawable.d_offline);
        }
        this.tvOnlineZigbee.setText(String.format(activity.getString(R.string.fmt_online), onlineZigbee, countZigbee));
    }

    /**
     * Follows the same rule as setVpn, applied to the Bluetooth row.
     */
    public void setBluetooth(int onlineBluetooth, int countBluetooth) {
        if (onlineBluetooth > 0) {
            this.ivOnlineBluetooth.setImageResource(R.drawable.d_online);
        } else {
            this.ivOnlineBluetooth.setImageResource(R.drawable.d_offline);
        }
        this.tvOnlineBluetooth.setText(String.format(activity.getString(R.string.fmt_online), onlineBluetooth, countBluetooth));
    }

    /**
     * The audio row has only an icon, so only the online flag matters: online when above zero,
     * offline otherwise.
     */
    public void setAudio(int onlineAudio) {
        if (onlineAudio > 0) {
            this.ivOnlineAudio.setImageResource(R.drawable.d_online);
        } else {
            this.ivOnlineAudio.setImageResource(R.drawable.d_offline);
        }
    }

    /**
     * A gateway working as a Wi-Fi client ("sta") shows its upstream SSID in the uplink row and
     * its Wi-Fi row is tagged "sta"; otherwise the uplink row is hidden and the Wi-Fi row shows
     * its counts again.
     */
    public void setWifiShanglian(boolean isSTA, String name) {
        ((RelativeLayout) tvOnlineWifi.getParent()).setTag(isSTA ? "sta" : "");
        // Hiding the row uses GONE, so it takes no space when the gateway is not a Wi-Fi client.
        this.vOnlineWifiShanglian.setVisibility(isSTA ? View.VISIBLE : View.GONE);
        if (isSTA) {
            // The uplink icon is looked up inside its row on each call instead of being kept in a
            // field.
            ImageView ivOnline = (ImageView) vOnlineWifiShanglian.findViewById(R.id.device_item_gw_wifishanglian_online);
            this.tvOnlineWifiShanglian.setText(name);
            // isEmpty is checked first, so a null name never reaches equals. The name shows
            // offline when it is null, empty, or equal to the localized device_offline text. Any
            // other name, for example a real network name, shows online.
            if (TextUtils.isEmpty(name) || name.equals(this.ivOnlineWifi.getContext().getString(R.string.device_offline))) {
                ivOnline.setImageResource(R.drawable.d_offline);
            } else {
                ivOnline.setImageResource(R.drawable.d_online);
            }
        } else if (wifiCounts != null) {
            // The tag was already reset to "" above, so setWifi takes its count branch. If setWifi
            // was never called, wifiCounts is null and the row is left as it is.
            setWifi(wifiCounts[0], wifiCounts[1]);
        }
    }

    /**
     * In gateway mode the add icon replaces the expand arrow and the title is reset to the default
     * gw string. In the other mode the arrow returns and the current title stays. Both modes
     * collapse the item list.
     */
    public void setShowMode(boolean isGW) {
        if (isGW) {
            this.ivGWAdd.setVisibility(View.VISIBLE);
            this.ivGWClick.setVisibility(View.GONE);
            this.tvGWTitle.setText(R.string.gw);
        } else {
            this.ivGWAdd.setVisibility(View.GONE);
            this.ivGWClick.setVisibility(View.VISIBLE);
        }
        // Collapsing here also sets the arrow image back to its down state, so the arrow and the
        // list stay in step.
        showGWItems(false);
    }

    public boolean isShowGWItems() {
        // The list counts as shown only when it is VISIBLE; both GONE and INVISIBLE return false.
        return this.vGWItems.getVisibility() == View.VISIBLE;
    }

    public void showGWItems(boolean isShow) {
        this.vGWItems.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // The arrow points up while the list is expanded and down while it is collapsed.
        this.ivGWClick.setImageResource(isShow ? R.drawable.d_arrow_up : R.drawable.d_arrow_down);
    }

    public void setTitle(GateWayInfo gateWayInfo) {
        // Joins manufacturer and model with "/", adding the slash only when both are non-empty.
        // For example, "X" and "Y" give "X/Y"; an empty manufacturer with model "Y" gives "Y";
        // both empty give an empty title.
        String title = "";
        if (!TextUtils.isEmpty(gateWayInfo.manufacturer))
            title = gateWayInfo.manufacturer;
        if (!TextUtils.isEmpty(gateWayInfo.model)) {
            if (!TextUtils.isEmpty(title)) {
                title += "/";
            }
            title += gateWayInfo.model;
        }
        this.tvGWTitle.setText(title);
    }

    public boolean isNeedUpdateTitle() {
        // Returns true while the title is still the default gw text, as left by setShowMode(true)
        // before any setTitle call.
        return this.tvGWTitle.getText().equals(activity.getString(R.string.gw));
    }
}

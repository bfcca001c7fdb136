/*
 * Builds one smart-plug row in the device list and binds it to a Device. It inflates the layout,
 * attaches it to parent and passes each child view to Base360Util for layout. A text and an icon
 * share one listener that opens and closes a details panel. For each battery, energy-consumption
 * and binary-switch resource the device reports, it asks DeviceUtil.getStatus to fill a view and
 * appends a map describing that resource to the caller's mapResList. The on/off switch sits in the
 * enclosing row, and changing it sends the new value through DeviceUtil.setStatus; that step is
 * skipped when isHasLinkedDevice is true.
 */
package com.selvemex.smarthome.page.device;

import android.app.Activity;
import android.text.TextUtils;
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

/**
 * 智能插座
 */
public class ItemSubSmartPlug {

	/**
	 * Single shared instance; it keeps no activity between calls to addView.
	 */
	private static ItemSubSmartPlug item;
	
	private Activity activity;
	
	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static ItemSubSmartPlug getInstance() {
		if (item == null)
			item = new ItemSubSmartPlug();
		return item;
	}
	
	/**
	 * When the device has a binary-switch resource and isHasLinkedDevice is false, parent's own
	 * parent must be a RelativeLayout holding R.id.device_item_switch, because the switch is
	 * looked up two levels above the new row.
	 */
	public View addView(final Activity activity, ViewGroup parent, DevicePage devicePage, final Device d, boolean isEnd, boolean isHasLinkedDevice, List<Map> mapResList) {
		this.activity = activity;
		// Inflated without a root and attached to parent straight away, so vItemSub has a parent
		// before the getParent().getParent() lookup further down.
		View vItemSub = activity.getLayoutInflater().inflate(R.layout.device_itemsub_smartplug, null);
		parent.addView(vItemSub);
		this.activity = null;
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_div));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_icon));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_title));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_cell));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_sn));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_icon));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_status_text));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_switch_text));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_switch_icon));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_div));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pw_icon));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pw_title));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pw_value));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pw_line));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pl_icon));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pl_title));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_pl_value));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_detail_space));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_new_text));
		Base360Util.setViewLayoutParames(vItemSub.findViewById(R.id.device_itemsub_select));
		// Colours are ARGB. The details panel gets a radius from Base360Util.getCornetRadius(8),
		// while the badge gets a fixed 90.
		ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_detail_div), ViewUtil.getBackGround(0xfff6f7fa, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(vItemSub.findViewById(R.id.device_itemsub_new_text), ViewUtil.getBackGround(0xffe42c3a, 90));
		// Makes the select view square by copying its width into its height; a width of 40 gives a
		// height of 40. This runs after setViewLayoutParames has set that view's size.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vItemSub.findViewById(R.id.device_itemsub_select).getLayoutParams(); 
		lp.height = lp.width;
		vItemSub.findViewById(R.id.device_itemsub_select).setLayoutParams(lp);
		final TextView tvDetailSwitchText = (TextView) vItemSub.findViewById(R.id.device_itemsub_detail_switch_text);
		final ImageView ivDetailSwitchIcon = (ImageView) vItemSub.findViewById(R.id.device_itemsub_detail_switch_icon);
		final View vDetail = vItemSub.findViewById(R.id.device_itemsub_detail_div);
		final View vDetailSpace = vItemSub.findViewById(R.id.device_itemsub_detail_space);
		final TextView tvDetailPL = (TextView) vItemSub.findViewById(R.id.device_itemsub_detail_pl_value);
		final TextView tvDetailPW = (TextView) vItemSub.findViewById(R.id.device_itemsub_detail_pw_value);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the panel is visible, it and its spacer are hidden and the toggle shows the
				// open text with a down arrow. Otherwise both are shown and the toggle switches to
				// the close text with an up arrow.
				if (vDetail.getVisibility() == View.VISIBLE) {
					vDetail.setVisibility(View.GONE);
					vDetailSpace.setVisibility(View.GONE);
					tvDetailSwitchText.setText(R.string.open_detail);
					ivDetailSwitchIcon.setImageResource(R.drawable.d_detail_down);
				} else {
					vDetail.setVisibility(View.VISIBLE);
					vDetailSpace.setVisibility(View.VISIBLE);
					tvDetailSwitchText.setText(R.string.close_detail);
					ivDetailSwitchIcon.setImageResource(R.drawable.d_detail_up);
				}
			}
		};
		tvDetailSwitchText.setOnClickListener(onClickListener);
		ivDetailSwitchIcon.setOnClickListener(onClickListener);
		/**
		 * 基础信息
		 */
		ImageView ivIcon = (ImageView) vItemSub.findViewById(R.id.device_itemsub_icon);
		TextView tvTitle = (TextView) vItemSub.findViewById(R.id.device_itemsub_title);
		ImageView ivCell = (ImageView) vItemSub.findViewById(R.id.device_itemsub_cell);
		TextView tvSN = (TextView) vItemSub.findViewById(R.id.device_itemsub_sn);
		ImageView vStatusIcon = (ImageView) vItemSub.findViewById(R.id.device_itemsub_status_icon);
		TextView tvStatusText = (TextView) vItemSub.findViewById(R.id.device_itemsub_status_text);
		View vLine = vItemSub.findViewById(R.id.device_itemsub_line);
		View vNew = vItemSub.findViewById(R.id.device_itemsub_new);
		// INVISIBLE rather than GONE, so the last row drops its divider line but keeps its height.
		if (isEnd)
			vLine.setVisibility(View.INVISIBLE);
		// With no device, the row keeps its working details toggle but shows no data and adds
		// nothing to mapResList.
		if (d == null)
			return vItemSub;
		// The Device is stored as the tag so that DevicePage's click and long-click handlers can
		// tell which device the row belongs to.
		vItemSub.findViewById(R.id.device_itemsub_div).setTag(d);
		vItemSub.findViewById(R.id.device_itemsub_div).setOnClickListener(devicePage);
		vItemSub.findViewById(R.id.device_itemsub_div).setOnLongClickListener(devicePage);
		vItemSub.findViewById(R.id.device_itemsub_new).setTag(d);
		vItemSub.findViewById(R.id.device_itemsub_new).setOnClickListener(devicePage);
		tvTitle.setText(d.name);
		// The icon is fetched only when a URL is set, and the cache call is keyed by the device
		// id.
		if (!TextUtils.isEmpty(d.iconURL))
			ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL), ivIcon, d.id);
		// For "jd" access the status text view is tagged onto the status icon, so
		// DeviceUtil.getJDStatus receives both views through a single argument.
		if (d.accessType.equals("jd")) {
			vStatusIcon.setTag(tvStatusText);
			DeviceUtil.getJDStatus(d, vStatusIcon);
		} else {
			if (d.online) {
				vStatusIcon.setImageResource(R.drawable.d_connected);
				tvStatusText.setText(R.string.device_online);
			} else {
				vStatusIcon.setImageResource(R.drawable.d_disconnect);
				tvStatusText.setText(R.string.device_offline);
			}
		}
		tvSN.setText(CommUtil.getShortUUID(d.id));
		devicePage.checkVersion(vNew, d);
		// The battery icon stays hidden unless the device reports a battery resource.
		ivCell.setVisibility(View.GONE);
		DeviceResource dr = null;
		if ((dr = DeviceUtil.getResource(d, "oic.r.energy.battery")) != null) {
			ivCell.setVisibility(View.VISIBLE);
			DeviceUtil.getStatus(d, "oic.r.energy.battery", ivCell);
			// Each map records the device, its id, the resource type and href, and the pattern
			// name with its parameter names and type. The "view" entry names the keys that hold
			// the views to update.
			Map map = new HashMap();
			map.put("device", d);
			map.put("v", ivCell);
			map.put("id", d.id);
			map.put("rt", "oic.r.energy.battery");
			map.put("href", dr.href);
			map.put("patten_name", "ronumber");
			map.put("patten_param_name", "charge");
			map.put("patten_param_type", "number");
			map.put("view", "ImageView");
			map.put("ImageView", ivCell);
			mapResList.add(map);
		}
		// Both values start empty so the panel stays blank when there is no consumption resource.
		// The tag lets code that receives only tvDetailPW reach tvDetailPL.
		tvDetailPW.setText("");
		tvDetailPL.setText("");
		tvDetailPW.setTag(tvDetailPL);
		if ((dr = DeviceUtil.getResource(d, "oic.r.energy.consumption")) != null) {
			DeviceUtil.getStatus(d, "oic.r.energy.consumption", tvDetailPW);
			Map map = new HashMap();
			map.put("device", d);
			map.put("v", tvDetailPW);
			map.put("id", d.id);
			map.put("rt", "oic.r.energy.consumption");
			map.put("href", dr.href);
			map.put("patten_name", "ronumber2");
			// The two parameter names are listed in the same order as the two view keys: power
			// goes with TextView1 and energy with TextView2.
			map.put("patten_param_name", "power,energy");
			map.put("patten_param_type", "number");
			map.put("view", "TextView1,TextView2");
			map.put("TextView1", tvDetailPW);
			map.put("TextView2", tvDetailPL);
			mapResList.add(map);
		}
		// A plug with linked devices returns here, so the row switch is neither shown nor wired
		// and no switch map is added.
		if (isHasLinkedDevice)
			return vItemSub;
		if ((dr = DeviceUtil.getResource(d, "oic.r.switch.binary")) != null) {
			// The first getParent() is parent, and the second is the enclosing row that holds the
			// switch.
			RelativeLayout rlItem = (RelativeLayout) vItemSub.getParent().getParent();
			SwitchButton sbSwitch = (SwitchButton) rlItem.findViewById(R.id.device_item_switch);
			sbSwitch.setVisibility(View.VISIBLE);
			DeviceUtil.getStatus(d, "oic.r.switch.binary", sbSwitch);
			sbSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(SwitchButton view, boolean isChecked) {
					// Sends {"value": isChecked} for the binary-switch resource on every toggle of
					// the switch.
					JSONObject json = new JSONObject();
					try {
						json.put("value", isChecked);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DeviceUtil.setStatus(d, "oic.r.switch.binary", view, json.toString());
				}
			});
			Map map = new HashMap();
			map.put("device", d);
			map.put("v", sbSwitch);
			map.put("id", d.id);
			map.put("rt", "oic.r.switch.binary");
			map.put("href", dr.href);
			map.put("patten_name", "rwonoff");
			map.put("patten_param_name", "value");
			map.put("patten_param_type", "enum");
			// The allowed values are listed for the enum type, and true and false match the
			// switch's two states.
			map.put("patten_param_enum", "true,false");
			map.put("view", "SwitchButton");
			map.put("SwitchButton", sbSwitch);
			mapResList.add(map);
		}
		return vItemSub;
	}
}

/*
 * Binds smart-home device resources to Android views. It picks which resource of a device to show
 * or control, reads and writes resource values through SmartHomeClient on background threads, and
 * paints the results on the UI thread of AbstractPage's activity. Each bound view is registered in
 * static maps under the key device id + resource type + href, so that pushes through updateStatus
 * can find it. Last known values are cached under the same key, so a rebound view shows a value
 * before the network answers. Online status works separately: getJDStatus caches one flag per
 * device, enables or disables the device's controls, and re-polls every ten seconds through a
 * Handler message while setCache(true) is in force and a UserDevice is given.
 */
package com.selvemex.smarthome.page.device.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.JDDeviceInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.log.Logger;
import com.torvivex.smarthomemobile.R;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceUtil {
    private static final String TAG = DeviceUtil.class.getSimpleName();

    //设备资源类型
    public static final String DR_SWITCH_BINARY = "oic.r.switch.binary"; //开关
    public static final String DR_SPO2 = "oic.r.spo2"; //血氧
    public static final String DR_ENERGY_CONSUMPTION = "oic.r.energy.consumption"; //电量消耗
    public static final String DR_MEDIA_INPUT = "oic.r.media.input"; //媒体输入
    public static final String DR_TEMPERATURE = "oic.r.temperature"; //温度
    /**
     * These five hazard sensor types are drawn as alarm/normal in updateStatus and getStatus,
     * while contact and lock status are drawn as open/closed.
     */
    public static final String DR_SENSOR_WATER = "oic.r.sensor.water";
    public static final String DR_SENSOR_SMOKE = "oic.r.sensor.smoke";
    public static final String DR_SENSOR_CARBONMONOXIDE = "oic.r.sensor.carbonmonoxide";
    public static final String DR_SENSOR_CARBONDIOXIDE = "oic.r.sensor.carbondioxide";
    public static final String DR_SENSOR_MOTION = "oic.r.sensor.motion";
    public static final String DR_LIGHT_BRIGHTNESS = "oic.r.light.brightness"; //亮度
    public static final String DR_MEDIA = "oic.r.media"; //媒体资源
    public static final String DR_OPEN_LEVEL = "oic.r.openlevel"; //开合度
    public static final String DR_ALARM = "oic.r.alarm"; //布防撤防状态
    public static final String DR_DOOR = "oic.r.door"; //门状态
    public static final String DR_SENSOR_CONTACT = "oic.r.sensor.contact"; //门窗状态
    public static final String DR_LOCK_STATUS = "oic.r.lock.status"; //门锁状态
    public static final String DR_MODE = "oic.r.mode"; //模式
    public static final String DR_WEIGHT = "oic.r.weight"; //体重
    public static final String DR_BATTERY = "oic.r.energy.battery"; //电池电量
    public static final String DR_BLOODPRESSUREMONITOR = "oic.r.bloodpressuremonitor-am";
    public static final String DR_BLOOD_PRESSURE = "oic.r.blood.pressure"; //血压
    public static final String DR_BODYSCALE = "oic.r.bodyscale-am";
    public static final String DR_PULSEOXIMETER = "oic.r.pulseoximeter-am";
    public static final String DR_PULSERATE = "oic.r.pulserate"; //脉率
    public static final String DR_BUTTON = "oic.r.button"; //按钮
    public static final String DR_AUDIO = "oic.r.audio"; //音频
    public static final String DR_PTZ = "oic.r.ptz"; //摄像头云台

    //设备类型
    private static final String D_SWITCH = "oic.d.switch"; //开关
    /**
     * Device type strings are checked against Device.type through CommUtil.isContainKey in
     * getResourceType and isMainResource; unlike the DR_ resource types, they are not part of any
     * cache key built here.
     */
    private static final String D_SMARTPLUG = "oic.d.smartplug"; //插座
    private static final String D_LIGHT = "oic.d.light"; //照明
    private static final String D_CAMERA = "oic.d.camera"; //摄像头
    private static final String D_BLIND = "oic.d.blind"; //窗帘
    private static final String D_SENSOR = "oic.d.sensor"; //传感器
    private static final String D_ALARM = "oic.d.alarm"; //报警

    //资源key(设备id + 资源类型 + href)对应的View
    public static Map<String, View> mapViewStatus = new HashMap<>();
    //资源key对应的缓存值
    public static Map<String, Object> mapCachedValue = new HashMap<>(); 
    //所有的设备资源
    public static Map<String, List<Map>> mapDeviceResource = new HashMap<>();

    //设备、网关在线状态
    public static Map<String, View> mapJDViewStatus = new HashMap<>();
    /**
     * Last known online flag per device id, written by getJDStatus on the UI thread; neither reset
     * nor clearCache empties it, so a rebound status view shows the previous flag at once.
     */
    public static Map<String, Boolean> mapJDCachedValue = new HashMap<>();
    /**
     * Read by the pool task after each online fetch; the next poll is scheduled only when this is
     * true and a UserDevice was supplied.
     */
    private static boolean isCache = false; //是否定时刷新在线状态

    /**
     * Drops view registrations and the per-user control lists but keeps both value caches, so
     * views bound after a reset still get the old values painted before their fresh fetch returns.
     */
    public static void reset() {
        mapViewStatus.clear();
        mapDeviceResource.clear();
        mapJDViewStatus.clear();
    }

    /**
     * Empties only the resource value cache: afterwards getStatus paints nothing for a key until
     * its fetch succeeds, and a failed setStatus moves a SeekBar back to 0.
     */
    public static void clearCache() {
        mapCachedValue.clear();
    }

    public static void setCache(boolean cache) {
        isCache = cache;
        // Turning polling off also removes any poll message already queued, which breaks the
        // getJDStatus → handler → getJDStatus loop; turning it on schedules nothing by itself, and
        // the next getJDStatus call with a UserDevice starts the loop again.
        if (!isCache) handler.removeMessages(HANDLE_GET_JD_ONLINE);
    }

    /**
     * 默认调用的资源Type
     */
    public static String getResourceType(Device d) {
        // Device types are tested in a fixed order and the first one whose preferred resource
        // exists wins, so a type that matches both smartplug and light yields
        // DR_ENERGY_CONSUMPTION; any other type, a missing resource or an exception gives null.
        try {
            if (d == null || d.resources == null) return null;
            if (CommUtil.isContainKey(d.type, D_SMARTPLUG) && getResource(d, DR_ENERGY_CONSUMPTION) != null) {
                return DR_ENERGY_CONSUMPTION;
            } else if (CommUtil.isContainKey(d.type, D_LIGHT) && getResource(d, DR_LIGHT_BRIGHTNESS) != null) {
                return DR_LIGHT_BRIGHTNESS;
            } else if (CommUtil.isContainKey(d.type, D_CAMERA) && getResource(d, DR_MEDIA) != null) {
                return DR_MEDIA;
            } else if (CommUtil.isContainKey(d.type, D_BLIND) && getResource(d, DR_OPEN_LEVEL) != null) {
                return DR_OPEN_LEVEL;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 是否设备主控资源
     */
    public static boolean isMainResource(Device d, String rt) {
        // Only two resource types can be rejected: a binary switch is not the main control on
        // switch, smartplug, sensor or camera devices, and an alarm resource counts as main only
        // on alarm devices. Every other non-empty rt returns true, even one the device lacks.
        if (d == null || TextUtils.isEmpty(rt)) return false;

        if (rt.equals(DeviceUtil.DR_SWITCH_BINARY)) {
            if (CommUtil.isContainKey(d.type, D_SWITCH)
                    || CommUtil.isContainKey(d.type, D_SMARTPLUG)
                    || CommUtil.isContainKey(d.type, D_SENSOR)
                    || CommUtil.isContainKey(d.type, D_CAMERA)
            ) {
                return false;
            }
        } else if (rt.equals(DeviceUtil.DR_ALARM)) {
            if (!CommUtil.isContainKey(d.type, D_ALARM)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取资源对象，包括href和type等信息
     */
    public static DeviceResource getResource(Device d, String rt) {
        // Scans all of the device's resources for one whose type string contains rt; with no match
        // the result is null.
        if (d == null) return null;

        DeviceResource res = null;
        // A resource with a null type or href throws inside this block; the catch logs it and the
        // method returns whatever match it had found before that point.
        try {
            if (d.resources == null) return null;
            List<DeviceResource> list = new ArrayList<>();
            for (int i = 0; i < d.resources.length; i++) {
                // This is a substring test, so DR_MEDIA also matches a resource whose type is
                // oic.r.media.input.
                if (d.resources[i].type.contains(rt)) {
                    // The first match is kept unless a later one carries the preferred href. For
                    // example, DR_SWITCH_BINARY matches with hrefs /a/Level then /a/Power give
                    // /a/Power, and when several end in /Power the last of them wins.
                    if (res == null) res = d.resources[i];
                    else {
                        //同类型存在多个资源时，优先选用特定href的资源
                        if (rt.equals(DR_SWITCH_BINARY) && d.resources[i].href.endsWith("/Power"))
                            res = d.resources[i];
                        else if (rt.equals(DR_MEDIA) && d.resources[i].href.endsWith("/MediaResURI"))
                            res = d.resources[i];
                    }
                    list.add(d.resources[i]);
                }
            }
            // Several matches are only logged; logging does not change the choice made above.
            if (list.size() > 1) {
                Log.i(TAG, "getResource(): " + d.name + " has " + list.size()
                        + " device resource " + rt);
                for (int i = 0; i < list.size(); i++) {
                    Log.i(TAG,
                            "getResource(): No." + (i + 1) + ", href = " + list.get(i).href
                                    + ", type = " + list.get(i).type);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Pushes a new value into each registered view of deviceId whose type is in rt, and does
     * nothing while no views are registered. The value must be a Boolean for SwitchButton and
     * ImageView targets and an Integer for SeekBar targets. Views of any other class, such as the
     * energy TextView, are neither updated nor cached.
     */
    public static void updateStatus(String deviceId, String[] rt, String href, Object value) {
        try {
            if (mapViewStatus.size() == 0) return;

            for (int i = 0; i < rt.length; i++) {
                // An exact lookup uses the same id + type + href key that getStatus registers.
                String key = deviceId + rt[i] + href;
                View v = mapViewStatus.get(key);
                Log.i(TAG,
                        "updateStatus(): key = " + key + ", value = " + value + ", v = " + v);
                if (v == null) {
                    for (String str : mapViewStatus.keySet()) {
                        // Fallback when the href differs: the stored key's href, minus its first
                        // character, must appear inside the incoming href. For example, the stored
                        // key dev1 + oic.r.switch.binary + /Power leaves Power, which /a/Power
                        // contains, so that view is used and its key becomes the cache key. Only
                        // the first such key in map iteration order is taken.
                        if (str.startsWith(deviceId + rt[i]) && href.contains(
                                str.substring(deviceId.length() + rt[i].length() + 1))) {
                            key = str;
                            v = mapViewStatus.get(key);
                            Log.i(TAG, "updateStatus(): key = " + key + ", v = " + v);
                            break;
                        }
                    }
                    // No view for this type skips it, and the remaining types in rt are still
                    // handled.
                    if (v == null) continue;
                }

                // The tag is kept in step with the checked state because setStatus rolls a switch
                // back to its tag when a request fails.
                if (v instanceof SwitchButton) {
                    ((SwitchButton) v).setChecked((boolean) value);
                    v.setTag(value);
                    mapCachedValue.put(key, value);
                } else if (v instanceof ImageView) {
                    Object tag = v.getTag();
                    // Status ImageViews need their label TextView as tag; any other tag, such as
                    // the Boolean stored on alarm lamp icons, skips this type without caching it.
                    if (tag == null || !(tag instanceof TextView)) continue;
                    TextView tv = (TextView) tag;

                    // Hazard sensors show alarm/normal; any other boolean type pushed to an
                    // ImageView, such as contact or lock status, shows open/closed.
                    if (rt[i].equals(DR_SENSOR_SMOKE) || rt[i].equals(DR_SENSOR_WATER)
                            || rt[i].equals(DR_SENSOR_CARBONMONOXIDE)
                            || rt[i].equals(DR_SENSOR_CARBONDIOXIDE)
                            || rt[i].equals(DR_SENSOR_MOTION)) {
                        ((ImageView) v).setImageResource(
                                (boolean) value ? R.drawable.d_alarm : R.drawable.d_normal);
                        tv.setText((boolean) value ? R.string.abnormal : R.string.normal);
                    } else {
                        ((ImageView) v)
                                .setImageResource((boolean) value ? R.drawable.d_open : R.drawable.d_close);
                        tv.setText((boolean) value ? R.string.device_status_open : R.string.device_status_close);
                    }
                    v.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    mapCachedValue.put(key, value);
                } else if (v instanceof SeekBar) {
                    ((SeekBar) v).setProgress((int) value);
                    mapCachedValue.put(key, value);
                }
            }
        } catch (Exception ex) {
            // A failure here, such as a value of the wrong type, ends the loop, so types after the
            // failing one in rt are not updated.
            ex.printStackTrace();
            Log.e(TAG,
                    "updateStatus(" + rt + "): id = " + deviceId + ", e = ", ex);
        }
    }

    /**
     * 获取设备资源的值
     */
    public static void getStatus(final Device d, final String rt, View v) {
        // Binds v to the resource and shows its value in two steps: the cached value is painted at
        // once, then a pool task fetches the current value and repaints on the UI thread. The view
        // class must fit rt (a SwitchButton, a SeekBar, an ImageView with a TextView tag, or for
        // energy a TextView with a TextView tag); otherwise the casts throw and the step is only
        // logged.
        if (d == null || TextUtils.isEmpty(d.id) || TextUtils.isEmpty(rt) || v == null) return;

        final String id = d.id;
        DeviceResource res = getResource(d, rt);
        // With no matching resource the href is empty, so the key is just id + type and an empty
        // href is sent to SmartHomeClient.
        final String href = res == null ? "" : res.href;
        final Object tag = v.getTag();
        final String key = id + rt + href;
        // Registering before the fetch lets updateStatus reach this view even if the fetch fails;
        // a later call with the same key replaces the earlier view.
        mapViewStatus.put(key, v);
        Log.i(TAG, "getStatus(): key = " + key + ", v = " + v);

        // DR_ENERGY_CONSUMPTION and any type not listed below have no cached branch, so they stay
        // blank until the fetch returns.
        if (mapCachedValue.containsKey(key)) {
            try {
                if (rt.equals(DR_BATTERY)) {
                    int value = (int) mapCachedValue.get(key);
                    int imageRes = R.drawable.d_power_5;
                    // Battery percent maps to five icons in steps of 20: for example 45 is below
                    // 60 but not below 40, so it gets d_power_3, and 80 or more keeps d_power_5.
                    if (value < 20) imageRes = R.drawable.d_power_1;
                    else if (value < 40) imageRes = R.drawable.d_power_2;
                    else if (value < 60) imageRes = R.drawable.d_power_3;
                    else if (value < 80) imageRes = R.drawable.d_power_4;
                    ((ImageView) v).setImageResource(imageRes);
                    v.setVisibility(View.VISIBLE);
                } else if (rt.equals(DR_SENSOR_CONTACT) || rt.equals(DR_SENSOR_SMOKE)
                        || rt.equals(DR_SENSOR_WATER) || rt.equals(DR_SENSOR_CARBONMONOXIDE)
                        || rt.equals(DR_SENSOR_CARBONDIOXIDE) || rt.equals(DR_SENSOR_MOTION)) {
                    boolean value = (boolean) mapCachedValue.get(key);
                    // Sensor and contact icons take their label TextView from the tag, and both
                    // are set visible along with the new image and text.
                    TextView tv = (TextView) v.getTag();
                    if (rt.equals(DR_SENSOR_CONTACT)) {
                        ((ImageView) v)
                                .setImageResource(value ? R.drawable.d_open : R.drawable.d_close);
                        tv.setText(
                                value ? R.string.device_status_open : R.string.device_status_close);
                    } else {
                        ((ImageView) v).setImageResource(
                                value ? R.drawable.d_alarm : R.drawable.d_normal);
                        tv.setText(value ? R.string.abnormal : R.string.normal);
                    }
                    v.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                } else if (rt.equals(DR_SWITCH_BINARY) || rt.equals(DR_BUTTON)) {
                    boolean value = (boolean) mapCachedValue.get(key);
                    ((SwitchButton) v).setChecked(value);
                    v.setTag(value);
                } else if (rt.equals(DR_LIGHT_BRIGHTNESS)) {
                    int value = (int) mapCachedValue.get(key);
                    ((SeekBar) v).setProgress(value);
                } else if (rt.equals(DR_OPEN_LEVEL)) {
                    int value = (int) mapCachedValue.get(key);
                    ((SeekBar) v).setProgress(value);
                } else if (rt.equals(DR_ALARM)) {
                    // Alarm resources may be bound to a SwitchButton or a lamp ImageView; either
                    // way the Boolean goes into the tag, replacing whatever tag was there.
                    boolean value = (boolean) mapCachedValue.get(key);
                    if (v instanceof SwitchButton) {
                        ((SwitchButton) v).setChecked(value);
                        v.setTag(value);
                    } else {
                        ((ImageView) v)
                                .setImageResource(value ? R.drawable.d_lamp_open : R.drawable.d_lamp_close);
                        v.setTag(value);
                    }
                } else if (rt.equals(DR_LOCK_STATUS)) {
                    // Lock status on an ImageView is shown as open/closed with its label, while on
                    // a SwitchButton only the checked state and tag change.
                    if (v instanceof SwitchButton) {
                        boolean value = (boolean) mapCachedValue.get(key);
                        ((SwitchButton) v).setChecked(value);
                        v.setTag(value);
                    } else {
                        boolean value = (boolean) mapCachedValue.get(key);
                        ((ImageView) v)
                                .setImageResource(value ? R.drawable.d_open : R.drawable.d_close);
                        v.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) v.getTag();
                        tv.setText(value ? R.string.device_status_open : R.string.device_status_close);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if (rt.equals(DR_DOOR)) {
                    boolean value = (boolean) mapCachedValue.get(key);
                    ((SwitchButton) v).setChecked(value);
                    v.setTag(value);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG,
                        "getStatus(" + rt + "): CachedValue id = " + id + ", name = "
                                + d.name + ", e = ", ex);
            }
        }

        // The pool is created by the first getStatus or getJDStatus call and is then shared by
        // both.
        if (myThreadPool == null) myThreadPool = new MyThreadPool(3, 5, 1, TimeUnit.MINUTES,
                new LinkedBlockingDeque<Runnable>());

        Runnable run = new Runnable() {
            public void run() {
                try {
                    Log.i(TAG,
                            "getStatus(" + rt + "): id = " + id + ", name = " + d.name + ", href = "
                                    + href + ", tag = " + tag + ", v = " + v);
                    // The client call runs on the pool thread; only the rendering is posted to the
                    // UI thread.
                    final ResponseData rd = SmartHomeClient.getDeviceResourceValue(id, rt, href);
                    Log.i(TAG,
                            "getStatus(" + rt + "): id = " + id + ", name = " + d.name + ", responseData = " + rd);

                    // A null response or a non-zero code leaves the view showing its cached value;
                    // on success the message must be a JSON object, or the constructor throws and
                    // the outer catch logs it.
                    if (rd == null || rd.code != 0) return;
                    final JSONObject json = new JSONObject(rd.message);
                    // The activity is taken from AbstractPage when the fetch finishes, not when
                    // getStatus was called; rendering and cache writes both happen on the UI
                    // thread.
                    AbstractPage.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (rt.equals(DR_BATTERY)) {
                                    // The JSON keys differ per type: charge for battery, value for
                                    // sensors and switches, power and energy for consumption, then
                                    // brightness, openLevel, status, lockState and openState. A
                                    // missing required key throws and is only logged.
                                    int value = json.getInt("charge");
                                    int imageRes = R.drawable.d_power_5;
                                    if (value < 20) {
                                        imageRes = R.drawable.d_power_1;
                                    } else if (value < 40) {
                                        imageRes = R.drawable.d_power_2;
                                    } else if (value < 60) {
                                        imageRes = R.drawable.d_power_3;
                                    } else if (value < 80) {
                                        imageRes = R.drawable.d_power_4;
                                    }
                                    ((ImageView) v).setImageResource(imageRes);
                                    v.setVisibility(View.VISIBLE);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_SENSOR_CONTACT) || rt.equals(DR_SENSOR_SMOKE)
                                        || rt.equals(DR_SENSOR_WATER) || rt.equals(
                                        DR_SENSOR_CARBONMONOXIDE) || rt.equals(DR_SENSOR_CARBONDIOXIDE)
                                        || rt.equals(DR_SENSOR_MOTION)) {
                                    boolean value = json.getBoolean("value");
                                    TextView tv = (TextView) v.getTag();
                                    if (rt.equals(DR_SENSOR_CONTACT)) {
                                        ((ImageView) v).setImageResource(
                                                value ? R.drawable.d_open : R.drawable.d_close);
                                        tv.setText(value ? R.string.device_status_open : R.string.device_status_close);
                                    } else {
                                        ((ImageView) v).setImageResource(value ? R.drawable.d_alarm : R.drawable.d_normal);
                                        tv.setText(value ? R.string.abnormal : R.string.normal);
                                    }
                                    v.setVisibility(View.VISIBLE);
                                    tv.setVisibility(View.VISIBLE);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_SWITCH_BINARY) || rt.equals(DR_BUTTON)) {
                                    boolean value = json.getBoolean("value");
                                    ((SwitchButton) v).setChecked(value);
                                    v.setTag(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_ENERGY_CONSUMPTION)) {
                                    // Energy consumption is displayed but not written to the
                                    // cache. energy is divided by 1000 before it is formatted with
                                    // fmt_pl, so 2500 is passed as 2.5; the second TextView comes
                                    // from v's tag.
                                    Double power = json.getDouble("power");
                                    Double energy = json.getDouble("energy");

                                    ((TextView) v).setText(String.format(
                                            AbstractPage.getActivity().getString(R.string.fmt_pw),
                                            power));
                                    ((TextView) v.getTag()).setText(String.format(
                                            AbstractPage.getActivity().getString(R.string.fmt_pl),
                                            energy / 1000));
                                } else if (rt.equals(DR_LIGHT_BRIGHTNESS)) {
                                    // Brightness and open level default to 0 when their key is
                                    // absent, so a reply without the field moves the SeekBar to 0
                                    // instead of failing.
                                    int value = 0;
                                    if (json.has("brightness")) value = json.getInt("brightness");
                                    ((SeekBar) v).setProgress(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_OPEN_LEVEL)) {
                                    int value = 0;
                                    if (json.has("openLevel")) value = json.getInt("openLevel");
                                    ((SeekBar) v).setProgress(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_ALARM)) {
                                    boolean value = json.getBoolean("status");
                                    if (v instanceof SwitchButton) {
                                        ((SwitchButton) v).setChecked(value);
                                        v.setTag(value);
                                    } else {
                                        ((ImageView) v).setImageResource(
                                                value ? R.drawable.d_lamp_open : R.drawable.d_lamp_close);
                                        v.setTag(value);
                                    }
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_LOCK_STATUS)) {
                                    // Only the state Unlocked, in any case, counts as open; any
                                    // other string shows as closed.
                                    boolean value = json.getString("lockState")
                                            .equalsIgnoreCase("Unlocked");
                                    if (v instanceof SwitchButton) {
                                        ((SwitchButton) v).setChecked(value);
                                        v.setTag(value);
                                    } else {
                                        ((ImageView) v).setImageResource(value ? R.drawable.d_open : R.drawable.d_close);
                                        v.setVisibility(View.VISIBLE);
                                        TextView tv = (TextView) v.getTag();
                                        tv.setText(value ? R.string.device_status_open : R.string.device_status_close);
                                        tv.setVisibility(View.VISIBLE);
                                    }
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_DOOR)) {
                                    // The door counts as open only when openState is Open, in any
                                    // case.
                                    String lockState = json.getString("openState");
                                    boolean value = lockState.equalsIgnoreCase("Open");
                                    ((SwitchButton) v).setChecked(value);
                                    v.setTag(value);
                                    mapCachedValue.put(key, value);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e(TAG,
                                        "getStatus(" + rt + "): id = " + id
                                                + ", name = " + d.name + ", e = ", ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG,
                            "getStatus(" + rt + "): id = " + id + ", name = " + d.name + ", e = ",
                            ex);
                }
            }
        };
        // getStatus returns before the fetch runs; the view is repainted later from the result.
        myThreadPool.execute(run);
    }

    /**
     * 进行操作（根据设备属性）,如：点灯 改变开关状态
     */
    public static void setStatus(final Device d, final String rt, final View v, final String value) {
        // Sends value as a string to the resource chosen by getResource, then brings v in line
        // with the reply on the UI thread. On a failed or unreadable reply, v is rolled back to
        // its last known state.
        if (d == null || TextUtils.isEmpty(d.id) || TextUtils.isEmpty(rt) || v == null) return;

        DeviceResource res = getResource(d, rt);
        final String id = d.id;
        final String href = res == null ? "" : res.href;
        // This key matches the one getStatus registered, so a successful reply refreshes the same
        // cache entry.
        final String key = id + rt + href; //cache
        // Captured only for logging; the rollback below reads the tag again on the UI thread.
        final Object tag = v.getTag();

        // Each call starts its own thread instead of using the shared pool, so a write does not
        // queue behind status fetches.
        Thread t = new Thread() {
            public void run() {
                try {
                    Log.i(TAG,
                            "setStatus(" + rt + "): id = " + id + ", name = " + d.name + ", value = "
                                    + value + ", href = " + href + ", tag = " + tag + ", v = "
                                    + v);
                    final ResponseData rd = SmartHomeClient.setDeviceResourceValue(id, rt, href, value);
                    Log.i(TAG,
                            "setStatus(" + rt + "): id = " + id + ", name = " + d.name + ", responseData = "
                                    + rd);
                    // Every outcome, including a null reply, is handled on the UI thread of the
                    // activity current when the reply arrives.
                    AbstractPage.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rollback: a SwitchButton returns to the Boolean in its tag, which
                            // getStatus, updateStatus and earlier successes keep current, or to
                            // off when it has none; a SeekBar returns to the cached int, or to 0.
                            if (rd == null || rd.code != 0) {
                                if (v instanceof SwitchButton) {
                                    SwitchButton s = (SwitchButton) v;
                                    Object obj = v.getTag();
                                    if (obj == null) s.setChecked(false);
                                    else s.setChecked((boolean) obj);
                                } else if (v instanceof SeekBar) {
                                    SeekBar s = (SeekBar) v;
                                    int value = 0;
                                    if (mapCachedValue.containsKey(key)) {
                                        value = (int) mapCachedValue.get(key);
                                    }
                                    s.setProgress(value);
                                }
                                // The server's own message is shown when there is one; a null
                                // reply or an empty message falls back to the generic failure
                                // text.
                                if (rd != null && rd.code != 0 && !TextUtils.isEmpty(rd.message)) {
                                    ToastUtil.showToast(AbstractPage.getActivity(), rd.message);
                                } else {
                                    ToastUtil.showToast(AbstractPage.getActivity(), R.string.operate_failure);
                                }
                                return;
                            }

                            try {
                                // On success the reply is parsed like a fetch result and becomes
                                // the new tag and cached value, so the next failure rolls back to
                                // it.
                                final JSONObject json = new JSONObject(rd.message);
                                if (rt.equals(DR_SWITCH_BINARY) || rt.equals(DR_BUTTON)) {
                                    boolean value = json.getBoolean("value");
                                    ((SwitchButton) v).setChecked(value);
                                    v.setTag(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_LIGHT_BRIGHTNESS)) {
                                    int value = 0;
                                    if (json.has("brightness")) value = json.getInt("brightness");
                                    ((SeekBar) v).setProgress(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_OPEN_LEVEL)) {
                                    int value = 0;
                                    if (json.has("openLevel")) value = json.getInt("openLevel");
                                    ((SeekBar) v).setProgress(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_ALARM)) {
                                    boolean value = json.getBoolean("status");
                                    if (v instanceof SwitchButton) {
                                        ((SwitchButton) v).setChecked(value);
                                        v.setTag(value);
                                    } else {
                                        ((ImageView) v).setImageResource(
                                                value ? R.drawable.d_lamp_open : R.drawable.d_lamp_close);
                                        v.setTag(value);
                                    }
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_LOCK_STATUS)) {
                                    // On this path lock status is applied to a SwitchButton only.
                                    String lockState = json.getString("lockState");
                                    boolean value = lockState.equalsIgnoreCase("Unlocked");
                                    ((SwitchButton) v).setChecked(value);
                                    v.setTag(value);
                                    mapCachedValue.put(key, value);
                                } else if (rt.equals(DR_DOOR)) {
                                    String lockState = json.getString("openState");
                                    boolean value = lockState.equalsIgnoreCase("Open");
                                    ((SwitchButton) v).setChecked(value);
                                    v.setTag(value);
                                    mapCachedValue.put(key, value);
                                }
                            } catch (Exception ex) {
                                // A parse or cast failure rolls the control back the same way as a
                                // failed reply, then posts the generic failure toast.
                                ex.printStackTrace();
                                Log.e(TAG, "setStatus(" + rt + "): id = " + id + ", e = ", ex);

                                //解析失败，恢复控件原状态
                                if (v instanceof SwitchButton) {
                                    SwitchButton s = (SwitchButton) v;
                                    Object obj = v.getTag();
                                    if (obj == null) s.setChecked(false);
                                    else s.setChecked((boolean) obj);
                                } else if (v instanceof SeekBar) {
                                    SeekBar s = (SeekBar) v;
                                    int value = 0;
                                    if (mapCachedValue.containsKey(key)) {
                                        value = (int) mapCachedValue.get(key);
                                    }
                                    s.setProgress(value);
                                }

                                AbstractPage.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(AbstractPage.getActivity(), R.string.operate_failure);
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG,
                            "setStatus(" + rt + "): id = " + id + ", name = " + d.name + ", e = ",
                            ex);
                }
            }
        };
        t.start();
    }

    /**
     * Online status without a UserDevice: the status view is refreshed once, control views are not
     * touched and no poll is scheduled.
     */
    public static void getJDStatus(Device d, View v) {
        getJDStatus(null, d, v);
    }

    /**
     * Shared by getStatus and getJDStatus; it stays null until one of them is first called.
     */
    private static MyThreadPool myThreadPool = null;

    /**
     * Registers v under the device id, paints the cached online flag at once, then fetches the
     * current flag on the pool. v must be an ImageView whose tag is its status TextView. When ud
     * is given, the controls listed under ud.id in mapDeviceResource follow the flag, and with
     * polling on the call repeats itself.
     */
    public static void getJDStatus(UserDevice ud, final Device d, final View v) {
        if (d == null || v == null) return;

        // Only the latest view per device id is kept; reset clears these registrations.
        mapJDViewStatus.put(d.id, v);
        if (mapJDCachedValue.containsKey(d.id)) {
            boolean b = mapJDCachedValue.get(d.id);
            ImageView vStatusIcon = (ImageView) v;
            TextView tvStatusText = (TextView) v.getTag();
            if (b) {
                vStatusIcon.setImageResource(R.drawable.d_connected);
                tvStatusText.setText(R.string.device_online);
            } else {
                vStatusIcon.setImageResource(R.drawable.d_disconnect);
                tvStatusText.setText(R.string.device_offline);
            }

            // ud.id selects the control list; if no list was stored for it, updateOnlineStatus
            // receives null and only logs the failure.
            if (ud != null) {
                List<Map> mapResList = mapDeviceResource.get(ud.id);
                updateOnlineStatus(d, b, mapResList);
            }
        }

        if (myThreadPool == null)
            myThreadPool = new MyThreadPool(3, 5, 1, TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>());

        Runnable run = new Runnable() {
            public void run() {
                try {
                    // A null result leaves both the view and the cache unchanged, but control
                    // still reaches the rescheduling step below.
                    final JDDeviceInfo df = SmartHomeClient.getJDDeviceInfo(d.id);
                    Log.i(TAG, "getJDStatus(): id = " + d.id + ", name = " + d.name + ", di = " + df);
                    Logger.getInstance().i(TAG, "getJDStatus", "getJDStatus(): id = " + d.id + ", name = " + d.name + ", di = " + df);
                    if (df != null) {
                        AbstractPage.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Written on the UI thread, where the map is also read.
                                mapJDCachedValue.put(d.id, df.jdConnectStatus);
                                ImageView vStatusIcon = (ImageView) v;
                                TextView tvStatusText = (TextView) v.getTag();
                                if (df.jdConnectStatus) {
                                    vStatusIcon.setImageResource(R.drawable.d_connected);
                                    tvStatusText.setText(R.string.device_online);
                                } else {
                                    vStatusIcon.setImageResource(R.drawable.d_disconnect);
                                    tvStatusText.setText(R.string.device_offline);
                                }

                                if (ud != null) {
                                    List<Map> mapResList = mapDeviceResource.get(ud.id);
                                    updateOnlineStatus(d, df.jdConnectStatus, mapResList);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG,
                            "getJDStatus(): id = " + d.id + ", name = " + d.name + ", e = ", ex);
                    Logger.getInstance().e(TAG, "getJDStatus", "getJDStatus(): id = " + d.id + ", name = " + d.name + ", e = ", ex);
                }

                //每一定时间内更新在线状态
                if (isCache && ud != null) {
                    // This step runs whether the fetch succeeded, returned null or threw, so one
                    // failure does not stop polling. The message carries ud, d and v to
                    // handleMessage, which calls getJDStatus with them after TIME_GET_JD_ONLINE.
                    Message msg = new Message();
                    msg.what = HANDLE_GET_JD_ONLINE;
                    Map map = new HashMap();
                    map.put("ud", ud);
                    map.put("d", d);
                    map.put("v", v);
                    msg.obj = map;
                    handler.sendMessageDelayed(msg, TIME_GET_JD_ONLINE);
                }
            }
        };
        myThreadPool.execute(run);
    }

    /**
     * Enables the device's controls when online and disables them when offline. Each list entry is
     * a map holding a SwitchButton or SeekBar under that class name as key; other entries are
     * skipped. Going offline also unchecks switches, but coming back online does not re-check
     * them. A null list or a value of the wrong type is caught and logged.
     */
    public static void updateOnlineStatus(Device d, boolean b, List<Map> mapResList) {
        try {
            for (int j = 0; j < mapResList.size(); j++) {
                Map map = mapResList.get(j);
                if (map.containsKey("SwitchButton") == true) {
                    SwitchButton vSwitch = (SwitchButton) map.get("SwitchButton");
                    if (!b) vSwitch.setChecked(false); //离线，将开关关闭

                    vSwitch.setEnabled(b);
                } else if (map.containsKey("SeekBar") == true) {
                    SeekBar sb = (SeekBar) map.get("SeekBar");
                    sb.setEnabled(b);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "updateOnlineStatus(): e = ", ex);
        }
    }

    /**
     * The what-code of the online poll message; setCache(false) removes queued messages with this
     * code.
     */
    private static final int HANDLE_GET_JD_ONLINE = 90;
    /**
     * Poll delay in milliseconds: 10 * 1000 gives 10 s from the end of one online fetch to the
     * next getJDStatus call.
     */
    private static final int TIME_GET_JD_ONLINE = 10 * 1000;
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes DeviceUtil,
     * and handleMessage runs there; pool threads post to it with sendMessageDelayed.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == HANDLE_GET_JD_ONLINE) {
                    Log.i(TAG, "handleMessage(HANDLE_GET_JD_ONLINE): ");
                    Map map = (Map) msg.obj;
                    UserDevice ud = (UserDevice) map.get("ud");
                    Device d = (Device) map.get("d");
                    View v = (View) map.get("v");

                    // Re-entering getJDStatus repaints from the cache, fetches again and, if
                    // polling is still on, schedules the next message, which closes the polling
                    // loop.
                    getJDStatus(ud, d, v);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "handleMessage(): e = ", ex);
            }
        }
    };
}

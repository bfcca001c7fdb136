/*
 * Keeps the user's device list from the home gateway. A background loop fetches the list over HTTP
 * whenever updateList queues a request, stores the raw JSON text in settings under the key in
 * object, and tells the current DevicePage on the UI thread. getDeviceIndexs reads that text back,
 * parses it and builds an index of plain user devices, each with the linked user devices that
 * point at its first inner device. init must supply the Activity before anything is read or saved,
 * and getInstance only creates the object, so nothing is fetched until the thread is started.
 */
package com.torvivex.smarthomemobile.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.bean.AccessDevice;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceResource;
import com.selvemex.smarthome.bean.ErrorInfo;
import com.selvemex.smarthome.bean.UserDevice;
import com.selvemex.smarthome.bean.UserDeviceList;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClientBySocket;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.bean.DeviceIndexList;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.torvivex.smarthomemobile.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceCache extends Thread {
	private static final String TAG = DeviceCache.class.getSimpleName();
	/**
	 * Lazily created; uninit sets it back to null, so the next getInstance builds a new, unstarted
	 * thread.
	 */
	private static DeviceCache deviceCache = null;
	private Activity mActivity;
	/**
	 * Pending refresh requests guarded by this object's monitor. Only the size matters: run clears
	 * all entries at once, so several updateList calls made before the loop wakes lead to a single
	 * fetch.
	 */
	private List<String> lst = new ArrayList<String>();
	/**
	 * User devices by id from the last build; compareUserDevice treats it as the previous
	 * snapshot.
	 */
	private Map<String,UserDevice> mapUserDevice = new HashMap<String,UserDevice>();
	/**
	 * Keyed by the id of the first inner device of each linked user device (type true), holding
	 * every linked user device that shares that key.
	 */
	private Map<String,List<UserDevice>> mapLinkedDevice = new HashMap<String,List<UserDevice>>();
	/**
	 * One map per plain user device, with keys id, location, region and type, plus linked when
	 * linked user devices share its first inner device.
	 */
	private List<Map> deviceIndexs = new ArrayList<Map>();
	private boolean isRun = true;
	public static final String object = "devices";

	public static DeviceCache getInstance() {
		if(deviceCache == null) {
			deviceCache = new DeviceCache();
		}
		return deviceCache;
	}
	
	/**
	 * The Activity serves both settings storage and runOnUiThread; until it is set, readData
	 * returns null and saveData does nothing.
	 */
	public void init(Activity activity) {
		Log.i(TAG, "init(): ");
		this.mActivity = activity;
	}
	
	/**
	 * The flag is cleared before the wake-up, so a loop blocked in wait(0) returns and sees it,
	 * but it still finishes its current pass first.
	 */
	public void uninit() {
		Log.i(TAG, "uninit(): isRun = " + isRun);
		isRun = false;
		notifyProcess();
		deviceCache = null;
	}
	
	/**
	 * The argument is only logged; each call adds one entry and wakes the loop.
	 */
	public synchronized void updateList(String object) {
		Log.i(TAG, "uninit(): object = " + object);
		lst.add(object);
		notifyProcess();
	}
	
	/**
	 * For each device in lst1, finds the device with the same id in lst2 and reports a change if
	 * there is none, or if any compared string field or the resource count differs. The caller has
	 * already checked that both lists are the same size. Online state, type and serviceURL are not
	 * compared. A null field such as region, mac or resources, which are set only when present in
	 * the JSON, throws here.
	 */
	private boolean isChanged(List<Device> lst1,List<Device> lst2) {
		for(int i =0;i < lst1.size();i++) {
			Device d1 = lst1.get(i);
			Device d2 = null;
			for(int j = 0; j < lst2.size();j++) {
				if(lst2.get(j).id.equals(d1.id)) {
					d2 = lst2.get(j);
					break;
				}
			}
			if(d2 == null) {
				return true;
			}
			if(!d1.name.equals(d2.name)) {
				return true;
			}
			if(!d1.location.equals(d2.location)) {
				return true;
			}
			if(!d1.appId.equals(d2.appId)) {
				return true;
			}
			if(!d1.appVersion.equals(d2.appVersion)) {
				return true;
			}
			if(!d1.deviceType.equals(d2.deviceType)) {
				return true;
			}
			if(!d1.iconURL.equals(d2.iconURL)) {
				return true;
			}
			if(!d1.mac.equals(d2.mac)) {
				return true;
			}
			if(!d1.region.equals(d2.region)) {
				return true;
			}
			if(!d1.version.equals(d2.version)) {
				return true;
			}
			if(d1.resources.length != d2.resources.length) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks region, location, type and inner device count before the per-device check. Any
	 * exception, including one from a null field, makes the result false, so that pair counts as
	 * unchanged.
	 */
	private boolean isChanged(UserDevice ud1,UserDevice ud2) {
		try {
			if(!ud1.region.equals(ud2.region)) {
				return true;
			}
			if(!ud1.location.equals(ud2.location)) {
				return true;
			}
			if(ud1.type != ud2.type) {
				return true;
			}
			if(ud1.innerDevices.size() != ud2.innerDevices.size()) {
				return true;
			}
			return isChanged(ud1.innerDevices,ud2.innerDevices);
		} catch (Exception e) {
			Log.e(TAG, "isChanged(): e = " , e);
		}
		return false;
	}
	
	// Returns the ids of added or modified user devices, followed by the ids of removed ones
	public List<String> compareUserDevice(List<UserDevice> newUDList) {
		List<String> lst = new ArrayList<String>();
		try {
			// Starts with every known id; each id found in the new list is struck off, so the
			// leftovers are the removed ones.
			List<String> curIndexs = new ArrayList<String>();
			for(String key:mapUserDevice.keySet()) {
				curIndexs.add(key);
			}
			for(int i = 0;i< newUDList.size();i++) {
				UserDevice ud = newUDList.get(i);
					if(mapUserDevice.containsKey(ud.id)) {
						if(isChanged(mapUserDevice.get(ud.id),ud)) {
							// Updates the snapshot in place; removed ids are not dropped here,
							// because createDeviceIndex rebuilds the whole map afterwards.
							// Example: known {a,b,c} and new [a changed, d] give [a, d] followed
							// by [b, c].
							mapUserDevice.put(ud.id, ud);
							lst.add(ud.id);
						}
					}else {
						mapUserDevice.put(ud.id, ud);
						lst.add(ud.id);
					}
				curIndexs.remove(ud.id);
			}
			Log.i(TAG,"compareUserDevice(): add/modify = " + lst.size() + ", delete = " + curIndexs.size());
			if(curIndexs.size() > 0) {
				lst.addAll(curIndexs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "compareUserDevice(): e = ",e);
		}
		Log.i(TAG, "compareUserDevice(): changed = " + lst.size());
		return lst;
	}
	/**
	 * Works in two passes: the first groups linked user devices by the id of their first inner
	 * device; the second records every user device by id and builds an entry for each plain one.
	 * The second pass needs the first pass's groups to be complete. Example: plain P and linked L1
	 * and L2 all have X as their first inner device, so P's entry gets linked [L1, L2]. User
	 * devices with no inner devices stay out of the index but still go into mapUserDevice.
	 */
	private void createDeviceIndex(UserDeviceList lst) {
		// All three collections are cleared, so each build replaces the previous state entirely.
		deviceIndexs.clear();
		mapLinkedDevice.clear();
		mapUserDevice.clear();
		for(int i = 0;i < lst.lst.size();i++) {
			UserDevice ud = lst.lst.get(i);
			if(ud.innerDevices.size() == 0) {
				continue;
			}
			if(!ud.type) //普通设备
			{
				continue;
			}
			String keyId =  ud.innerDevices.get(0).id;//联动一个设备
			if(mapLinkedDevice.containsKey(keyId)) {
				mapLinkedDevice.get(keyId).add(ud);
			}else {
				List<UserDevice> ud_lst = new ArrayList<UserDevice>();
				ud_lst.add(ud);
				mapLinkedDevice.put(keyId, ud_lst);
			}
		}
		for(int i = 0;i < lst.lst.size();i++) {
			UserDevice ud = lst.lst.get(i);
			mapUserDevice.put(ud.id, ud);
			if(ud.innerDevices.size() == 0) {
				continue;
			}
			if(ud.type) //联动
			{
				continue;
			}
			Map map = new HashMap<String,Object>();
			map.put("id",ud.id);
			map.put("location",ud.location);
			map.put("region",ud.region);
			map.put("type",ud.type);
			String keyId =  ud.innerDevices.get(0).id;//联动一个设备
			if(mapLinkedDevice.containsKey(keyId)) {
				map.put("linked",mapLinkedDevice.get(keyId));
			}
			deviceIndexs.add(map);
		}
	}
	
	/**
	 * Returns null when nothing is stored yet or no Activity is set. The first build leaves
	 * changedList unset; later builds diff against the previous snapshot first. If the last build
	 * produced no plain entries, the next call is again handled as a first build.
	 */
	public DeviceIndexList getDeviceIndexs() {
		UserDeviceList lst = getUserDevices();
		if(lst == null) {
			return null;
		}
		DeviceIndexList deviceIndexList = new DeviceIndexList();
		deviceIndexList.code = lst.code;
		deviceIndexList.errorCode = lst.errorCode;
		deviceIndexList.message = lst.message;
		if(deviceIndexs.size() == 0) {
			if(lst.lst.size() > 0) {
				createDeviceIndex(lst);
			}
		}else {
			deviceIndexList.changedList = this.compareUserDevice(lst.lst);
			createDeviceIndex(lst);
		}
		// This is the internal list itself, which the next call clears and refills.
		deviceIndexList.deviceIndexList = deviceIndexs;
		return deviceIndexList;
	}
	
	public UserDevice getMapDevice(String id) {
		return mapUserDevice.get(id);
	}
	
	/**
	 * Parses the stored JSON array. Required keys are read with getString, getBoolean or
	 * getJSONArray, which throw when a key is missing; optional keys are guarded by has. Any
	 * exception sets code 1 with the JSON format error and keeps the user devices parsed so far.
	 */
	private UserDeviceList getUserDevices() {
		String resourcesKey = "resources";
		String accessDevicesKey = "accessDevices";
		String data = readData();
		if(TextUtils.isEmpty(data)) {
			return null;
		}
		UserDeviceList responseData = new UserDeviceList();
		try {
			responseData.code = 0;
			JSONArray array = new JSONArray(data);
			for(int i = 0;i < array.length();i++){
				JSONObject user = array.getJSONObject(i);
				UserDevice ud = new UserDevice();
				ud.id = user.getString("id");
				ud.location = user.getString("location");
				ud.region = user.getString("region");
				ud.type = user.getBoolean("type");
				JSONArray arrayInnerDevices = user.getJSONArray("innerDevices");
				for(int k = 0;k < arrayInnerDevices.length();k++) {
					JSONObject json = arrayInnerDevices.getJSONObject(k);
					Device d = new Device();
					d.id = json.getString("id");
					d.name = json.getString("name");
					d.location = json.getString("location");
					d.iconURL = json.getString("iconURL");
					d.online = json.getBoolean("online");
					d.version = json.getString("version");
					if(json.has("serviceURL")) {
						d.serviceURL = json.getString("serviceURL");
					}
					JSONArray types = json.getJSONArray("type");
					d.type = new String[types.length()];
					for(int j = 0;j < types.length();j++) {
						d.type[j] = types.getString(j);
					}
					d.deviceType = json.getString("deviceType");
					d.appId = json.getString("appId");
					d.appVersion = json.getString("appVersion");
					d.accessType = json.getString("accessType");
					if(json.has("region")) {
						d.region = json.getString("region");
					}
					if(json.has("sn")) {
						d.sn = json.getString("sn");
					}
					if(json.has("mac")) {
						d.mac = json.getString("mac");
					}
					if(json.has(accessDevicesKey)) {
						JSONArray accessDevices = json.getJSONArray(accessDevicesKey);
						// An empty or absent array leaves accessDevices unset rather than
						// zero-length; the same holds for resources.
						if(accessDevices.length() > 0) {
							d.accessDevices = new AccessDevice[accessDevices.length()];
							for(int j = 0;j < accessDevices.length();j++) {
								AccessDevice ad = new AccessDevice();
								ad.id = accessDevices.getJSONObject(j).getString("id");
								ad.name = accessDevices.getJSONObject(j).getString("name");
								d.accessDevices[j] = ad;
							}
						}
					}
					if(json.has("privateData")) {
						d.privateData = json.getString("privateData");
					}
					if(json.has(resourcesKey)) {
						JSONArray arrayR = json.getJSONArray(resourcesKey);
						if(arrayR.length() > 0) {
							d.resources = new DeviceResource[arrayR.length()];
							for(int ii = 0;ii < arrayR.length();ii++) {
								DeviceResource dr  = new DeviceResource();
								JSONObject resource = arrayR.getJSONObject(ii);
								JSONArray type = resource.getJSONArray("type");
								// Stores the JSON text of the array, e.g. a one-element array "a"
								// becomes ["a"] with its quotes.
								dr.type = type.toString();
								if(resource.has("href")) {
									dr.href = resource.getString("href");
								}
								dr.action = resource.getString("action");
								if(resource.has("tagFuncDesc")) {
									dr.tagFuncDesc = resource.getString("tagFuncDesc");
								}
								if(resource.has("ins")) {
									dr.ins = resource.getInt("ins");
								}
								d.resources[ii] = dr;
							}
						}
					}
					ud.innerDevices.add(d);
				}
				responseData.lst.add(ud);
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}
	
	/**
	 * Storing an empty string makes the next getDeviceIndexs return null; mapUserDevice and
	 * mapLinkedDevice are left as they are.
	 */
	public void clear() {
		deviceIndexs.clear();
		saveData("");
	}
	
	private String readData() {
		if(mActivity == null) {
			return null;
		}
		return SettingUtil.getString(mActivity, object);
	}
	
	private void saveData(String data) {
		if(mActivity == null) {
			return;
		}
		SettingUtil.putString(mActivity, object, data);
	}
	
	/**
	 * Synchronized because notifyAll requires holding this monitor.
	 */
	public synchronized void notifyProcess() {
		notifyAll();
													
	}
	
	/**
	 * wait(0) blocks until notified. Because run calls this while holding the monitor, the wait
	 * releases it so updateList can add requests. Interruption is swallowed.
	 */
	private synchronized void waitProcess(long time) {
		try {
			wait(time);
		}catch (Exception e) {
			
		}
	}
	
	public void run() {
		while(isRun) {
			try {
				synchronized (this) {
					// Waits only when nothing is queued, so requests that arrive during a fetch
					// cause another pass straight away.
					if(lst.size() == 0) {
						waitProcess(0);
					}
					Log.i(TAG, "run(): lst.size = " + lst.size());
					lst.clear();
				}
				// Without a host, the queued requests are still consumed and the loop goes back to
				// waiting.
				if(SDKConfig.host == null) {
					continue;
				}
				String url = String.format("http://%s:%d/home/devices/users?vpnaccount=%s&vpnpassword=%s",SDKConfig.host,SDKConfig.port,SDKConfig.vpnusername,SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				// Masks the password value in the logged URL.
				Log.i(TAG, "run(): url = " + String.valueOf(url).replaceAll("vpnpassword=[^&]*", "vpnpassword=***"));
				HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
				Log.i(TAG, "run(): httpResponseData = " + httpResponseData);
				// The body is stored unparsed; parsing happens later in getDeviceIndexs.
				if(httpResponseData.code == 0) {
					saveData(httpResponseData.message);
					// The selected button's tag is a Map whose "page" entry is the page on screen.
					// Other pages are not notified, but the data is already saved.
					Map map = (Map)MainActivity.getInstance().currentSelectedButton.getTag();
					final AbstractPage page = (AbstractPage)(map.get("page"));
					if(!(page instanceof DevicePage)) {
						continue;
					}
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							page.onReceive(0,"devices");
						}
					});
				}
			} catch (Exception e) {
				// Any failure is logged and the loop goes on to the next pass.
				Log.i(TAG, "run(): e = " , e);
			}
		}
		Log.i(TAG, "run(): exit thread");
	}
}

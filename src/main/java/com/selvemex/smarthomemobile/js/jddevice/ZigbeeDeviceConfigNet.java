/*
 * Drives the adding of Zigbee sub-devices to a gateway through the smart-cloud SDK and reports
 * each step to the JS layer as numbered config events. GatewayStartScan first fetches the
 * sub-device types the gateway supports and picks the entry that matches the requested sub-product
 * UUID. It then loads the gateway's device info, fills the shared mGatewayDevice and starts a
 * scan. The scan callback gives each newly seen device to addSubDevice, and the bind callback
 * reports how each bind ends. The instance fields hold one scan session at a time, and that
 * session is reset at the start of each scan.
 */
package com.selvemex.smarthomemobile.js.jddevice;

import android.app.Activity;
import android.text.TextUtils;

import com.selvemex.smarthomemobile.js.JDJS;
import com.selvemex.smarthomemobile.util.MyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManager;
import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.gateway.GatewayBindCallback;
import com.jd.smartcloudmobilesdk.gateway.GatewayBindError;
import com.jd.smartcloudmobilesdk.gateway.GatewayDevice;
import com.jd.smartcloudmobilesdk.gateway.GatewayManager;
import com.jd.smartcloudmobilesdk.gateway.GatewayScanCallback;
import com.jd.smartcloudmobilesdk.gateway.GatewayScanDevice;
import com.jd.smartcloudmobilesdk.gateway.GatewaySubDevice;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZigbeeDeviceConfigNet {
    private static final String TAG = "JDJS";
    /**
     * getInstance creates this shared instance on first use; the constructor is also public, so
     * callers may create separate instances as well.
     */
    private static ZigbeeDeviceConfigNet instance = null;
    private GatewayManager mGatewayManager;
	private GatewayDevice mGatewayDevice;
	private GatewaySubDevice mGatewaySubDevice;
	/**
	 * Holds the devices already seen in the current scan. It is cleared by GatewayStartScan, used
	 * to skip repeated reports, and checked at the final timer tick to decide whether to report a
	 * timeout.
	 */
	private List<GatewayScanDevice> mConfigList = new ArrayList<GatewayScanDevice>();
	private GatewayBindCallback mGatewayBindCallback;
	private GatewayScanCallback mGatewayScanCallback;

	public static ZigbeeDeviceConfigNet getInstance() {
        if (instance == null) {
            instance = new ZigbeeDeviceConfigNet();
        }
        return instance;
    }
    public ZigbeeDeviceConfigNet(){
    	MyLog.i(TAG, "ZigbeeDeviceConfigNet init");
    	mGatewayManager = new GatewayManager();
    	mGatewayDevice = new GatewayDevice();
    	mGatewaySubDevice = new GatewaySubDevice();
    	// One bind callback serves every addSubDevice call. Its outcomes map to event states: 1
    	// for success (bindStatus 1 with feed id, MAC and UUID), 2 for a bind error, and 3 for a
    	// failed request.
    	mGatewayBindCallback = new GatewayBindCallback() {
			
			@Override
			public void onSuccess(GatewayScanDevice device) {
				MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice onSuccess");
				MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice onSuccess mac="+device.getMac());
				MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice onSuccess feedid="+device.getFeedid());
				onScanEvent(1, 1, device.getFeedid(), device.getMac(),device.getProductuuid());
			}
			
			@Override
			public void onError(GatewayScanDevice device, GatewayBindError error) {
				// A null error is only logged and sends no event, so the JS side hears nothing
				// about that device.
				if(error == null){
					MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice bindError=null");
					return;
				}else{
					// Error code 1005 changes only what gets logged; both branches fall through to
					// state 2.
					if("1005".equals(error.getError_code())){
						MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice bindError=1005");
						MyLog.i(TAG, "ZigbeeDeviceConfigNet getError_info ="+error.getError_info());
					}else{
						MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice getError_code="+error.getError_code());
						MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice getError_info="+error.getError_info());
					}
				
				}	
				onScanEvent(2, 0, "", "","");
			}
			
			@Override
			public void onFailure(String response) {		
				MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfigaddSubDevice response="+response);
				onScanEvent(3, 0, "", "","");
			}
		};
		mGatewayScanCallback = new GatewayScanCallback() {

			@Override
			public void onTimerTick(long millisInFuture, long millisUntilFinished) {
				MyLog.i(TAG, "ZigbeeDeviceConfigNet startScan onTimerTick millisInFuture = " + millisInFuture
						       + "millisUntilFinished="+millisUntilFinished);
				
				// A timeout event (state 4) is sent only at the final tick and only when no device
				// was collected during the scan; if devices were found, the final tick sends
				// nothing.
				if(millisUntilFinished==0){
					MyLog.i(TAG, "ZigbeeDeviceConfigNet startScan  onTimerTick 开始使用");
					if(mConfigList.isEmpty()){
						MyLog.i(TAG, "ZigbeeDeviceConfigNet startScan onTimerTick 超时 ");
						onScanEvent(4, 0, "", "","");
					}
				}
			}

			@Override
			public void onScanResult(List<GatewayScanDevice> deviceList) {
        		MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfig startScan  onScanResult");	
	       		MyLog.i(TAG, "onScanResult(): deviceList = " + deviceList);
				// An empty or null result batch also sends state 4, so state 4 can be reported
				// while the scan timer is still running.
				if (deviceList == null || deviceList.isEmpty()) {
					MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfig startScan  没有发现");	
					onScanEvent(4, 0, "", "","");
				}else{	
					MyLog.i(TAG, "onScanResult(): deviceList.size() = " + deviceList.size());
					for (GatewayScanDevice device : deviceList) {
						// contains uses GatewayScanDevice's equals, and this check is what keeps a
						// device from being bound twice when it appears in later batches.
						if(mConfigList != null && !mConfigList.contains(device)) {
							mConfigList.add(device);// 总配置列表
							MyLog.i(TAG, "ZigbeeDeviceConfigNet onScanResult onSuccess mac="+device.getMac());
							MyLog.i(TAG, "ZigbeeDeviceConfigNet onScanResult onSuccess feedid="+device.getFeedid());
							// State 9 announces a newly found device; its bind result arrives
							// later through mGatewayBindCallback.
							onScanEvent(9, 0, "", device.getMac(),device.getProductuuid());
							mGatewayManager.addSubDevice(mGatewayDevice, device,
									mGatewayBindCallback);
							MyLog.i(TAG, "ZigbeeDeviceConfigNet PhysicalConfig startScan  add device");	
						}
					}
				}
			}
		};
    }
    /**
	 * 根据子设备的product uuid获取产品详情
	 * ProductUUID为子设备的UUID（在设备添加流程中需要此信息）
	 */
    private GatewaySubDevice getGatewaySubDevice(List<GatewaySubDevice> subdeviceList,
			 String product_uuid) {
    	// Searches the list in order and returns the first entry whose product_uuid equals the
    	// argument. It returns null when the list is null or nothing matches.
    	if(subdeviceList != null) {
	    	for (int i = 0; i <subdeviceList.size(); i++) {
		        if(subdeviceList.get(i).product_uuid.equals(product_uuid) ) {
		            MyLog.i(TAG, String.format("getGatewaySubDevice(product_uuid = %s): " +
		                    "found SubDevice, product_id = %s, product_name = %s, sub_add_type = %d",
		                    product_uuid, subdeviceList.get(i).product_id, 
		                    subdeviceList.get(i).product_name, subdeviceList.get(i).sub_add_type));
		            return subdeviceList.get(i);
		        }
	        }
    	}
        return null;
    }
    
	/**
	 * Starts an asynchronous chain: getSubDevices, then match the sub-product, then getDeviceInfo,
	 * then fill mGatewayDevice, then startScan. Any failure before the scan is reported as state
	 * 8. The return value only says whether the chain was started.
	 */
	public int GatewayStartScan(final Activity activity, final String product_uuid, final String feed_id,
			final String subproduct_uuid) {
		MyLog.i(TAG, "GatewayStartScan(): mGatewayDevice = " + mGatewayDevice
				+ ", mConfigList.size() = " + mConfigList.size());
		// Clearing first means devices from an earlier scan neither get skipped as repeats nor
		// hide a timeout in this scan.
		mConfigList.clear();
		if (mGatewayDevice != null) {
			//1、获取所有支持的子设备
			GatewayManager.getSubDevices(feed_id, new ResponseCallback() {
					@Override
					public void onSuccess(String response) {
						MyLog.i(TAG, "getSubDevices onSuccess response = " + response);
						if(CommonUtil.isSuccess(response)) {
							try {
								JSONObject data = new JSONObject(response);
								JSONObject result = data.optJSONObject("result");
								// optString returns an empty string when the key is missing, which
								// leads to state 8 just like an empty value.
								String sub_device_types = result.optString("sub_device_types");
								if(TextUtils.isEmpty(sub_device_types)){
									onScanEvent(8, 0, "", "","");
									return;
								}
								Gson gson = new Gson();
								// The anonymous TypeToken subclass keeps the generic element type,
								// so Gson builds GatewaySubDevice objects rather than generic
								// maps.
								Type type = new TypeToken<List<GatewaySubDevice>>() {}.getType();
								List<GatewaySubDevice> gatewaySubDeviceList = gson.fromJson(sub_device_types, type);
								for (int i=0; i<gatewaySubDeviceList.size(); i++) {
									MyLog.i(TAG, String.format("SubDevice(%d): product_id = %s, " +
												"product_name = %s, product_uuid = %s, sub_add_type = %d, protocol = %d", i,
												gatewaySubDeviceList.get(i).product_id,
												gatewaySubDeviceList.get(i).product_name,
												gatewaySubDeviceList.get(i).product_uuid,
												gatewaySubDeviceList.get(i).sub_add_type,
												gatewaySubDeviceList.get(i).protocol));
								}
								// When no type matches subproduct_uuid, state 8 is sent with a
								// message in the productuuid slot, such as "<uuid> isn't
								// supported".
								final GatewaySubDevice gatewaySubDevice = getGatewaySubDevice(
										gatewaySubDeviceList, subproduct_uuid);
								if (gatewaySubDevice != null) {
									DeviceControlManager deviceControlManager = new DeviceControlManager(
											activity, AppManager.getInstance().getUserName());
									deviceControlManager.getDeviceInfo(feed_id, false,
											new DeviceControlManager.OnDeviceDataLoadListener() {
										@Override
										public void onFailure(String errorMsg) {
											onScanEvent(8, 0, "", "","");
										}
					
										@Override
										public void onDetailLoad(Result result) {
											// A null result sends no event at all, and the scan is
											// never started.
											if (result != null) {
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): result="+ result.toString());
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): getDevice_id="+ result.getDevice().getDevice_id());
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): getFeed_id="+ result.getDevice().getFeed_id());
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): getDevice_name="+ result.getDevice().getDevice_name());
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): getProduct_uuid="+ result.getProduct().getProduct_uuid());
												MyLog.i(TAG,"getDeviceInfo.onDetailLoad(): getMain_sub_type="+ result.getDevice().getMain_sub_type());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet : GatewayStartScan start ");
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan gatewayProduct_uuid="+ product_uuid);
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan gatewayFeed_id="+ feed_id);
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan sub_product_uuid="+ subproduct_uuid);
												// These fields must be set before startScan, because
												// the scan and every later addSubDevice call receive
												// this same mGatewayDevice object.
												mGatewayDevice.setProduct_uuid(product_uuid);
												mGatewayDevice.setFeed_id(feed_id);
												mGatewayDevice.setDevice_id(result.getDevice().device_id);
												mGatewayDevice.setDevice_name(result.getDevice().device_name);

												MyLog.i(TAG, "GatewayStartScan(): gatewaySubDevice = " + gatewaySubDevice);
												if (gatewaySubDevice != null) {
													mGatewayDevice.setSubDevice(gatewaySubDevice);
												} else {
													mGatewaySubDevice.setSub_add_type(3); 
													mGatewaySubDevice.setProduct_uuid(subproduct_uuid);
													mGatewayDevice.setSubDevice(mGatewaySubDevice);
												}
												MyLog.i(TAG, "ZigbeeDeviceConfigNet : GatewayStartScan ");
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan feed_id="+ mGatewayDevice.getFeed_id());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan Device_id="+ mGatewayDevice.getDevice_id());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan Device_name="+ mGatewayDevice.getDevice_name());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan Product_uuid="+ mGatewayDevice.getProduct_uuid());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan sub_add_type="+ mGatewayDevice.getSubDevice().getSub_add_type());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan img_url="+ mGatewayDevice.getSubDevice().getImg_url());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan product_id="+ mGatewayDevice.getSubDevice().getProduct_id());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan sub_product_uuid="+ mGatewayDevice.getSubDevice().getProduct_uuid());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan product_name="+ mGatewayDevice.getSubDevice().getProduct_name());
												MyLog.i(TAG, "ZigbeeDeviceConfigNet GatewayStartScan protocol="+ mGatewayDevice.getSubDevice().getProtocol());
												// Results come back through mGatewayScanCallback,
												// which feeds mConfigList and starts the binds.
												mGatewayManager.startScan(mGatewayDevice, mGatewayScanCallback);
											}		
										}
										@Override
										public void onStart() {
										}	
										@Override
										public void onFinish() {
										}
									});
								}else{
									onScanEvent(8, 0, "", "",subproduct_uuid +" isn't supported");
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								onScanEvent(8, 0, "", "","");
							}
						}else{
							onScanEvent(8, 0, "", "","");
						}
					}

            		@Override
					public void onFailure(String response) {
						MyLog.i(TAG, "getSubDevices onFailure response = " + response);
						onScanEvent(8, 0, "", "","");
					}
					
				});
			// Returns as soon as the request is sent; the outcome arrives later through
			// onScanEvent.
			return  1;
		}
		return  0;
	}
	
	/**
	 * Static pass-through to JDJS.onConfigEvent. States sent by this class are 1, 2 and 3 for bind
	 * results, 4 when no device is found, 8 for setup failures and 9 for a found device;
	 * bindStatus is 1 only on bind success.
	 */
	public static  void onScanEvent(int states,int bindStatus, String feedId, String deviceMac, String productuuid){
		MyLog.i(TAG, "onScanEvent(): states = " + states
		    + ", bindStatus = " + bindStatus
		    + ", feedId = " + feedId
		    + ", deviceMac = " + deviceMac
		    + ", productuuid = " + productuuid);
		JDJS.onConfigEvent(states,bindStatus,feedId,deviceMac,productuuid);
	}

	/**
	 * Only stops the manager's scan. It leaves mConfigList untouched, and any bind already in
	 * progress can still report.
	 */
	public void GatewayStopScan() {
		MyLog.i(TAG, "GatewayStopScan(): mGatewayDevice = " + mGatewayDevice);
		if (mGatewayDevice != null) {
			mGatewayManager.stopScan();
		}
	}
}

/*
 * Keeps a stored copy of the scene list up to date. A background thread sleeps until updateList
 * signals a change, fetches the scene JSON from the configured gateway, saves it through
 * SettingUtil under the "scenes" key, and then notifies the home page on the UI thread. getScenes
 * parses that stored JSON back into a SceneList without any network call. init supplies the
 * Activity that reads, writes and the UI callback all depend on. uninit ends the loop and drops
 * the singleton, so the next getInstance builds a new instance.
 */
package com.torvivex.smarthomemobile.cache;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.bean.ErrorInfo;
import com.selvemex.smarthome.bean.Scene;
import com.selvemex.smarthome.bean.SceneList;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClientBySocket;
import com.selvemex.smarthome.page.HomePage;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.torvivex.smarthomemobile.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneCache extends Thread {
	private static final String TAG = SceneCache.class.getSimpleName(); 
	/**
	 * Pending change notices; only whether any exist matters, since run clears them all in one
	 * pass, so several updateList calls before a fetch collapse into one request.
	 */
	private List<String> lst = new ArrayList<String>();
	/**
	 * Cleared by uninit and checked by run at the top of each loop pass.
	 */
	private boolean isRun = true;
	private static SceneCache sceneCache = null;
	public static  final String object = "scenes";
	private Activity mActivity;
	
	public static SceneCache getInstance(){
		if (sceneCache == null){
			sceneCache = new SceneCache();
		} 
		return sceneCache;
	}
	
	public void init(Activity activity){
		Log.i(TAG, "init(): ");
		mActivity = activity;
	}
	
	/**
	 * Wakes a thread blocked in wait so it can see isRun is false and leave the loop after its
	 * current pass.
	 */
	public void uninit(){
		Log.i(TAG, "uninit(): isRun = " + isRun);
		isRun = false;
		notifyProcess();
		sceneCache = null;
	}
	
	/**
	 * Queues a notice and wakes the thread; the string itself is only logged, never used for the
	 * fetch.
	 */
	public synchronized void updateList(String object){		
		Log.i(TAG, "uninit(): object = " + object);
		lst.add(object);
		notifyProcess();
	}
	
	/**
	 * Returns null when nothing is stored or no Activity is set. Otherwise it returns code 0 with
	 * one Scene per array element, or code 1 with the JSON format error if the text is not an
	 * array or an element lacks any of the seven string fields; scenes parsed before the failure
	 * stay in lst.
	 */
	public SceneList getScenes(){
		String data = readData();
		if (TextUtils.isEmpty(data)){
			return null;
		}
		SceneList responseData = new SceneList();
		try {
			responseData.code = 0;
			JSONArray jsonArray = new JSONArray(data);								
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				Scene d = new Scene();
				d.id = jo.getString("id");
				d.name = jo.getString("name");				
				d.shortDescription = jo.getString("shortDescription");
				d.longDescription = jo.getString("longDescription");
				d.iconURL = jo.getString("iconURL");
				d.serviceURL = jo.getString("serviceURL");
				d.version = jo.getString("version");
				responseData.lst.add(d);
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
	 * An empty string is what getScenes treats as no data, so after this it returns null.
	 */
	public void clear(){
		saveData("");
	}
	
	private String readData(){
		if (mActivity==null){
			return null;
		}
		return SettingUtil.getString(mActivity, object);
    }
	
	private void saveData(String value){
		if (mActivity==null){
			return;
		}
		SettingUtil.putString(mActivity, object, value);
	}
	
	public synchronized void notifyProcess(){
		notifyAll();
    }
	
    private synchronized void waitProcess(long time) {
        try {
            wait(time);
        } catch (Exception exception) {
        }
    }
    @Override
	public void run() {
		while (isRun){
			try {
				synchronized (this) {
					// Blocks with no timeout only when nothing is queued, so a notice that arrived
					// during the previous fetch is handled at once.
					if (lst.size()==0){
						waitProcess(0);
					}
					Log.i(TAG, "run(): lst.size = " + lst.size());
					lst.clear();
				}
				// With no host the pass is skipped and the loop returns to waiting.
				if (SDKConfig.host==null){
					continue;
				}
				String url = String.format("http://%s:%d/home/scenes?vpnaccount=%s&vpnpassword=%s", SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(TAG, "run(): host = " + SDKConfig.host);
				HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
				Log.i(TAG, "run(): httpResponseData = " + httpResponseData);
				// Only code 0 overwrites the cache; any other response keeps the previously stored
				// scenes.
				if (httpResponseData.code==0){
					saveData(httpResponseData.message);
					MainActivity mainActivity = MainActivity.getInstance();
					// The selected tab button's tag is a map whose "page" entry is its page; only
					// a HomePage gets the "scenes" notice, posted to the UI thread.
					AbstractPage page = (AbstractPage)((Map<String, Object>)(mainActivity.currentSelectedButton.getTag())).get("page");
					if (page instanceof HomePage){
						mActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								page.onReceive(0, object);
							}
						});
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "run(): e = ", e);
			}
		}
		Log.i(TAG, "run(): exit thread");
	}
}

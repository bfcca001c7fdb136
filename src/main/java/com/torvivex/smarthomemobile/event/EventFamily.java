/*
 * Handles a family-change notification: parses the JSON detail, passes the action to the family
 * page if it is showing, and builds an inbox message saying who added or removed whom. When
 * another user added or removed this phone's own account, it also ends the current pairing: it
 * deletes the pair, stops the VPN and clears the scene and device caches. For "add" it then
 * switches SDKConfig.sn to the new family, retries a cloud sync on a background thread, and
 * restarts the MQ connection on the UI thread. Any message built is saved through receiveNewMsg.
 */
package com.torvivex.smarthomemobile.event;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.PubUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.FamilyPage;
import com.selvemex.smarthome.page.HomePage;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

import java.util.Map;

import org.json.JSONObject;

/** 家庭变更 */
public class EventFamily extends UIEvent {
	
	/**
	 * ctx must be the MainActivity, because its fields and runOnUiThread are used below; the cast
	 * sits outside the try block, so any other Context throws to the caller.
	 */
	public static void handleEvent(final Context ctx, String detail) {
		final MainActivity activity = (MainActivity) ctx;
		
		try {
			// Each getString throws JSONException when its key is absent, which skips all handling
			// and is logged at the end, so all eight keys must be present for any part of the
			// event to take effect.
			JSONObject json = new JSONObject(detail);
			
			String time = json.getString("time");
			String descption = json.getString("descption");
			final String sn = json.getString("sn");
			final String action = json.getString("action");
			String user = json.getString("user");
			String userNick = json.getString("userNick");
			final String other = json.getString("other");
			String otherNick = json.getString("otherNick");
			
			// 这里实现当“我”创建家庭时没有用户昵称，App获取到的是一串数字（即user）
            String msg = "";

            Log.i(TAG, "onReceive(EVENT_FAMILY): userNick = " + userNick + ", otherNick = " + otherNick);
            // The nicknames are logged before and after PubUtil.toUtf8 so both forms appear in the
            // log.
            userNick = PubUtil.toUtf8(userNick);
            otherNick = PubUtil.toUtf8(otherNick);
            Log.i(TAG, "onReceive(EVENT_FAMILY): userNick = " + userNick + ", otherNick = " + otherNick);

            // The family page, if it is showing, gets the raw action before any local state
            // changes below.
            if (AbstractPage.getCurrentPage() instanceof FamilyPage) {
                AbstractPage.getCurrentPage().onReceive(0, action);
            }

            // Only "add" and "delete" build a message; any other action leaves msg empty, so
            // nothing reaches the inbox.
            if (action.equals("add")) {
				// 设备主人将用户加入家庭
				msg = String.format(activity.getString(R.string.fmt_user_add_other), (TextUtils.isEmpty(userNick)?user:userNick), (TextUtils.isEmpty(otherNick)?other:otherNick));

				// True only when someone else added this phone's account: other equals the local
				// phone number and user does not. Adding yourself or adding a third party changes
				// no local state.
				if (other.equals(SDKConfig.phoneNumber) && !user.equals(SDKConfig.phoneNumber)) {
					
					TextUtils.isEmpty(SDKConfig.sn);

					// 停止MQ连接
					SmartHomeClient.deletePairByOther();
					
                    try {
                        // A failure to stop the VPN is printed and ignored, so the cache clearing
                        // and the SN switch still run.
                        SmartHomeClient.stopVPN();
                    } catch (Exception ce) {
                        ce.printStackTrace();
                    }
					
					// 清理缓存
					SceneCache.getInstance().clear();
					DeviceCache.getInstance().clear();

                    // 设置新的SN
                    SDKConfig.sn = sn;
                    Log.i(TAG, "onReceive(EVENT_FAMILY): SDKConfig.sn = " + SDKConfig.sn);

					// 如果在「首页」或「设备」页面，则刷新页面
					@SuppressWarnings("unchecked")
					Map<String, Object> tagMap = (Map<String, Object>) activity.currentSelectedButton.getTag();
					AbstractPage page = (AbstractPage) tagMap.get("page");
					if (page instanceof HomePage || page instanceof DevicePage) {
						page.onReceive(0, "addFamily");
					}
					
					// 提示已加入家庭
					final String prompt = String.format(activity.getString(R.string.fmt_make_pair_by_other), (TextUtils.isEmpty(userNick)?user:userNick));
					
					// “同步云端”需要在子线程中执行
					new Thread() {
						public void run() {
							boolean isSyncSuc = false;
							
							while (!isSyncSuc) {
								try {
									BindInfo bindInfo = SmartHomeHelper.syncCloud();
									if (bindInfo != null && bindInfo.syncCloudFlag) {
                                        Log.i(TAG, "onReceive(EVENT_FAMILY): after SmartHomeHelper.syncCloud(), SDKConfig.sn = " + SDKConfig.sn);
										isSyncSuc = true;
									}

									if (!isSyncSuc) {
                                        Log.i(TAG, "onReceive(EVENT_FAMILY): syncCloud failed, 2s after retry");

										sleep(2000);
									}
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
							}

                            // Copied into a final local so the anonymous Runnable can read it.
                            final boolean isSuc = isSyncSuc;
                            
                            // 更新UI需要在UI线程中进行
                            activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success networkEventDetail is cleared and MQ restarts for
									// the new SN; on failure a dialog asks for a restart and its
									// button relaunches MainActivity.
									if (isSuc) {
                                        activity.networkEventDetail = "";

                                        // 重启MQ连接
										activity.cmdSmartHomeService("restart_mq");
									} else {
										final String strMsg = prompt + "\n\n" + activity.getString(R.string.need_restart_app);
										DialogUtil.showPromptDialog(activity, strMsg, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// 关闭提示对话框
												Dialog dialog = (Dialog) v.getTag();
												dialog.cancel();
												
												// 重启App
												activity.finish();
										        activity.startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
											}
										});
									}
								}
							});
						}
					}.start();
				}
			} else if (action.equals("delete")) {
				// user equal to other means the user left on their own; otherwise the owner
				// removed other.
				if (user.equals(other)) {
					// 用户主动退出家庭
					msg = String.format(activity.getString(R.string.fmt_user_exit_family), (TextUtils.isEmpty(userNick)?user:userNick));
				} else {
					// 用户被设备主人移除出家庭
					msg = String.format(activity.getString(R.string.fmt_user_delete_other), (TextUtils.isEmpty(userNick)?user:userNick), (TextUtils.isEmpty(otherNick)?other:otherNick));
				}
				
				// Same test as for add: someone else removed this phone's account. Here
				// SDKConfig.sn is left unchanged, and MQ restarts at once without a cloud sync.
				if (other.equals(SDKConfig.phoneNumber) && !user.equals(SDKConfig.phoneNumber)) {
					
					TextUtils.isEmpty(SDKConfig.sn);

					// 停止MQ连接
					SmartHomeClient.deletePairByOther();
					
                    try {
                        SmartHomeClient.stopVPN();
                    } catch (Exception ce) {
                        ce.printStackTrace();
                    }
					
					// 清理缓存
					SceneCache.getInstance().clear();
					DeviceCache.getInstance().clear();
					
					// 重启MQ连接
					activity.cmdSmartHomeService("restart_mq");

					// 如果在「首页」或「设备」页面，则刷新页面
					@SuppressWarnings("unchecked")
					Map<String, Object> tagMap = (Map<String, Object>) activity.currentSelectedButton.getTag();
					AbstractPage page = (AbstractPage) tagMap.get("page");
					if (page instanceof HomePage || page instanceof DevicePage) {
						page.onReceive(0, "deleteFamily");
					}
				}
			}
			
			// The message is saved even when the local-account branch did not run, so every add or
			// delete appears in the inbox.
			if (!TextUtils.isEmpty(msg)) {
				receiveNewMsg(ctx, msg, time, "", "", BroadcastEvent.EVENT_LEVEL_NORMAL);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_FAMILY): ", "detail = " + detail, e);
		}
	}

}

/*
 * Handles callbacks from the push SDK's MessageReceiver. A notification goes to MainActivity as a
 * serious-level alert when an instance is available. Otherwise it is saved as a message, and a
 * persisted unread count under "new_msg" is raised, capped at 200. Payload messages are passed to
 * AliyunUtil's handleDelivery, and the remaining callbacks only log.
 */
package com.torvivex.smarthomemobile.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.selvemex.android.util.MsgUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthomemobile.util.AliyunUtil;
import com.torvivex.smarthomemobile.MainActivity;

import java.util.Map;

public class MyMessageReceiver extends MessageReceiver {
	
	public static final String TAG = MyMessageReceiver.class.getSimpleName(); 

	@Override
	public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
		if (extraMap!=null){
			for (Map.Entry<String, String> entry : extraMap.entrySet()) {
				Log.i(TAG, "onNotification(): Key = " + entry.getKey() + ", Value = " + entry.getValue());
			}
		} else {
			Log.i(TAG, "onNotification(): extraMap = null");
		}		
		try {
			Log.i(TAG, "onNotification(): title = " + title + ", summary = " + summary);
			MainActivity mainActivity = MainActivity.getInstance();
			Log.i(TAG, "onNotification(): mainActivity = " + mainActivity + ", context = " + context + ", getApplicationContext() = " + context.getApplicationContext());
			// Takes the "time" extra when it is present and non-empty, and falls back to
			// TimeUtil's current date.
			String time = null;
			if ((extraMap != null) && extraMap.containsKey("time")) {
				time = extraMap.get("time");
			}
			if (TextUtils.isEmpty(time)) {
				time = TimeUtil.currentdate();
			}
			// A non-null MainActivity takes the alert directly; without one, the message is stored
			// with an empty fourth field for later display.
			if (mainActivity!=null){
				mainActivity.receiveAliyunNotify(summary, time, title, BroadcastEvent.EVENT_LEVEL_SERIOUS);
			} else {
				boolean isSave = MsgUtil.saveMsg(context.getApplicationContext(), time, summary, title, "", BroadcastEvent.EVENT_LEVEL_SERIOUS);
				int count = SettingUtil.getInt(context.getApplicationContext(), "new_msg");
				Log.i(TAG, "onNotification(): isSave = " + isSave + ", new_msg count = " + count);
				// The count rises only when saveMsg reports a save and never exceeds 200: 57
				// becomes 58, and a stored 200 stays 200.
				if (isSave){
					count++;
					if (count > 200){
						count = 200;
					}
					SettingUtil.putInt(context.getApplicationContext(), "new_msg", count);
				}							
			}
		} catch (Exception e) {
			// Any exception is logged through Logger and the notification is dropped.
			Logger.getInstance().e(TAG, "onNotification(): e = ", e.getMessage());
		}
	}

	@Override
	protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
		Log.i(TAG, "onNotificationReceivedInApp(): title = " + title + ", summary = " + summary + ", extraMap = " + extraMap + ", openType = " + openType + ", openActivity = " + openActivity + ", openUrl " + openUrl);
	}

	@Override
	public void onMessage(Context context, CPushMessage cPushMessage) {
		Log.i(TAG, "onMessage(): 收到一条推送消息, title = " + cPushMessage.getTitle() + ", content = " + cPushMessage.getContent());
		AliyunUtil.getInstance().handleDelivery(cPushMessage.getContent());
	}

	@Override
	public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
		Log.i(TAG, "onNotificationOpened(): title = " + title + ", summary = " + summary + ", extraMap = " + extraMap);
	}

	@Override
	public void onNotificationRemoved(Context context, String messageId) {
		Log.i(TAG, "onNotificationRemoved(): messageId = " + messageId);
	}

	@Override
	protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
		Log.i(TAG, "onNotificationClickedWithNoAction(): title = " + title + ", summary = " + summary + ", extraMap = " + extraMap);
	}	
}

/*
 * Stand-in for com.alibaba.sdk.android.push.AndroidPopupActivity (Aliyun push SDK): the Activity
 * that a tapped system-channel push notification opens, handing its title, summary and extra map
 * to onSysNoticeOpened. There is no push channel on this device, so no notification ever opens it
 * and it behaves as a plain Activity.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}

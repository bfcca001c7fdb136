/*
 * Stand-in for com.alibaba.sdk.android.push.CloudPushService (Aliyun push SDK): the push client's
 * calls that the app makes. Every call answers through its CommonCallback. The implementation
 * here is noonesdk.PushServiceFactory's, for a device with no push channel.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

    int DEVICE_TARGET = 1;
    int ACCOUNT_TARGET = 2;

    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void turnOnPushChannel(CommonCallback callback);

    void turnOffPushChannel(CommonCallback callback);

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    void bindPhoneNumber(String phoneNumber, CommonCallback callback);

    void unbindPhoneNumber(CommonCallback callback);

    void bindTag(int target, String[] tags, String alias, CommonCallback callback);

    void unbindTag(int target, String[] tags, String alias, CommonCallback callback);

    void listTags(int target, CommonCallback callback);

    void addAlias(String alias, CommonCallback callback);

    void removeAlias(String alias, CommonCallback callback);

    void listAliases(CommonCallback callback);
}

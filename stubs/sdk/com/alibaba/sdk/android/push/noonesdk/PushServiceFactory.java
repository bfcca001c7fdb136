/*
 * Stand-in for com.alibaba.sdk.android.push.noonesdk.PushServiceFactory (Aliyun push SDK): hands
 * out the one CloudPushService. This device has no push channel and the service talks to no
 * network: register and turnOnPushChannel answer onFailed, so no device id is ever issued
 * (getDeviceId returns null); the account, phone number, tags and aliases are kept here in memory,
 * so binding, unbinding and listing them succeed. Listings answer a comma-separated text.
 * Callbacks are answered before the call returns.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class PushServiceFactory {

    private static CloudPushService sService;

    public static synchronized void init(Context context) {
        if (sService == null) {
            sService = new LocalPushService();
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (sService == null) {
            sService = new LocalPushService();
        }
        return sService;
    }

    private static class LocalPushService implements CloudPushService {

        private static final String NO_CHANNEL_CODE = "NO_PUSH_CHANNEL";
        private static final String NO_CHANNEL_MSG = "no push channel on this device";

        private String account;
        private String phoneNumber;
        private final Set<String> accountTags = new LinkedHashSet<>();
        private final Set<String> deviceTags = new LinkedHashSet<>();
        private final Set<String> aliases = new LinkedHashSet<>();

        @Override
        public void register(Context context, CommonCallback callback) {
            callback.onFailed(NO_CHANNEL_CODE, NO_CHANNEL_MSG);
        }

        @Override
        public String getDeviceId() {
            return null;
        }

        @Override
        public void turnOnPushChannel(CommonCallback callback) {
            callback.onFailed(NO_CHANNEL_CODE, NO_CHANNEL_MSG);
        }

        @Override
        public void turnOffPushChannel(CommonCallback callback) {
            callback.onSuccess("");
        }

        @Override
        public synchronized void bindAccount(String account, CommonCallback callback) {
            this.account = account;
            callback.onSuccess(account);
        }

        @Override
        public synchronized void unbindAccount(CommonCallback callback) {
            account = null;
            callback.onSuccess("");
        }

        @Override
        public synchronized void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
            this.phoneNumber = phoneNumber;
            callback.onSuccess(phoneNumber);
        }

        @Override
        public synchronized void unbindPhoneNumber(CommonCallback callback) {
            phoneNumber = null;
            callback.onSuccess("");
        }

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            synchronized (this) {
                tagsOf(target).addAll(Arrays.asList(tags));
            }
            callback.onSuccess(join(Arrays.asList(tags)));
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            synchronized (this) {
                tagsOf(target).removeAll(Arrays.asList(tags));
            }
            callback.onSuccess(join(Arrays.asList(tags)));
        }

        @Override
        public void listTags(int target, CommonCallback callback) {
            String list;
            synchronized (this) {
                list = join(tagsOf(target));
            }
            callback.onSuccess(list);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            synchronized (this) {
                aliases.add(alias);
            }
            callback.onSuccess(alias);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            synchronized (this) {
                aliases.remove(alias);
            }
            callback.onSuccess(alias);
        }

        @Override
        public void listAliases(CommonCallback callback) {
            String list;
            synchronized (this) {
                list = join(aliases);
            }
            callback.onSuccess(list);
        }

        private Set<String> tagsOf(int target) {
            return target == DEVICE_TARGET ? deviceTags : accountTags;
        }

        private static String join(Iterable<String> items) {
            StringBuilder sb = new StringBuilder();
            for (String item : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item);
            }
            return sb.toString();
        }
    }
}

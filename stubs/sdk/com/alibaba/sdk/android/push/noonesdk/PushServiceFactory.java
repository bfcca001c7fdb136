/*
 * Stand-in for com.alibaba.sdk.android.push.noonesdk.PushServiceFactory (Aliyun push SDK): hands
 * out the one CloudPushService. The push channel is a queue on the RabbitMQ broker of this machine
 * (-Dpush.host, default 127.0.0.1:5672, vhost "/"): register gives the phone its device id (the
 * phone's ANDROID_ID, else one made once and kept) and listens on exchange "push.exchange" under
 * "device.<id>", and under "account.<account>" once an account is bound. A pushed body
 * {"type":"message"|"notification", "title", "content"|"summary", "extraMap"} is handed to the
 * app's MessageReceiver as the com.alibaba.sdk.android.push.RECEIVE broadcast while the channel
 * is on. The phone number, tags and aliases are kept here in memory. register answers from its own
 * thread once the channel is up; the other calls answer before they return.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.UUID;
import java.util.LinkedHashSet;
import java.util.Set;

public class PushServiceFactory {

    private static CloudPushService sService;

    /**
     * This init only creates the service and never reads its context; the Aliyun SDK's init sets
     * the push SDK up from the application context it is given.
     */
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
        private static final String EXCHANGE = "push.exchange";

        private Context context;
        private String deviceId;
        private Connection connection;
        private Channel channel;
        private String queue;
        private boolean on = true;
        private String account;
        private String phoneNumber;
        private final Set<String> accountTags = new LinkedHashSet<>();
        private final Set<String> deviceTags = new LinkedHashSet<>();
        private final Set<String> aliases = new LinkedHashSet<>();

        @Override
        public void register(Context ctx, final CommonCallback callback) {
            synchronized (this) {
                context = ctx.getApplicationContext();
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null || deviceId.isEmpty()) {
                    SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
                    deviceId = prefs.getString("deviceId", null);
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString().replace("-", "");
                        prefs.edit().putString("deviceId", deviceId).apply();
                    }
                }
            }
            Thread t = new Thread(() -> {
                try {
                    connect();
                    callback.onSuccess(deviceId);
                } catch (Exception e) {
                    callback.onFailed(NO_CHANNEL_CODE, "push channel not reachable: " + e);
                }
            }, "push-register");
            t.setDaemon(true);
            t.start();
        }

        private synchronized void connect() throws Exception {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            String[] hostPort = System.getProperty("push.host", "127.0.0.1:5672").split(":");
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(hostPort[0]);
            factory.setPort(Integer.parseInt(hostPort[1]));
            factory.setVirtualHost("/");
            factory.setConnectionTimeout(3000);
            connection = factory.newConnection("push channel");
            channel = connection.createChannel();
            channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.DIRECT, false, false, null);
            queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, EXCHANGE, "device." + deviceId);
            if (account != null) {
                channel.queueBind(queue, EXCHANGE, "account." + account);
            }
            final Context target = context;
            channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
                    deliver(target, new String(body, java.nio.charset.StandardCharsets.UTF_8));
                }
            });
        }

        /** a pushed body becomes the broadcast the app's MessageReceiver reads */
        private void deliver(Context target, String body) {
            synchronized (this) {
                if (!on) {
                    return;
                }
            }
            try {
                JSONObject push = new JSONObject(body);
                Intent intent = new Intent("com.alibaba.sdk.android.push.RECEIVE");
                intent.setPackage(target.getPackageName());
                for (String key : new String[] { "type", "messageId", "title", "content", "summary", "extraMap" }) {
                    if (push.has(key)) {
                        intent.putExtra(key, push.getString(key));
                    }
                }
                target.sendBroadcast(intent);
            } catch (Exception e) {
                android.util.Log.w("PushServiceFactory", "not a push body: " + body, e);
            }
        }

        @Override
        public synchronized String getDeviceId() {
            return channel == null ? null : deviceId;
        }

        @Override
        public void turnOnPushChannel(CommonCallback callback) {
            synchronized (this) {
                on = true;
            }
            callback.onSuccess("");
        }

        @Override
        public void turnOffPushChannel(CommonCallback callback) {
            synchronized (this) {
                on = false;
            }
            callback.onSuccess("");
        }

        /** binds or unbinds this queue under the account's key while the channel is up */
        private void route(String account, boolean bind) {
            if (channel == null || account == null) {
                return;
            }
            try {
                if (bind) {
                    channel.queueBind(queue, EXCHANGE, "account." + account);
                } else {
                    channel.queueUnbind(queue, EXCHANGE, "account." + account);
                }
            } catch (Exception e) {
                android.util.Log.w("PushServiceFactory", "account binding failed", e);
            }
        }

        @Override
        public synchronized void bindAccount(String account, CommonCallback callback) {
            route(this.account, false);
            this.account = account;
            route(account, true);
            callback.onSuccess(account);
        }

        @Override
        public synchronized void unbindAccount(CommonCallback callback) {
            route(account, false);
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
            // Every target other than DEVICE_TARGET, the alias target included, shares the one
            // account tag set here, and bindTag and unbindTag ignore their alias argument; in the
            // Aliyun SDK the alias target puts the tags on the alias that is passed.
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

/*
 * Runs as a thread that subscribes one queue per phone number on the direct exchange
 * event.exchange and turns each delivered JSON event into a broadcast. run() recreates the queue
 * and binds it by the phone-number key, and also by the device key when sn is set. It then starts
 * an auto-ack consumer. Deliveries on the phone key pass only family events, while deliveries on
 * the device key are routed by their type field to the matching BroadcastEvent. Either path may
 * lazily fetch a message pattern over HTTP and send the parsed text as EVENT_PARSE. closeChannel()
 * deletes the queue and closes the shared EventChannel that run() created.
 */
package com.selvemex.smarthome.rabbitmq;

import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.util.MsgParse;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MQStreamCustomer extends Thread{

    private static final String className = MQStreamCustomer.class.getSimpleName();
    /**
     * Set by MQRunService before start(). run() uses it to create the event channel.
     */
    public Connection connection;
    /**
     * Assigned in run() so that closeChannel() can delete the same queue.
     */
    private String queue;

    /**
     * Built once during class initialisation, so it uses SDKConfig.eurl as it stood then. A later
     * change to eurl does not reach this URL.
     */
    private static final String urlParse = SDKConfig.eurl + "/cloud/mqlistenerservice/mqmsgconfig?";

    /**
     * Created on the first delivery that needs it, and only when the config fetch returns code 0
     * with a non-empty body. Until then, every such delivery fetches again.
     */
    private MsgParse msgParser;

    @Override
    public void run(){
        try {
            // For phoneNumber "123" this gives queue "Selvemex.123.queue" and routing key
            // "Selvemex.123.key".
            queue = "Selvemex." + SDKConfig.phoneNumber + ".queue";
            String phoneRoutingKey = "Selvemex." + SDKConfig.phoneNumber + ".key";
            // VPNRunService.start blanks sn while it reloads the saved file: read it under its lock
            final String sn;
            synchronized (SDKConfig.class) {
                sn = SDKConfig.sn;
            }
            // A null sn yields "Selvemex.null.key", but that key is bound only when sn is
            // non-empty.
            String eventSNRoutingKey = "Selvemex." + sn + ".key";
            // Captured once at startup, so a later reload of sn does not change how this consumer
            // filters family events.
            final boolean snBound = !TextUtils.isEmpty(sn);
            // Same text as phoneRoutingKey. This final copy is the one the anonymous consumer
            // reads.
            final String eventMobileRoutingKey = "Selvemex." + SDKConfig.phoneNumber + ".key";

            MQConfig.EventChannel = connection.createChannel();
            // Deleting first drops messages left over from an earlier session along with the old
            // bindings. A device binding from a previous sn therefore does not survive.
            MQConfig.EventChannel.queueDelete(queue);
            // The queue is non-durable, non-exclusive and not auto-deleted. It lasts until
            // closeChannel() deletes it or the broker restarts.
            MQConfig.EventChannel.queueDeclare(queue, false, false, false, null);

            Log.i(className, "run(): SDKConfig.sn = " + sn);
            if (!TextUtils.isEmpty(sn)) {
                MQConfig.EventChannel.exchangeDeclare("event.exchange", BuiltinExchangeType.DIRECT);
                MQConfig.EventChannel.queueBind(queue, "event.exchange", eventSNRoutingKey);
            }
            // Declaring an existing direct exchange again with the same type succeeds, so this
            // second declaration after the sn branch does no harm.
            MQConfig.EventChannel.exchangeDeclare("event.exchange", BuiltinExchangeType.DIRECT);
            MQConfig.EventChannel.queueBind(queue, "event.exchange", eventMobileRoutingKey);

            Logger.getInstance().i(className, "run", "VPNStreamCustomer准备接收消息");

            Consumer consumer = new DefaultConsumer(MQConfig.EventChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

                    // Deliveries from any other exchange are ignored. The body is decoded as UTF-8
                    // text and then parsed as JSON.
                    if (envelope.getExchange().equals("event.exchange")) {
                        String alarm = new String(body,"UTF-8");
                        Log.i(className, "run(): 收到事件 envelope = " + envelope + ", body = " + alarm);
                        // The phone key is tested first. If sn equals the phone number, both keys
                        // are the same string and only this branch runs.
                        if (envelope.getRoutingKey().equals(eventMobileRoutingKey)) {
                            try {
                                JSONObject json = new JSONObject(alarm);
                                // If any of sn, time, type, source, descption or content is
                                // missing, org.json throws. The outer catch logs the error and the
                                // event is dropped.
                                String sn = json.getString("sn");
                                String time = json.getString("time");
                                String type = json.getString("type");
                                String source = json.getString("source");
                                String descption = json.getString("descption");
                                JSONObject content = json.getJSONObject("content");
                                Log.i(className, "handleDelivery(event.exchange): sn = " + sn + ", time = " + time + ", type = " + type + ", source = " + source + ", descption = " + descption + ", content = " + content);
                                // time and sn from the outer object overwrite any keys of the same
                                // name inside content. descption is filled in only when content
                                // has none.
                                content.put("time", time);
                                content.put("sn", sn);
                                if (!content.has("descption"))
                                    content.put("descption", descption);

                                // Only family events go on; the type comparison ignores case.
                                if (!type.equalsIgnoreCase(BroadcastEvent.EVENT_FAMILY)) {
                                    return;
                                }

                                // With no device bound, a family "add" in which another user added
                                // this phone number also yields a parsed message. Errors here are
                                // caught locally, so the family broadcast below is still sent.
                                if (!snBound) {
                                    try {
                                        String action = content.getString("action");
                                        String user = content.getString("user");
                                        String userNick = content.getString("userNick");
                                        String other = content.getString("other");
                                        String otherNick = content.getString("otherNick");
                                        if (action.equals("add")) {
                                            if (other.equals(SDKConfig.phoneNumber) && !user.equals(SDKConfig.phoneNumber)) {
                                                if (msgParser == null) {
                                                    HTTPResponseData httpResponseData = HttpClient.get(urlParse);
                                                    Log.i(className, "handleDelivery(): httpResponseData = " + httpResponseData);
                                                    if (httpResponseData.code == 0 && !TextUtils.isEmpty(httpResponseData.message)) {
                                                        msgParser = new MsgParse();
                                                        msgParser.setPattern(httpResponseData.message);
                                                    }
                                                }
                                                if (msgParser != null) {
                                                    // getMsg receives the raw JSON text. A null or empty
                                                    // result sends nothing.
                                                    String msg = msgParser.getMsg(alarm);
                                                    if (!TextUtils.isEmpty(msg)) {
                                                        BroadcastEvent.sendEvent(BroadcastEvent.EVENT_PARSE, msg);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(className, "handleDelivery(): e = ", e);
                                    }
                                }
                                // Sent for every family event that parsed, whether or not a parse
                                // message was produced above.
                                BroadcastEvent.sendEvent(BroadcastEvent.EVENT_FAMILY, content.toString());

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(className, "handleDelivery(): e = ", e);
                            }
                        } else if (envelope.getRoutingKey().equals(eventSNRoutingKey)) {
                            // Device-key deliveries first try for a parse message and then route
                            // by type. The two steps use separate try blocks, so a failure in the
                            // first does not stop the typed broadcast.
                            try {
                                if (msgParser == null) {
                                    HTTPResponseData httpResponseData = HttpClient.get(urlParse);
                                    Log.i(className, "handleDelivery(): httpResponseData = " + httpResponseData);
                                    if (httpResponseData.code == 0 && !TextUtils.isEmpty(httpResponseData.message)) {
                                        msgParser = new MsgParse();
                                        msgParser.setPattern(httpResponseData.message);
                                    }
                                }
                                if (msgParser != null) {
                                    String msg = msgParser.getMsg(alarm);
                                    if (!TextUtils.isEmpty(msg)) {
                                        BroadcastEvent.sendEvent(BroadcastEvent.EVENT_PARSE, msg);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(className, "handleDelivery(): e = ", e);
                            }

                            try {
                                JSONObject json = new JSONObject(alarm);
                                String sn = json.getString("sn");
                                String time = json.getString("time");
                                String type = json.getString("type");
                                String source = json.getString("source");
                                String descption = json.getString("descption");
                                JSONObject content = json.getJSONObject("content");
                                Log.i(className, "handleDelivery(event.exchange): sn = " + sn + ", time = " + time + ", type = " + type + ", source = " + source + ", descption = " + descption + ", content = " + content);
                                content.put("time", time);
                                content.put("sn", sn);
                                if (!content.has("descption"))
                                    content.put("descption", descption);

                                // type is compared, ignoring case, with each event constant in
                                // turn, and the first match wins. An unknown type sends nothing.
                                if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_ALARM)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_ALARM, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_OFFLINE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_OFFLINE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_ALARM)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_ALARM, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_THIRDPARTY)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_THIRDPARTY, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BOOT)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BOOT, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_RA)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_RA, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BAIDU)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BAIDU, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_EVENT)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_EVENT, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_BUNDLE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_BUNDLE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_DEVICE_MANAGE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_DEVICE_MANAGE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_SCENE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_SCENE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_SCENE_EVENT)) {
                                    // These reads make the fields required: if one is missing,
                                    // getString or getJSONArray throws and the scene event is not
                                    // sent.
                                    String sceneId = content.getString("sceneId");
                                    String name = content.getString("name");
                                    String descption2 = content.getString("descption");
                                    JSONArray devices = content.getJSONArray("devices");
                                    JSONArray images = content.getJSONArray("images");
                                    String messageId = content.getString("messageId");
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_SCENE_EVENT, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_USERDATA_UPDATE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_USERDATA_UPDATE, content.toString());
                                } else if (type.equalsIgnoreCase(BroadcastEvent.EVENT_USER_DEVICE_MANAGE)) {
                                    BroadcastEvent.sendEvent(BroadcastEvent.EVENT_USER_DEVICE_MANAGE, content.toString());
                                }

                            } catch (Exception e) {
                                // Any parse failure drops the event, and only a stack trace is
                                // printed.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // With autoAck true, the broker treats each message as handled once delivered. A
            // message lost to an exception in the handler is not redelivered.
            MQConfig.EventChannel.basicConsume(queue, true, consumer);
        }catch (Exception e) {
            // Setup errors end the thread with no consumer registered. MQRunService.start() has
            // already returned by then and cannot see this.
            Logger.getInstance().e(className, "run", "VPNStreamCustomer运行失败", e);
        }
    }

    /**
     * The queue is deleted before the channel closes, so messages stop piling up for this client.
     * Every error, including an already closed channel, is swallowed, and EventChannel keeps its
     * old reference.
     */
    public void closeChannel(){
        try {
            if (MQConfig.EventChannel != null) {
                MQConfig.EventChannel.queueDelete(queue);
                MQConfig.EventChannel.close();
            }
        }catch (Exception e) {

        }
    }
}

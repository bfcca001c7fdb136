/*
 * Process-wide static state for the messaging code: two local port numbers, four channel slots
 * (MQStreamCustomer sets and closes EventChannel) and string tags for message types.
 */
package com.selvemex.smarthome.rabbitmq;

import com.rabbitmq.client.Channel;

public class MQConfig {
    public static int localListenPort = 51357;
    public static int logListenPort = 61357;

    public static Channel channel;
    public static Channel VPNChannel;
    public static Channel LogChannel;
    public static Channel EventChannel;

    public static String vpnDataType = "vpndata";
    public static String vpnCloseType = "vpnclose";
    public static String messageType = "message";

    public static String heartbeatType = "heartbeat";

}

/*
 * Publishes log text over RabbitMQ on a channel kept in the shared MQConfig.LogChannel field.
 * startChannel opens that channel on the caller-set connection and declares the direct exchange,
 * sendLog publishes each string as UTF-8 under one fixed routing key, and closeChannel closes and
 * clears it. The connection field must be assigned before startChannel, while the static sendLog
 * can be called from anywhere and drops text when no open channel exists.
 */
package com.selvemex.smarthome.rabbitmq.log;

import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

/**
 * 日志生产者<br>
 *
 */
public class LogProducer {

    private static String exchange = "log.exchange";
    private static String routingKey = "Selvemex.log.key";

    public Connection connection;

    public void startChannel() {
        try {
            // A null connection throws here and is caught below, so the assignment never happens
            // and LogChannel keeps its previous value.
            MQConfig.LogChannel = connection.createChannel();
            MQConfig.LogChannel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeChannel() {
        try {
            if (MQConfig.LogChannel != null) {
                MQConfig.LogChannel.close();
            }
        } catch (Exception e) {
        }
        // Cleared even when close throws, so sendLog stops publishing after every closeChannel
        // call.
        MQConfig.LogChannel = null;
    }

    public static void sendLog(String data) {
        try {
            // a channel closed by stop or by a dropped connection takes no lines until the next start
            Channel channel = MQConfig.LogChannel;
            if (channel != null && channel.isOpen()) {
                // Null properties send the message with no headers or delivery mode.
                channel.basicPublish(exchange, routingKey, null, data.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

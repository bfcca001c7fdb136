/*
 * Runs as a thread that receives relay traffic from the cloud for this phone and passes it to
 * VPNTcpServer. run opens a channel on the caller-set connection, stores it in the shared
 * MQConfig.VPNChannel, recreates a non-durable queue named from the phone number, binds it to the
 * direct vpn.exchange and starts consuming with auto-ack. Each delivery is filtered by exchange
 * and by its datatype, clientid and socketid headers, and then either written to the local client
 * socket or used to close it. closeChannel deletes the queue and closes the shared channel, which
 * VPNTcpServer also publishes on.
 */
package com.selvemex.smarthome.rabbitmq.vpn;

import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Map;

/**
 * VPN专线消息消费者<br>
 * 
 * 
 */
public class VPNStreamCustomer extends Thread {

	public Connection connection;
	private String queue;
	private static final String className = VPNStreamCustomer.class.getSimpleName();

	@Override
	public void run() {
		try {
			// Queue name and binding key both use phoneNumber, so only messages routed to
			// Selvemex.<phone>.key arrive here.
			queue = "Selvemex." + SDKConfig.phoneNumber + ".queue"; // 接收自己的虚拟专线消息

			String routingKeyDevice = "Selvemex." + SDKConfig.phoneNumber + ".key";
			String routingKeyCloud = "Selvemex." + SDKConfig.sn + ".key";
		
			String routingKeyPhone = "Selvemex." + SDKConfig.phoneNumber + ".key"; 
			
			// Kept in the shared field because VPNTcpServer publishes local client data on this
			// same channel.
			MQConfig.VPNChannel = connection.createChannel();
			MQConfig.VPNChannel.queueDelete(queue); // 删除可能存在的旧的队列
			MQConfig.VPNChannel.queueDeclare(queue, false, false, false, null); // 不进行持久化，不设置排他性，不自动删除
			MQConfig.VPNChannel.exchangeDeclare("vpn.exchange", BuiltinExchangeType.DIRECT); 
			MQConfig.VPNChannel.queueBind(queue, "vpn.exchange", routingKeyDevice); // 绑定路由

			Logger.getInstance().i(className, "run", "VPNStreamCustomer准备接收消息");
			Log.i(className, "run(): VPNStreamCustomer准备接收消息");

			Consumer consumer = new DefaultConsumer(MQConfig.VPNChannel) { // 消费者

				@Override
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
					// Deliveries from any other exchange are ignored.
					String exchangeName = envelope.getExchange();
					if (!exchangeName.equals("vpn.exchange")) {
						return;
					}

					Map<String, Object> heads = properties.getHeaders();
					if (heads != null) {
						String datatype = "" + heads.get("datatype");
						if (datatype == null || datatype.equals("")) {
							return;
						}
						String clientid = "" + heads.get("clientid");
						// Messages carrying another phone number are dropped even if they reach
						// this queue.
						if (clientid == null || clientid.equals("") || !clientid.equals(SDKConfig.phoneNumber)) {
							return;
						}
						String socketId = "" + heads.get("socketid");
						if (socketId == null || socketId.equals("")) {
							return;
						}
	
						// Data is written to the local socket and a close message shuts it, but
						// VPNTcpServer acts on either only when socketId equals the current
						// client's hash code; other datatypes and deliveries without headers are
						// ignored.
						if (datatype.equals(MQConfig.vpnDataType)) {
							VPNTcpServer.sendToPhone(body, socketId);
						} else if (datatype.equals(MQConfig.vpnCloseType)) {
							VPNTcpServer.closeSocket("server", socketId);
						}
					}
				}

			};
			// With auto-ack a message counts as handled once delivered, so one that fails in
			// handleDelivery is not redelivered; basicConsume returns at once and deliveries
			// continue on the client library's dispatch threads after run ends.
			MQConfig.VPNChannel.basicConsume(queue, true, consumer); // 自动发送Ack
		} catch (Exception e) {
			Logger.getInstance().e(className, "run", "VPNStreamCustomer运行失败", e);
		}
	}

	// 关闭连接
	public void closeChannel() {
		try {
			Log.i(className, "closeChannel(): " );
			if (MQConfig.VPNChannel != null) {
				// Errors from the delete or close are swallowed, so stop still goes on to close
				// the connection.
				MQConfig.VPNChannel.queueDelete(queue); // 退出时删除接收自己的虚拟专线队列
				MQConfig.VPNChannel.close();
			}
		} catch (Exception e) {
		}
	}
}

/*
 * Relays local TCP clients through RabbitMQ. The thread accepts connections on
 * MQConfig.localListenPort and gives each one a ClientSocket thread. That thread publishes every
 * chunk it reads to the configured exchange and routing key with socketid and clientid headers,
 * then sends a close message when its stream ends. Replies come back through the static
 * sendToPhone and closeSocket, which act only on the most recently accepted socket, held in the
 * static socket field and identified by its hash code. Publishing uses the shared
 * MQConfig.VPNChannel opened by VPNStreamCustomer.
 */
package com.selvemex.smarthome.rabbitmq.vpn;

import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 将socket接收的数据封装发送出去<br>
 * 
 * 
 */
public class VPNTcpServer extends Thread {

	private String routingKey = null;
	private String exchangeName = null;
	private static final String className = VPNTcpServer.class.getSimpleName();
	/**
	 * Latest accepted client; each new ClientSocket replaces it, so replies addressed to older
	 * connections fail the hash check.
	 */
	private static Socket socket = null;

	public VPNTcpServer(String exchangeName, String routingKey) {
		this.exchangeName = exchangeName;
		this.routingKey = routingKey;
	}

	/**
	 * ClientSocket reads exchangeName and routingKey on every send instead of copying them, so
	 * running clients use the new values on later chunks.
	 */
	public void setTcpServer(String exchangeName, String routingKey) {
		Log.i(className, "setTcpServer(): routingKey = " + routingKey);
		this.exchangeName = exchangeName;
		this.routingKey = routingKey;
	}

	@Override
	public void run() {
		try {
			// If binding or accept throws, the loop ends and this thread finishes.
			ServerSocket serverSocket = new ServerSocket(MQConfig.localListenPort);

			Logger.getInstance().i(className, "run", "VPN转流服务器启动.... 端口号=" + MQConfig.localListenPort);

			while (true) {
				Socket socket = serverSocket.accept();
				Logger.getInstance().i(className, "run", "收到新的VPN连接");
				// One thread per client; the server keeps no list of them.
				new ClientSocket(socket).start();
			}
		} catch (Exception e) {
			Logger.getInstance().e(className, "run", "VPN转流服务器运行失败", e);
			return;
		}
	}

	/**
	 * 本地客户端接收数据处理类<br>
	 * 
	 * 
	 */
	class ClientSocket extends Thread {
		/**
		 * Per-client headers: socketid and clientid stay fixed, and datatype switches from data to
		 * close in run's finally block.
		 */
		Map<String, Object> headers = new HashMap<String, Object>();
		private Socket socket = null;

		public ClientSocket(Socket socket2) {
			socket = socket2;
			// The newest client becomes the only target of sendToPhone and closeSocket.
			VPNTcpServer.socket = socket2;
			// 为了方便数据转发，不解析VPN数据，所以客户端的标识用socketid的值
			headers.put("socketid", "" + socket.hashCode());
			headers.put("clientid", SDKConfig.phoneNumber);
		}

		public void run() {
			try {
				headers.put("datatype", MQConfig.vpnDataType);
				AMQP.BasicProperties prop = new AMQP.BasicProperties().builder().
						deliveryMode(1). // 不持久化
						expiration("3000"). // 3秒钟内消息没有被送走，就删除
						headers(headers).
						contentType("UTF-8").
						build();

				// socket会在另外一方关闭时收到消息为-1
				InputStream is = socket.getInputStream();
				// Each read becomes one message of at most 64 KB, so message boundaries follow TCP
				// reads, not any framing of the client's own.
				byte temp[] = new byte[1024 * 64]; // 64K
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				while (true) {
					len = is.read(temp);
					if (len == -1) {
						// 为正常的结束流
						break;
					}
					baos.write(temp, 0, len);

					// toByteArray copies only the bytes just read, so temp can be reused; reset
					// then empties baos for the next chunk.
					sendData(exchangeName, routingKey, prop, baos.toByteArray());

					baos.reset();
				}
			} catch (Exception e) {
				Logger.getInstance().e(className + ".ClientSocket", "run", "VPN客户端关闭", e);
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared only if no newer client has replaced it, so an old client closing
					// late does not detach the current one.
					if (VPNTcpServer.socket == socket) {
						VPNTcpServer.socket = null;
					}
					socket = null;
				}

				// Sent however the loop ended, with a null body, telling the far side this
				// socketid is closed.
				headers.put("datatype", MQConfig.vpnCloseType);
				AMQP.BasicProperties prop2 = new AMQP.BasicProperties().builder().
						deliveryMode(1). // 不持久化
						expiration("3000"). // 3秒钟内消息没有被送走，就删除
						headers(headers).
						contentType("UTF-8").
						build();
				sendData(exchangeName, routingKey, prop2, null);
			}
		}

		private void sendData(String exchange, String routingKey, AMQP.BasicProperties prop, byte[] data) {
			try {
				// With an empty routing key nothing is published, only logged.
				if (!TextUtils.isEmpty(routingKey))
					MQConfig.VPNChannel.basicPublish(exchange, routingKey, prop, data);
				else {
					Log.i(className, "ClientSocket.sendData(): routingKey = " + routingKey);
				}
			} catch (AlreadyClosedException e) {
				Logger.getInstance().e(className + ".ClientSocket", "sendData", "VPN channel已关闭", e);
			} catch (Exception e) {
				Logger.getInstance().e(className + ".ClientSocket", "sendData", "VPN channel发送数据失败", e);
			}
		}
	}

	public static void sendToPhone(byte[] datas, String socketId) {
		try {
			// Hash codes tell clients apart: data for an earlier connection's socketid is logged
			// and dropped rather than written to the newer socket.
			if (socket != null) {
				// socketId判断，解决旧的数据潮问题
				if (socketId.equals("" + socket.hashCode())) {
					socket.getOutputStream().write(datas);
					socket.getOutputStream().flush();
				} else {
					Logger.getInstance().d(className, "sendToPhone", "转发到VPN客户端的唯一标识不匹配....收到的socketId=" + socketId + "  新连接的socketId="
							+ socket.hashCode());
				}
			} else {
				Logger.getInstance().d(className, "sendToPhone", "VPN客户端已关闭......");
			}
		} catch (Exception e) {
			Logger.getInstance().e(className, "sendToPhone", "数据转发到VPN客户端失败", e);
		}
	}

	/**
	 * 关闭VPN客户端连接<br>
	 * 
	 * @param type
	 *            为"server"时，只有socketId与当前连接匹配才关闭
	 * @param socketId
	 *            为null时，表示是socketId为空，清除所有的旧的VPN客户端连接
	 */
	public static void closeSocket(String type, String socketId) {
		Logger.getInstance().d(className, "closeSocket", "关闭旧的VPN客户端连接........." + type);
		// For "server" the close happens only when socketId equals the current socket's hash code;
		// any other type closes the current socket unconditionally, and socketId may then be null.
		if (socket != null) {
			try {
				// socketId判断，解决旧的数据潮引起的连接断开
				if (type.equals("server") && !socketId.equals("" + socket.hashCode())) {
					Logger.getInstance().d(className, "closeSocket", "关闭旧的VPN客户端连接唯一标识不匹配....收到的socketId=" + socketId + "  新连接的socketId="
							+ socket.hashCode());
					return;
				}
				socket.close();
			} catch (Exception e) {
			}
			// Cleared even if close threw, so sendToPhone then treats the client as gone.
			socket = null;
		}
	}

}

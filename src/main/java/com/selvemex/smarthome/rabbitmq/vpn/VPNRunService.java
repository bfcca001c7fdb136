/*
 * Brings up the cloud VPN relay. start waits until the device is registered and has an access
 * token, then connects to a RabbitMQ broker whose address comes from an HTTP lookup. It then
 * starts a VPNStreamCustomer on that connection and a VPNTcpServer whose routing key is built from
 * the serial number. All state sits in static fields, so start and stop share one connection,
 * consumer and TCP server. The TCP server thread is created once and retargeted on later starts,
 * while each start makes a new consumer thread; stop closes the local client socket, then the
 * consumer channel, then the connection.
 */
package com.selvemex.smarthome.rabbitmq.vpn;

import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;

/**
 * 
 * 连云
 * 
 * 
 */
public class VPNRunService {

	private static VPNTcpServer vpnTcpServer;
	private static Connection connection;
	private static VPNStreamCustomer vpnStreamCustomer;

	private static final String className = VPNRunService.class.getSimpleName();

	public static boolean start() {// 启动
		Log.i(className, "VPNRunService.start(): , vpnTcpServer = " + vpnTcpServer);
		// Polls every 3 seconds until registration and token are present; returns true once
		// everything starts, and false if setup throws or the sleep is interrupted.
		while (true) {
			boolean flagFile = ConfigFileManage.existFile(); // 判断是否已经注册设备
			Log.i(className, "VPNRunService.start(): , flagFile = " + flagFile + ", SDKConfig.sn = " + SDKConfig.sn);
			if (flagFile) {
				// 重新获取AccessToken
				// the MQ consumer reads sn under the same lock, so it never sees the blank
				synchronized (SDKConfig.class) {
					SDKConfig.sn = null;// 避免sn值没有更新
					SmartHomeHelper.getFileContent();
				}
				Log.i(className, "VPNRunService.start(): after getFileContent(), SDKConfig.sn = " + SDKConfig.sn);
				// A registered device without a token is treated as unregistered and polled again
				// after the sleep.
				if (SDKConfig.accessToken == null)
					flagFile = false;
			}
			if (flagFile) {
				try {
					// Blocks until a connection exists; a failure it does not retry comes out as
					// RuntimeException and lands in the catch below.
					connect(); // 连接上

					// 创建VPN消息消费者
					vpnStreamCustomer = new VPNStreamCustomer();
					// Assigned before start so the consumer's run has the connection when it
					// creates its channel.
					vpnStreamCustomer.connection = connection;
					vpnStreamCustomer.start();

					// Routing key is Selvemex.<sn>.key, or null when sn is empty, in which case
					// the TCP server's sendData only logs instead of publishing.
					if (vpnTcpServer == null) {
						// 本地TCP服务启动
						vpnTcpServer = new VPNTcpServer("vpn.exchange", !TextUtils.isEmpty(SDKConfig.sn)?"Selvemex." + SDKConfig.sn + ".key":null);
						vpnTcpServer.start();
					} else {
						// The running thread keeps its listening socket; only the exchange and
						// routing key change.
						vpnTcpServer.setTcpServer("vpn.exchange", !TextUtils.isEmpty(SDKConfig.sn)?"Selvemex." + SDKConfig.sn + ".key":null);						
					}

					// 完成
					Logger.getInstance().i(className, "start", "MQService启动成功");
					Log.i(className, "VPNRunService.start(): success, vpnTcpServer = " + vpnTcpServer);
					return true;
				} catch (Exception e) {
					Logger.getInstance().e(className, "start", "MQService启动失败", e);
					Log.i(className, "VPNRunService.start(): failed");
					// A setup failure is not retried: the loop ends and start returns false.
					break;
				}
			} else {
				try {
					Thread.sleep(3000); // 休息3秒
					continue;
				} catch (InterruptedException e) {
					// Restores the interrupt flag so callers can still see it, then gives up with
					// false.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		return false;
	}

	// synchronized as MQRunService.stop: two stops at once must not close the shared channel under each other
	public static synchronized void stop() {
		Log.i(className, "VPNRunService.stop(): start");
		// 停止本地TCP服务
		if (vpnTcpServer != null) {
			// Type "client" skips the socketId match, so null is allowed and whichever client is
			// current gets closed.
			VPNTcpServer.closeSocket("client", null);
		}

		// 停止VPN消息消费者
		if (vpnStreamCustomer != null) {
			// Deletes the consumer's queue and closes the shared VPN channel before the connection
			// itself is closed.
			vpnStreamCustomer.closeChannel();
		}

		// 停止MQ连接
		try {
			if (connection != null) {
				connection.close();
			}
			connection = null;
		} catch (Exception e) {
		}
		Logger.getInstance().i(className, "stop", "MQService停止成功");
		Log.i(className, "VPNRunService.stop(): end");
	}

	/**
	 * Fetches broker settings from SDKConfig.eurl and loops until the connection field holds a
	 * live connection. A non-zero response code waits 3 seconds and asks again. Once the factory
	 * is built, newConnection is retried every 3 seconds with no limit. Any other exception, such
	 * as an empty or unparsable reply that leaves mqport null so Integer.valueOf fails, is wrapped
	 * in RuntimeException and thrown to start.
	 */
	private static void connect() {
		while (true) {
			String mqhost = null;
			String mqport = null;
			String mqusername = null;
			String mqpassword = null;
			String mqvhost = null; 
			try {
				String url = SDKConfig.eurl + "/cloud/serveripservice/vpnrabbitmqs?";
				Log.i(className, "connect(): url ＝ " + url);
				HTTPResponseData httpResponseData = HttpClient.get(url);
				Log.i(className, "connect(): httpResponseData ＝ " + httpResponseData);
				if (httpResponseData.code == 0) {
					String mqInfo = httpResponseData.message;
					try {
						JSONArray json = new JSONArray(mqInfo);
						if (json.length() > 0) {
							// Only the first broker entry in the array is used.
							mqhost = json.getJSONObject(0).getString("host");
							mqport = json.getJSONObject(0).getString("port");
							mqusername = json.getJSONObject(0).getString("username");
							mqpassword = json.getJSONObject(0).getString("password");
							mqvhost = json.getJSONObject(0).getString("vhost");
						}
					} catch (Exception e) {
						Log.e(className, "connect(): mqInfo = " + mqInfo, e);
					}
					
					ConnectionFactory factory = new ConnectionFactory();
					factory.setHost(mqhost);
					factory.setPort(Integer.valueOf(mqport));
					factory.setVirtualHost(mqvhost);
					// 3 s connect timeout and 15 s heartbeat; automatic recovery lets the client
					// reopen the connection and its channels after a network drop.
					factory.setConnectionTimeout(3000);
					factory.setUsername(mqusername);
					factory.setPassword(mqpassword);
					factory.setRequestedHeartbeat(15);
					factory.setAutomaticRecoveryEnabled(true);
					
					while (true) {
						try {
							connection = factory.newConnection();
							//连接成功
							break;
						} catch (Exception e) {
							Log.e(className, "connect(): mqhost = " + mqhost + ", mqport = " + mqport + ", mqvhost = " + mqvhost + ", mqusername = " + mqusername);
							Logger.getInstance().e(className, "connect", "MQService建立连接失败", e);
							// An interrupt during this sleep escapes the inner catch, reaches the
							// outer one and is rethrown as RuntimeException.
							Thread.sleep(3000); // 休息3秒
							continue;
						}
					}
					// Leaves the outer loop once a connection is made.
					break;
				} else {
					Thread.sleep(3000); // 休息3秒
					continue;
				}
			} catch (Exception e) {
				Logger.getInstance().e(className, "connect", "MQService连接失败", e);
				throw new RuntimeException(e);
			}
		}//while结束
		
		Log.i(className, "connect(): end" );
	}

}

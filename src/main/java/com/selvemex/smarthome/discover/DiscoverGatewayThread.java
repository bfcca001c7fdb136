/*
 * Runs one background thread that checks the saved login when asked, then repeatedly sends a UDP
 * discovery datagram and records the answering gateway in SDKConfig. Each round reloads the saved
 * account, looks for a gateway, and asks it for its serial. If that serial equals the saved sn,
 * the gateway's address becomes SDKConfig.host, port and psurl. start, closeAll, reset and
 * notifyProcess are synchronized with the loop's wait and wake it through notifyAll. A network
 * state is broadcast only when it differs from the last one sent.
 */
package com.selvemex.smarthome.discover;

import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

/**
 * 用户登录检查和网关发现：加载本地账号，检查登录，在局域网内发现网关，
 * 结果写入SDKConfig并以广播通知MainActivity。
 * start()可以多次调用；closeAll()停止；reset()重新发现；notifyProcess()登录/注册后重新检查。
 */
public class DiscoverGatewayThread implements Runnable {
	private static final String TAG = DiscoverGatewayThread.class.getSimpleName();
	private static DiscoverGatewayThread instance = null;

	private Thread thread;
	/**
	 * Volatile because the loop reads it outside any lock.
	 */
	private volatile boolean isRun = false;
	// 需要重新检查登录
	private volatile boolean checkLogin = true;
	// 上次发送的网络状态，状态变化时才发送
	private String networkDetail = null;
	/**
	 * Counts discovery rounds; reset and notifyProcess set it back to 0 so reply timeouts and
	 * waits start short again.
	 */
	private int round = 0;

	private DiscoverGatewayThread() {
	}

	public static synchronized DiscoverGatewayThread getInstance() {
		if (instance == null) {
			instance = new DiscoverGatewayThread();
		}
		return instance;
	}

	/**
	 * Clearing networkDetail makes the next round broadcast its state even if it is unchanged.
	 */
	public synchronized void start() {
		Log.i(TAG, "start(): isRun = " + isRun);
		checkLogin = true;
		networkDetail = null;
		isRun = true;
		// A thread that is still alive, even if closeAll has been called but it has not yet
		// exited, is reused: isRun is true again, so its loop goes on.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, TAG);
			thread.start();
		} else {
			notifyAll();
		}
	}

	/**
	 * The loop ends after its current round; notifyAll cuts short the wait between rounds.
	 */
	public synchronized void closeAll() {
		Log.i(TAG, "closeAll(): close gateway discover");
		isRun = false;
		notifyAll();
	}

	public synchronized void reset() {
		Log.i(TAG, "reset(): discover gateway again");
		// while discovery is closed a bind page is talking to the gateway it found: keep its host
		if (isRun) {
			SDKConfig.gw_host = null;
		}
		networkDetail = null;
		round = 0;
		notifyAll();
	}

	public synchronized void notifyProcess() {
		Log.i(TAG, "notifyProcess(): check login again");
		checkLogin = true;
		round = 0;
		notifyAll();
	}

	@Override
	public void run() {
		while (isRun) {
			if (checkLogin) {
				checkLogin = false;
				checkLogin();
			}

			// Wraps before overflow so round stays positive.
			if ((++round) == Integer.MAX_VALUE) {
				round = 1;
			}
			// The first four rounds wait 2 s for a reply, later rounds 5 s.
			discover(round > 4 ? 5000 : 2000);

			synchronized (this) {
				// A pending login check skips the wait so it runs at once.
				if (isRun && !checkLogin) {
					// The wait cycles from 1 to 9 s: round 3 waits 3000 ms, round 10 gives 0 and
					// so waits 1000 ms, round 17 waits 7000 ms.
					int time_sleep = (round % 10) * 1000;
					try {
						wait(time_sleep == 0 ? 1000 : time_sleep);
					} catch (InterruptedException e) {
						Log.e(TAG, "run(): sleep " + time_sleep, e);
					}
				}
			}
		}
		Log.i(TAG, "run(): exit discover thread");
	}

	/**
	 * 加载保存的账号，检查登录状态并通知
	 */
	private void checkLogin() {
		SmartHomeHelper.getFileContent();
		// With neither token saved there is nothing to log in with.
		if (TextUtils.isEmpty(SDKConfig.accessToken) && TextUtils.isEmpty(SDKConfig.refreshToken)) {
			Log.i(TAG, "checkLogin(): not login");
			BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_NOT_LOGIN);
		} else if (SmartHomeHelper.login(null, null) == 0) {
			Log.i(TAG, "checkLogin(): login success, phoneNumber = " + SDKConfig.phoneNumber);
			BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_LOGIN_SUCESS);
		} else {
			Log.i(TAG, "checkLogin(): login failed");
			BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_LOGIN_FAILED);
		}
	}

	/**
	 * 发送一次发现报文，等待网关回复
	 * 
	 * @return 网关回复{host,port,psurl}，没有回复返回null
	 */
	public static JSONObject findGateway(long time_delay) {
		byte[] buffer = "{\"discover\":\"0\",\"user\":\"app\"}".getBytes();
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			// When no reply arrives in time, receive throws, and the catch returns null.
			ds.setSoTimeout((int) time_delay);
			InetAddress target = InetAddress.getByName(SDKConfig.multicastHost);
			ds.send(new DatagramPacket(buffer, buffer.length, target, SDKConfig.multicastPort));

			// A reply longer than 1024 bytes is cut short, so its JSON is unlikely to parse.
			byte[] resultBuffer = new byte[1024];
			DatagramPacket gw_response = new DatagramPacket(resultBuffer, resultBuffer.length);
			ds.receive(gw_response);
			String msg = new String(gw_response.getData(), 0, gw_response.getLength(), "UTF-8");
			Log.i(TAG, "findGateway(): received gw response:" + msg);
			return new JSONObject(msg);
		} catch (Exception e) {
			Log.i(TAG, "findGateway(): in " + time_delay + "ms no found GW, " + e);
			return null;
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	private void discover(long time_delay) {
		// the bound gateway may have changed since the last round (binding, family changes)
		SmartHomeHelper.getFileContent();
		String sn = SDKConfig.sn;
		JSONObject gw = findGateway(time_delay);
		if (gw != null) {
			try {
				// host and port are required; psurl may be missing.
				SDKConfig.gw_host = gw.getString("host");
				SDKConfig.gw_port = gw.getInt("port");
				SDKConfig.gw_psurl = gw.has("psurl") ? gw.getString("psurl") : null;
			} catch (Exception e) {
				Log.e(TAG, "discover(): parse gw response error", e);
				BroadcastEvent.sendEvent(BroadcastEvent.GATEWAY_TYPE, BroadcastEvent.GATEWAY_ILLEGAL);
				// A reply that does not parse is handled like no reply.
				gw = null;
			}
		}

		if (gw == null) {
			SDKConfig.gw_host = null;
			// Without a gateway the state comes from the saved sn and whether the account cloud
			// can be reached.
			boolean registered = !TextUtils.isEmpty(sn);
			if (!HttpClient.testInternet(SDKConfig.eurl)) {
				sendNetwork(BroadcastEvent.NETWORK_INTERT_BAD, null);
			} else {
				sendNetwork(registered ? BroadcastEvent.NETWORK_INTERT_REGISTER : BroadcastEvent.NETWORK_INTERT_MAYBE_NO_REGISTER, null);
			}
			return;
		}

		String rlt_sn = SmartHomeHelper.getGWSN(SDKConfig.gw_host, SDKConfig.gw_port, sn, SDKConfig.gw_psurl);
		Log.i(TAG, "discover(): found GW sn = " + sn + ", rlt_sn = " + rlt_sn);
		// Only a gateway whose serial equals the saved sn becomes the bound address; any other
		// gateway's serial is broadcast with the state.
		if (!TextUtils.isEmpty(rlt_sn) && rlt_sn.equals(sn)) {
			SDKConfig.host = SDKConfig.gw_host;
			SDKConfig.port = SDKConfig.gw_port;
			SDKConfig.psurl = SDKConfig.gw_psurl;
			sendNetwork(BroadcastEvent.NETWORK_HOME_REGISTER, null);
		} else {
			sendNetwork(BroadcastEvent.NETWORK_HOME_MAYBE_NO_REGISTER, rlt_sn);
		}
	}

	private synchronized void sendNetwork(String detail, String sn) {
		// Suppresses repeats, and sends nothing once closeAll has run.
		if (detail.equals(networkDetail) || !isRun) {
			return;
		}
		networkDetail = detail;
		Logger.getInstance().i(TAG, "sendNetwork", "network = " + detail);
		if (detail.equals(BroadcastEvent.NETWORK_HOME_MAYBE_NO_REGISTER)) {
			BroadcastEvent.sendEvent(BroadcastEvent.NETWORK_TYPE, detail, BroadcastEvent.EXTRA_SN, sn);
		} else {
			BroadcastEvent.sendEvent(BroadcastEvent.NETWORK_TYPE, detail);
		}
		if (detail.equals(BroadcastEvent.NETWORK_HOME_REGISTER) || detail.equals(BroadcastEvent.NETWORK_HOME_MAYBE_NO_REGISTER)) {
			BroadcastEvent.sendEvent(BroadcastEvent.GATEWAY_TYPE, BroadcastEvent.GATEWAY_NORMAL);
		}
	}
}

/*
 * Brings up the RabbitMQ side of the client and shuts it down again. start() first launches a
 * local log UDP server once per process. It then waits for a saved config that holds an access
 * token and calls connect(), which builds one Connection from broker details fetched over HTTP.
 * That connection goes to a LogProducer, which opens its channel at once, and to an
 * MQStreamCustomer thread that subscribes to events. All state is static, so one connection is
 * shared by the whole process, and stop() closes both channels before closing it.
 */
package com.selvemex.smarthome.rabbitmq;

import android.util.Log;

import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.rabbitmq.log.LogProducer;
import com.selvemex.smarthome.rabbitmq.log.LogUdpServer;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONArray;

public class MQRunService {

    private static final String className = MQRunService.class.getSimpleName();

    /**
     * Shared by the producer and the consumer. It is written by connect() and cleared by stop()
     * only when close() succeeds.
     */
    private static Connection connection;
    private static LogProducer logProducer;
    private static MQStreamCustomer mqStreamCustomer;
    /**
     * Created on the first start(). stop() never shuts it down, so later start() calls reuse the
     * same server.
     */
    private static LogUdpServer logUdpServer = null;

    /**
     * Blocks and polls every 3 s for as long as the config file is missing or has no access token.
     * Returns true once the consumer thread has started, and false if any setup step throws or the
     * wait is interrupted.
     */
    public static boolean start(){
        Log.i("SmartHomeClient", "MQRunService.start(): ");
        if( logUdpServer == null ) {
            logUdpServer = new LogUdpServer();
            logUdpServer.start();
        }
        while(true) {
            boolean flagFile = ConfigFileManage.existFile();
            Log.i("SmartHomeClient", "MQRunService.start(): , flagFile = " + flagFile + ", SDKConfig.sn = " + SDKConfig.sn);
            if( flagFile ) {
                // sn is blanked and reloaded while holding the SDKConfig lock. Readers that take
                // the same lock therefore see sn either before or after the whole reload, never
                // the blank in between.
                synchronized (SDKConfig.class) {
                    SDKConfig.sn = null;
                    SmartHomeHelper.getFileContent();
                }
                Log.i("SmartHomeClient", "MQRunService.start(): after getFileContent(), SDKConfig.sn = " + SDKConfig.sn);
                // A file without an access token counts as absent, so the loop sleeps and checks
                // again.
                if (SDKConfig.accessToken == null) {
                    flagFile = false;
                }
            }
            if( !flagFile ) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            } else  {
                try {
                    // connect() must finish first. Both objects copy the connection field when it
                    // is assigned to them, so they would otherwise receive whatever value it held
                    // before.
                    connect();
                    logProducer = new LogProducer();
                    logProducer.connection = connection;
                    logProducer.startChannel();
                    mqStreamCustomer = new MQStreamCustomer();
                    mqStreamCustomer.connection = connection;
                    // Thread.start() runs run() on a new thread. Errors during subscription are
                    // handled there and do not change the true returned below.
                    mqStreamCustomer.start();
                    Logger.getInstance().i(className, "start", "MQService启动成功");
                    Log.i("SmartHomeClient", "MQRunService.start(): success");
                    return true;
                } catch (Exception e) {
                    Logger.getInstance().e(className, "start", "MQService启动失败", e);
                    Log.i("SmartHomeClient", "MQRunService.start(): failed");

                    return false;
                }
            }
        }
    }

    /**
     * Closes the channels before the connection and ignores close errors. connection is reset to
     * null only if close() does not throw. Two stops at once (two restarts) take turns: a second
     * close of the shared channel mid-RPC would leave that RPC waiting for a reply that never comes.
     */
    public static synchronized void stop(){
        Log.i("SmartHomeClient", "MQRunService.stop(): start");
        if (mqStreamCustomer != null)
            mqStreamCustomer.closeChannel();
        if (logProducer != null)
            logProducer.closeChannel();
        try {
            if (connection != null)
                connection.close();
            connection = null;
        }catch (Exception e) {

        }
        Logger.getInstance().i(className, "stop", "MQService停止成功");
        Log.i("SmartHomeClient", "MQRunService.stop(): end");
    }

    /**
     * Loops until a Connection exists. A nonzero HTTP code waits 3 s and asks the server again.
     * Any exception, including one thrown while sleeping, is rethrown as a RuntimeException.
     */
    private static void connect(){
        while(true) {
            String mqhost = null;
            String mqport = null;
            String mqvhost = null;
            String mqusername = null;
            String mqpassword = null;
            try{
                String url = SDKConfig.eurl + "/cloud/serveripservice/apprabbitmqs?";
                Log.i("SmartHomeClient", "connect(): url ＝ " + url);
                HTTPResponseData httpResponseData = HttpClient.get(url);
                Log.i("SmartHomeClient", "connect(): httpResponseData ＝ " + httpResponseData);
                // Code 0 means success. The body is read as a JSON array of broker entries, and
                // only the first entry is used.
                if (httpResponseData.code == 0) {
                    String mqInfo = httpResponseData.message;
                    try{
                        JSONArray json = new JSONArray(mqInfo);
                        if (json.length() > 0) {
                            mqhost = json.getJSONObject(0).getString("host");
                            mqport = json.getJSONObject(0).getString("port");
                            mqusername = json.getJSONObject(0).getString("username");
                            mqpassword = json.getJSONObject(0).getString("password");
                            mqvhost = json.getJSONObject(0).getString("vhost");
                        }
                    }catch (Exception es) {
                        Log.e(className, "connect(): mqInfo = " + mqInfo, es);
                    }

                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setHost(mqhost);
                    factory.setPort(Integer.valueOf(mqport));
                    factory.setVirtualHost(mqvhost);
                    // Connect timeout is 3000 ms and the heartbeat is 15 s. Automatic recovery
                    // lets the client library reopen the connection and its channels after a
                    // network drop.
                    factory.setConnectionTimeout(3000);
                    factory.setUsername(mqusername);
                    factory.setPassword(mqpassword);
                    factory.setRequestedHeartbeat(15);
                    factory.setAutomaticRecoveryEnabled(true);

                    // Retries every 3 s without limit against the same broker details. It is left
                    // only on success, or when an interrupt during the sleep escapes through the
                    // outer catch.
                    while (true) {
                        try {
                            connection = factory.newConnection(); //建立socket链接
                            break;
                        } catch (Exception e) {
                            Log.e(className, "connect(): mqhost = " + mqhost + ", mqport = " + mqport + ", mqvhost = " + mqvhost + ", mqusername = " + mqusername);
                            Logger.getInstance().e(className, "connect", "MQService建立连接失败", e);
                            Thread.sleep(3000);
                        }
                    }
                    Log.i("SmartHomeClient", "connect(): end");
                    break;
                } else {
                    Thread.sleep(3000);
                }
            }catch (Exception e) {
                Logger.getInstance().e(className, "connect", "MQService连接失败", e);
                throw new RuntimeException(e);
            }
        }
    }

}

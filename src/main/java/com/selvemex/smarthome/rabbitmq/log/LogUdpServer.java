/*
 * Runs as a thread that receives UDP datagrams on MQConfig.logListenPort and writes each one's
 * text to the disk log, so other devices on the LAN can log through this one. If the socket cannot
 * bind, the thread logs the error and ends. Receive errors are swallowed and the loop continues
 * while flag stays true; the finally block closes the socket once the loop exits.
 */
package com.selvemex.smarthome.rabbitmq.log;

import android.util.Log;

import com.selvemex.smarthome.log.DiskLog;
import com.selvemex.smarthome.rabbitmq.MQConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 接收局域网内其它设备通过socket发来的日志<br>
 *
 */
public class LogUdpServer extends Thread {

    private boolean flag = true;
    private DatagramSocket socket = null;

    @Override
    public void run() {
        // 10 KB buffer: receive truncates a longer datagram to this size, so its tail is lost.
        byte[] b = new byte[1024 * 10];
        DatagramPacket dp = new DatagramPacket(b, b.length);
        try {
            try {
                socket = new DatagramSocket(MQConfig.logListenPort);
                Log.i("LogUdpServer", "LogUdpServer starting.... with port=" + MQConfig.logListenPort);
            } catch (Exception e) {
                Log.e("LogUdpServer", "run error:", e);
                return;
            }
            while (flag) {
                try {
                    socket.receive(dp);
                    // Only getLength bytes are decoded, because the buffer is reused and may still
                    // hold bytes from an earlier, longer packet; the platform default charset
                    // applies.
                    String receStr = new String(dp.getData(), 0, dp.getLength());
                    DiskLog.getInstance().log(receStr);
                } catch (Exception e) {
                }
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

}

/*
 * Turns status reports from the VPN engine into app-wide connection broadcasts and log lines. Each
 * call matches the status string against four cases, and a successful connection also points
 * SDKConfig.host at the gateway's VPN address. A static counter shared across calls tracks
 * consecutive TLS-error reconnects, so that only a run of them is reported as a gateway failure;
 * every other matched case clears it.
 */
package com.selvemex.smarthome.openvpnclient;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.util.SmartHomeHelper;

public class EventCallback{

    private static final String className = EventCallback.class.getName();
    /**
     * Only processEvent resets or increments this; a status that matches none of the cases leaves
     * it unchanged.
     */
    private static int failedNum = 0;// 记录连接失败次数

    /**
     * status must be non-null because equals is called on it; detailstatus and logmessage are only
     * dereferenced in the reconnecting case.
     */
    public static void processEvent(String status, String detailstatus,
                                    String logmessage) {

        Logger.getInstance().i(className,"processEvent",
                "status=" + status + "  detailstatus=" + detailstatus
                        + "   logmessage=" + logmessage);
        if (status.equals("LEVEL_CONNECTED")) {// 成功建立VPN
            failedNum = 0;
            BroadcastEvent.sendEvent(BroadcastEvent.CONNECT_TYPE,
                    BroadcastEvent.CONNECT_SUCCESS);

            SDKConfig.host = SmartHomeHelper.getGatewayVPNIp();

            Logger.getInstance().i(className,"processEvent",
                    "VPN连接成功.....");

        } else if (status.equals("LEVEL_AUTH_FAILED")) {// 验证失败
            failedNum = 0;
            BroadcastEvent.sendEvent(BroadcastEvent.CONNECT_TYPE,
                    BroadcastEvent.CONNECT_VPN_FAILED);

            Logger.getInstance().i(className,"processEvent",
                    "VPN认证失败(可能此用户已被删除).....");

        } else if (status.equals("LEVEL_NOTCONNECTED")) {// 重试到一定次数

            failedNum = 0;
            BroadcastEvent.sendEvent(BroadcastEvent.CONNECT_TYPE,
                    BroadcastEvent.CONNECT_VPN_CLOSED);

            Logger.getInstance().i(className,"processEvent",
                    "vpn已关闭(超过最大次数).....");

        } else if(status.equals("LEVEL_CONNECTING_NO_SERVER_REPLY_YET") && detailstatus.equals("RECONNECTING")){

            if(logmessage.indexOf("tls-error")>-1){// 连续5次tls错误视为网关连接失败
                failedNum++;
                // Trace: four tls-error reconnects raise the count to 4 with no event; the fifth
                // reaches 5, sends the gateway failure and restarts the count at 0.
                if(failedNum==5){
                    failedNum = 0;
                    BroadcastEvent.sendEvent(BroadcastEvent.CONNECT_TYPE,
                            BroadcastEvent.CONNECT_GATEWAY_FAILED);
                }
            }else{
                failedNum = 0;
                BroadcastEvent.sendEvent(BroadcastEvent.CONNECT_TYPE,
                        BroadcastEvent.CONNECT_VPN_RECONNECTING);
                Logger.getInstance().i(className,"processEvent",
                        "VPN重连中.....");
            }

        }
    }

}

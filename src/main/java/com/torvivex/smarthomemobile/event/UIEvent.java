/*
 * Base for the event handlers. It shares the log tag and the routine that stores an inbox message
 * and updates the unread badge. receiveNewMsg saves the message first and stops if saving fails,
 * so the unread count only grows for messages that were stored.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;
import android.util.Log;

import com.selvemex.android.util.MsgUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.page.MessagePage;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.MyApplication;

public class UIEvent {

    protected static final String TAG = UIEvent.class.getSimpleName();

    public static void receiveNewMsg(Context ctx, String msg, String time, String name, String location, String level) {
        try {
            // 保存接收消息
            boolean isSave = MsgUtil.saveMsg(ctx.getApplicationContext(), time, msg, name, location, level);
            if (!isSave) {
                return;
            }

            // 收件箱红色圆点数量
            Log.i(TAG, "receiveNewMsg(): isSave = " + isSave + ", MyApplication.isForeground = " + MyApplication.isForeground);
            int msgNumber = SettingUtil.getInt(ctx.getApplicationContext(), "new_msg");
            // The count is incremented first and then capped at 200: a stored 5 becomes 6, while a
            // stored 200 becomes 201 and is written back as 200.
            msgNumber = (++msgNumber > 200) ? 200 : msgNumber;
            SettingUtil.putInt(ctx.getApplicationContext(), "new_msg", msgNumber);

            // ctx is cast to MainActivity only in the foreground, so background callers may pass
            // any Context. In the foreground the badge and an open message page refresh at once;
            // otherwise the stored count waits.
            if (MyApplication.isForeground) {
                ((MainActivity) ctx).updateNewMsg(msgNumber);

                // 如果当前页面是消息页面，则刷新之（通知消息列表有更新）
                if (AbstractPage.getCurrentPage() instanceof MessagePage) {
                    AbstractPage.getCurrentPage().onReceive(0, "receive_new_msg");
                }
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "receiveNewMsg(): e = ", e.getMessage());
        }
    }

}

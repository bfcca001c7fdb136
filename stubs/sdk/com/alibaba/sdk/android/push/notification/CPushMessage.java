/*
 * Stand-in for com.alibaba.sdk.android.push.notification.CPushMessage (Aliyun push SDK): one
 * pushed message (not a notification), as MessageReceiver.onMessage receives it.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {

    private String messageId;
    private String title;
    private String content;

    public CPushMessage(String messageId, String title, String content) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

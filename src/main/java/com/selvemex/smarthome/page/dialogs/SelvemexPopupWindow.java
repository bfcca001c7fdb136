/*
 * Popup window that inflates the given layout, sizes its height to the content and sets its width
 * to 80% of the default display width; a 1080 px wide display gives 864 px.
 */
package com.selvemex.smarthome.page.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class SelvemexPopupWindow extends PopupWindow {
    private Context mContext;

    public SelvemexPopupWindow(Activity mContext, int layout) {
        this.mContext = mContext;
        setOutsideTouchable(true);
        View view = View.inflate(mContext, layout, null);
        setContentView(view);
        Window dialogWindow = mContext.getWindow();// 获得dialog的window窗口
        WindowManager m = mContext.getWindowManager();// 获得窗口管理器
        Display d = m.getDefaultDisplay();
        dialogWindow.getAttributes();// 获得对话框当前的参数值
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setWidth((int) (d.getWidth() * 0.8));
        // Focusable, so the popup receives key events while it is shown.
        setFocusable(true);
    }
}

/*
 * Shows a custom-layout dialog whose window size and gravity come from setters, then hands the
 * dialog to a DialogCall so it can wire up its views. The setters must run before the dialog is
 * first shown, because onCreate reads mwidth, mheight and CUSTOM_DIRECTION once at creation. A
 * width or height left unset stays 0 and is written into the window attributes as 0.
 */
package com.selvemex.smarthome.page.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.selvemex.smarthome.page.dialogs.calls.DialogCall;

public class SelvemexDialog extends Dialog {

    private Activity context;
    private int layout;
    private DialogCall call;
    private int mwidth;
    private int mheight;
    /**
     * Bottom unless setGravityDirection changes it before creation.
     */
    private int CUSTOM_DIRECTION = Gravity.BOTTOM;

    public SelvemexDialog(Activity context,
                         int theme, int layout, DialogCall call) {
        super(context, theme);
        this.context = context;
        this.layout = layout;
        this.call = call;
    }

    public SelvemexDialog(Activity context, int layout,
                         DialogCall call) {
        super(context);
        this.context = context;
        this.layout = layout;
        this.call = call;
    }

    public void setGravityDirection(int Gravity) {
        this.CUSTOM_DIRECTION = Gravity;
    }

    public void setWidth(int width) {
        mwidth = width;
    }

    public void setHeight(int height) {
        mheight = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because Android needs window
        // features set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);

        Window dialogWindow = this.getWindow();// 获得dialog的window窗口
        // A transparent window background means only the layout's own drawing is visible.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager m = context.getWindowManager();// 获得窗口管理器

        m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();// 获得对话框当前的参数值
        p.width = mwidth;
        p.height = mheight;
        p.gravity = CUSTOM_DIRECTION;
        dialogWindow.setAttributes(p);

        // Not cancelable, so the back key and outside taps do not close it; the layout must offer
        // its own way to dismiss.
        this.setCancelable(false);
        // Runs last, so the callback can find views in the inflated layout.
        call.call(this);
    }
}

/*
 * Shows a floating step for adding a gateway: scaled hints and a confirm check that must be ticked
 * before moving on. OnLoadpage inflates and scales the layout, styles the body and OK button, and
 * wires the back and OK clicks. OK exits this floating page and then loads GWSearchPage. Unlike
 * FeedbackPage, close only restores the previous current page and keeps the singleton, so later
 * getInstance calls return the same object.
 */
package com.selvemex.smarthome.page;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

/**
 * 功能描述：添加网关页面
 */
public class GWAddPage extends FloatPage implements View.OnClickListener {
    private String TAG = GWAddPage.class.getSimpleName();
    /**
     * Created on the first getInstance call; nothing in this class clears it.
     */
    private static GWAddPage instancePage;
    private AbstractPage previousPage;
    private RadioButton rbCheck;

    //单例对象
    public static GWAddPage getInstance() {
        if(instancePage == null) {
            instancePage = new GWAddPage();
        }
        return instancePage;
    }

    private GWAddPage() {

    }

    @Override
    public void ConfigurationChanged(int status) {

    }

    //初始化页面构建
    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saves the page that was current and makes this one current; close puts the saved page
        // back.
        previousPage = currentPage;
        currentPage = this;
        View div = activity.getLayoutInflater().inflate(R.layout.gw_add, null);
        activity.addView(div);
        //适配分辨率
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_title_div));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_title_back));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_title_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_body));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_icon1));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_hint1));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_icon2));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_hint2));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_hint3));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_hint4));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_hint5));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_check));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.gwadd_ok));
        //设置布局
        ViewUtil.setBackground(div.findViewById(R.id.gwadd_body), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(div.findViewById(R.id.gwadd_ok), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));
        // The check box is looked up once here and read on each OK click.
        rbCheck = div.findViewById(R.id.gwadd_check);
        //设置侦听事件
        div.findViewById(R.id.gwadd_title_back).setOnClickListener(this);
        div.findViewById(R.id.gwadd_ok).setOnClickListener(this);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {

    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {

    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Only the current page is restored; the singleton and its instanceMap entry stay in
        // place.
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int id, Object obj) {

    }

    //按钮侦听事件
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.gwadd_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.gwadd_ok) {
            // Blocks the next step until the box is ticked. A null rbCheck (OnLoadpage not yet
            // run) lets the click through.
            if(rbCheck != null && !rbCheck.isChecked()) {
                ToastUtil.showToast(floatActivity, R.string.pls_finish_operation);
                return;
            }
            // Exits this floating page first, then starts GWSearchPage as a new floating page; a
            // load failure is only printed.
            floatActivity.exit();
            try {
                GWSearchPage.getInstance().load(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

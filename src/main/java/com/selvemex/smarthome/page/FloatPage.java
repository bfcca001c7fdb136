/*
 * Base for pages shown inside FloatActivity. Each instance registers itself in the static
 * instanceMap under its hashCode when constructed. load starts FloatActivity with that hashCode as
 * the "hashCode" extra, which ties the activity back to the page. Subclasses build their UI in
 * OnLoadpage and inherit empty defaults for close, callback, onResultPermissions and back.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述：浮动界面基类
 */
public abstract class FloatPage extends AbstractPage {
    /**
     * Keyed by hashCode; entries stay until a subclass removes them, as FeedbackPage.close does.
     */
    public static Map<Integer, FloatPage> instanceMap = new HashMap<Integer, FloatPage>();
    public FloatActivity floatActivity;
    public Point point = new Point();
    protected Object data;

    public FloatPage() {
        instanceMap.put(this.hashCode(), this);
    }

    //加载浮动页面
    @Override
    public void load(Object obj) throws Exception {
        // Keeps the argument for the subclass to read later; the second overload does the same but
        // starts from the given activity instead of AbstractPage.getActivity().
        data = obj;

        //增加切换动画
        Intent intent = new Intent(AbstractPage.getActivity(), FloatActivity.class);
        intent.putExtra("hashCode", this.hashCode());
        AbstractPage.getActivity().startActivityForResult(intent, 0);
        AbstractPage.getActivity().overridePendingTransition(R.anim.enteranim1, R.anim.exitanim);
    }

    public void load(Object obj, Activity activity) throws Exception {
        data = obj;

        //增加切换动画
        Intent intent = new Intent(activity, FloatActivity.class);
        intent.putExtra("hashCode", this.hashCode());
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(R.anim.enteranim1, R.anim.exitanim);
    }

    @Override
    public void close() throws Exception {
    }

    //浮动页面的加载
    public abstract void OnLoadpage(FloatActivity fs) throws Exception;

    //横屏竖屏处理
    public abstract void ConfigurationChanged(int status) throws Exception;

    //路由回调
    @Override
    public void callback(Activity activity,int requestCode, int resultCode, Intent data) throws Exception {

    }

    public void onResultPermissions(FloatActivity activity, int requestCode, String[] permissions, int[] grantResults) throws Exception {

    }

    public void back(){

    }
}

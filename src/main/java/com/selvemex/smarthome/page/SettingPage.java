/*
 * Shows a settings page made of a title bar with a back button and notify and show sections, each
 * sized through BaseUtil. OnLoadpage swaps this page in as current while remembering the previous
 * one, inflates the setting layout into the FloatActivity and wires only the back view to onClick.
 * onClick exits through floatActivity, and close() then restores the remembered page as current.
 * The data and message callbacks are empty, so the page requests and handles no data of its own.
 */
package com.selvemex.smarthome.page;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class SettingPage extends FloatPage implements View.OnClickListener {
    private String TAG = SettingPage.class.getSimpleName();

    private static SettingPage instancePage;

	private SettingPage() {
		super();
	}
	
	/**
	 * Creates the single instance lazily; repeated calls reuse it, so previousPage persists
	 * between visits.
	 */
	public static SettingPage getInstance() {
		if (instancePage == null) {
			instancePage = new SettingPage();
		}
		return instancePage;
	}

	/**
	 * Written on each load from currentPage and read by close() to restore it.
	 */
	private AbstractPage previousPage;

    private SelvemexDialog dialog;
    private ImageView ivIcon;
    private TextView tvNickName, tvMobile, tvBirthday, tvSex;

    private Account myAccount;

    @Override
    public void ConfigurationChanged(int arg0) {
    }

    @Override
    public void OnLoadpage(FloatActivity floatAct) throws Exception {
        // Order matters: previousPage must capture currentPage before it is overwritten with this
        // page.
        previousPage = currentPage;
        currentPage = this;
        View view = floatAct.getLayoutInflater().inflate(R.layout.setting, null);
        floatAct.addView(view);
        BaseUtil.setStatusBar(view.findViewById(R.id.statusbar));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_title_div));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_title_back));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_title_text));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_base));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_notify));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_notify_title));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_notify_flag));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_notify_hint));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_show));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_show_title));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_show_flag));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.setting_show_hint));
        // Only the back view gets a listener; the notify and show rows are sized but receive no
        // listener from this class.
        view.findViewById(R.id.setting_title_back).setOnClickListener(this);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
    }

    @Override
    protected void DataResponse(Object result, String requestType) throws Exception {
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Restores the page saved at load time; if the page never loaded, previousPage is null and
        // currentPage becomes null.
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int messageType, Object obj) {
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        // The id check keeps clicks from any other view from exiting the activity.
        if (v.getId() == R.id.setting_title_back) {
            floatActivity.exit();
        }
    }

}

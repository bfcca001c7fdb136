/*
 * Shows a fixed agreement text page with a title bar and an OK button. OnLoadpage builds the
 * views, sizes them and the status bar with BaseUtil, and sets the line spacing of the four hint
 * paragraphs. Both buttons just close the float activity, and close restores the page that was
 * current before. The page makes no data requests.
 */
package com.selvemex.smarthome.page;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class AgreementPage extends FloatPage implements View.OnClickListener {
    private String TAG = AgreementPage.class.getSimpleName();
    private static AgreementPage instancePage = null;
    private AbstractPage previousPage;

    private AgreementPage() {
    }

    public static AgreementPage getInstance() {
        if (instancePage == null) {
            instancePage = new AgreementPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {

    }

    @Override
    public void OnLoadpage(final FloatActivity activity) throws Exception {
        // Remembers the caller so close can restore it, then makes this page current.
        previousPage = AbstractPage.currentPage;
        AbstractPage.currentPage = this;
        View page = activity.getLayoutInflater().inflate(R.layout.agreement, null);
        activity.addView(page);

        // The status bar placeholder view is sized by BaseUtil.
        BaseUtil.setStatusBar(page.findViewById(R.id.statusbar));

        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_title_div));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_title_back));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_title_text));

        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_body));

        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_subtitile));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_hint1));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_hint2));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_hint3));
        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_hint4));

        BaseUtil.setViewLayoutParames(page.findViewById(R.id.agreement_ok));

        // The OK button gets a solid 0xFF5D45DF fill, with the radius value 90 passed unscaled.
        ViewUtil.setBackground(page.findViewById(R.id.agreement_ok), ViewUtil.getBackGround(0xFF5D45DF, 90));

        page.findViewById(R.id.agreement_title_back).setOnClickListener(this);
        page.findViewById(R.id.agreement_ok).setOnClickListener(this);

        TextView textView;
        textView = (TextView) page.findViewById(R.id.agreement_hint1);
        // Each hint paragraph gets extra line spacing of 12 height units scaled by
        // BaseUtil.getHeight. The multiplier of 1.0 leaves the font's own spacing unchanged.
        textView.setLineSpacing(BaseUtil.getHeight(12), 1.0f);
        textView = (TextView) page.findViewById(R.id.agreement_hint2);
        textView.setLineSpacing(BaseUtil.getHeight(12), 1.0f);
        textView = (TextView) page.findViewById(R.id.agreement_hint3);
        textView.setLineSpacing(BaseUtil.getHeight(12), 1.0f);
        textView = (TextView) page.findViewById(R.id.agreement_hint4);
        textView.setLineSpacing(BaseUtil.getHeight(12), 1.0f);
    }

    /**
     * No requests are made, so both data hooks are empty.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Puts the earlier page back as current.
        AbstractPage.currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {

    }

    @Override
    public void onClick(View v) {
        // Back and OK do the same thing: close the float activity.
        if (v.getId() == R.id.agreement_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.agreement_ok) {
            floatActivity.exit();
        }
    }
}

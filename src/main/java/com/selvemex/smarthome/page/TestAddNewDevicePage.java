/*
 * Builds a device-install URL for a user and shows it in an editable field so it can be changed
 * before it is opened in a web page. OnLoadpage takes the user id from the inherited data field,
 * makes this page current while saving the previous one, inflates the testaddnewdevice layout and
 * sizes its views with Base360Util. It then formats a gateway URL with CommUtil.fmtGWUrl and
 * appends fixed installId and userid parameters. Pressing OK reads the field's current text and
 * passes it with display options to LCWebPage.load. The back button exits through floatActivity,
 * and close() restores the saved page.
 */
package com.selvemex.smarthome.page;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.CommUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.util.HashMap;
import java.util.Map;

public class TestAddNewDevicePage extends FloatPage implements View.OnClickListener{
    private String TAG = TestAddNewDevicePage.class.getSimpleName();

    private static TestAddNewDevicePage instancePage;

    private TestAddNewDevicePage(){
        super();
    }

    /**
     * Creates the single instance lazily; later calls return the same object and its fields.
     */
    public static TestAddNewDevicePage getInstance(){
        if(instancePage == null){
            instancePage = new TestAddNewDevicePage();
        }
        return instancePage;
    }

    private AbstractPage previousPage;

    private SelvemexDialog waitingDialog;

    private EditText etUrl;
    @Override
    public void ConfigurationChanged(int orientation) {
    }

    @Override
    public void OnLoadpage(FloatActivity floatAct) throws Exception {
        previousPage = currentPage;
        currentPage = this;
        // The cast requires data to hold a String or null when the page loads; any other type
        // throws ClassCastException out of OnLoadpage. A null value is appended below as the text
        // null.
        String userid = (String) data;

        View view = floatAct.getLayoutInflater().inflate(R.layout.testaddnewdevice, null);
        floatAct.addView(view);
        Base360Util.setStatusBar(view.findViewById(R.id.statusbar));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_title_div));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_title_back));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_title_text));

        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_hint));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_url));
        Base360Util.setViewLayoutParames(view.findViewById(R.id.testaddnewdevice_ok));

        view.findViewById(R.id.testaddnewdevice_title_back).setOnClickListener(this);
        view.findViewById(R.id.testaddnewdevice_ok).setOnClickListener(this);

        etUrl = (EditText)view.findViewById(R.id.testaddnewdevice_url);

        // Parameters are appended to the formatted result with & and no encoding; for userid u42
        // the tail becomes &installId=...&userid=u42.
        String url = CommUtil.fmtGWUrl("/home/jdsmartplug/sse109/index.html#/install", "com.selvemex.smartplug.sse109");
        String installId = "e3f360ca-2020-4393-a3d7-22d394723709";
        url += "&installId=" + installId;
        url += "&userid=" + userid;
        // The field is editable, so the URL sent on OK can differ from the one built here.
        etUrl.setText(url);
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
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int messageType, Object obj) {
        // Messages are only logged; nothing on this page reacts to them.
        Log.i(TAG, "onReceive(): flag = " + messageType + ", data = " + obj);
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        if (v.getId() == R.id.testaddnewdevice_title_back) {
            floatActivity.exit();
        } else if(v.getId() == R.id.testaddnewdevice_ok) {
            try {
                // Reads the field at click time, so edits made after loading are what get sent.
                String url = etUrl.getText().toString();
                Log.i(TAG, "DataResponse(adddevice): url = " + url);

                // Options passed to LCWebPage together with the URL: an empty title, hidetitle set
                // to true and the callback name installed.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("title", "");
                params.put("url", url);
                params.put("hidetitle", true);
                params.put("callback", "installed");
                LCWebPage.getInstance().load(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

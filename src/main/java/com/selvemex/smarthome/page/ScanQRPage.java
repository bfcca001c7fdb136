/*
 * Shows a page that renders a fixed JSON string as a QR code image, with a back button that leaves
 * the page. OnLoadpage records the page that was current, makes this page current, inflates the
 * scanqr layout into the hosting FloatActivity and applies BaseUtil sizing to the title and
 * content views. It then encodes qrInfo with CodeCreator and puts the bitmap in the image view.
 * close() restores the recorded page as current, so OnLoadpage must run before close or
 * currentPage is set to null.
 */
package com.selvemex.smarthome.page;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.karics.library.zxing.encode.CodeCreator;

public class ScanQRPage extends FloatPage implements View.OnClickListener{
    private String TAG = ScanQRPage.class.getSimpleName();

    private static ScanQRPage instancePage;

    private ScanQRPage(){
        super();
    }

    /**
     * Creates the single instance lazily on the first call; later calls return the same object, so
     * fields such as previousPage carry over between loads.
     */
    public static ScanQRPage getInstance(){
        if(instancePage == null){
            instancePage = new ScanQRPage();
        }
        return instancePage;
    }

    /**
     * Set from currentPage on each load; close() puts it back as current.
     */
    private AbstractPage previousPage;

    private ImageView scanqrImage;

    /**
     * Constant text encoded on every load, so each load produces the same code.
     */
    private static final String qrInfo = "{\"c\":\"CN\",\"p\":\"00000000000\",\"s\":\"Netgear_905\",\"t\":\"YOUR_WIFI_PASSWORD\"}";
    @Override
    public void ConfigurationChanged(int orientation) {
    }

    @Override
    public void OnLoadpage(FloatActivity floatAct) throws Exception {
        // Must capture currentPage before the next line overwrites it, or close() could not hand
        // control back.
        previousPage = currentPage;
        currentPage = this;
        View view = floatAct.getLayoutInflater().inflate(R.layout.scanqr, null);
        floatAct.addView(view);
        BaseUtil.setStatusBar(view.findViewById(R.id.statusbar));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.scanqr_title_div));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.scanqr_title_back));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.scanqr_title_text));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.scanqr_image));
        BaseUtil.setViewLayoutParames(view.findViewById(R.id.scanqr_hint));
        view.findViewById(R.id.scanqr_title_back).setOnClickListener(this);
        scanqrImage = view.findViewById(R.id.scanqr_image);
        // Encodes qrInfo into a new bitmap on each load rather than reusing an earlier one.
        Bitmap mBitmap = CodeCreator.createQRCode(qrInfo);
        scanqrImage.setImageBitmap(mBitmap);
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

    }

    @Override
    public void onClick(View v) {

        // In OnLoadpage only the title back view gets this listener, so any other id falls through
        // with no action.
        if (v.getId() == R.id.scanqr_title_back) {
            floatActivity.exit();
        }
    }

    public static final int REQUEST_CODE_SCAN = 100;

}

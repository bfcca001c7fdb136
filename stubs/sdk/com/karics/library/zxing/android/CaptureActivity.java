/*
 * Stand-in for com.karics.library.zxing.android.CaptureActivity (the QR scanner library's camera
 * screen). There is no camera here: the person types the text the camera would have read into
 * capture_input and confirms with return_scan_result. The text goes back with RESULT_OK in the
 * extra "codedContent", as the scanner returns it; capture_title_back or Back leave with
 * RESULT_CANCELED. capture_input_div is the scanner's "enter by hand" control: it leaves and opens
 * the app's InputSnPage, whose back returns to the scanner. Layout R.layout.capture:
 * capture_title_back (View), capture_input (EditText), return_scan_result (View), capture_input_div (View).
 */
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.selvemex.smarthome.page.InputSnPage;
import com.torvivex.smarthomemobile.R;

public class CaptureActivity extends Activity implements View.OnClickListener {

    public static final String DECODED_CONTENT_KEY = "codedContent";

    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        mInput = (EditText) findViewById(R.id.capture_input);
        findViewById(R.id.capture_title_back).setOnClickListener(this);
        findViewById(R.id.return_scan_result).setOnClickListener(this);
        findViewById(R.id.capture_input_div).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.capture_title_back) {
            finish();
        } else if (v.getId() == R.id.capture_input_div) {
            finish();
            try {
                InputSnPage.getInstance().load(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.return_scan_result) {
            String content = mInput.getText().toString();
            // Like a camera that has read nothing yet, an empty field returns nothing.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra(DECODED_CONTENT_KEY, content);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}

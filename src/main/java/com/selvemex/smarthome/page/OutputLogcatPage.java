package com.selvemex.smarthome.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Hidden log page, opened by ten quick taps on MyPage's blank area. "logcat" reads the app's
 * current logcat into the text view, "save" writes the shown text to a file next to the click and
 * error logs (external storage, smarthomemobile/), and "setting" opens the app's system settings,
 * where the storage permission that saving needs is granted. Back closes it.
 */
public class OutputLogcatPage extends FloatPage implements View.OnClickListener {
    private String TAG = OutputLogcatPage.class.getSimpleName();
    private static OutputLogcatPage instancePage = null;
    private AbstractPage previousPage;

    private static final String LOG_PATH = "smarthomemobile/";

    private TextView tvText;

    private OutputLogcatPage() {
    }

    public static OutputLogcatPage getInstance() {
        if (instancePage == null) {
            instancePage = new OutputLogcatPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // The previous page is kept so close() can restore it as the current page.
        previousPage = AbstractPage.currentPage;
        AbstractPage.currentPage = this;
        View page = activity.getLayoutInflater().inflate(R.layout.outputlogcat, null);
        activity.addView(page);

        Base360Util.setViewLayoutParames(page.findViewById(R.id.outputlogcat_logcat));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.outputlogcat_save));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.outputlogcat_setting));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.outputlogcat_text));

        page.findViewById(R.id.outputlogcat_logcat).setOnClickListener(this);
        page.findViewById(R.id.outputlogcat_save).setOnClickListener(this);
        page.findViewById(R.id.outputlogcat_setting).setOnClickListener(this);

        tvText = (TextView) page.findViewById(R.id.outputlogcat_text);
    }

    /**
     * "logcat" reads the log; "save" writes prames[1] to a file. Both run on the worker thread.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = (String) prames[0];
        if (flag.equals("logcat")) {
            pushData(readLogcat(), flag);
        } else if (flag.equals("save")) {
            pushData(saveText((String) prames[1]), flag);
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        // The page may have been closed while the worker ran.
        if (tvText == null) {
            return;
        }
        if (flag.equals("logcat")) {
            tvText.setText((String) result);
        } else if (flag.equals("save")) {
            if (result != null) {
                ToastUtil.showToast(floatActivity, (String) result);
            } else {
                ToastUtil.showToast(floatActivity, R.string.operate_failure);
            }
        }
    }

    /**
     * The app's log so far ("logcat -d"), or the error when it cannot be read.
     */
    private String readLogcat() {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "readLogcat(): e = ", e);
            sb.append(e.toString());
        }
        return sb.toString();
    }

    /**
     * Writes the text to smarthomemobile/logcat_yyyyMMddHHmmss.log on external storage and returns
     * the file's path, or null when it cannot be written.
     */
    private String saveText(String text) {
        try {
            File logPath = new File(Environment.getExternalStorageDirectory(), LOG_PATH);
            if (!logPath.exists()) {
                logPath.mkdirs();
            }
            File file = new File(logPath, "logcat_" + TimeUtil.date2fmt(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".log");
            FileOutputStream fos = new FileOutputStream(file);
            Writer out = new OutputStreamWriter(fos, "UTF-8");
            try {
                out.write(text);
                out.close();
            } finally {
                fos.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saveText(): e = ", e);
            return null;
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        tvText = null;
        AbstractPage.currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.outputlogcat_logcat) {
            execute("logcat");
        } else if (v.getId() == R.id.outputlogcat_save) {
            execute("save", tvText.getText().toString());
        } else if (v.getId() == R.id.outputlogcat_setting) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + floatActivity.getPackageName()));
            try {
                floatActivity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "onClick(setting): e = ", e);
            }
        }
    }
}

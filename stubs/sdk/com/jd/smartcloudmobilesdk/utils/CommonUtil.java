/*
 * Stand-in for com.jd.smartcloudmobilesdk.utils.CommonUtil (JD smart-cloud SDK): reads a JD cloud
 * reply, {"status": "0" | code, "result": ..., "error": {"errorCode": ..., "errorInfo": ...}}.
 * Status "0" is success.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    public static boolean isSuccess(String response) {
        try {
            return "0".equals(new JSONObject(response).optString("status"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * As isSuccess; a failed reply's errorInfo is shown in a toast.
     */
    public static boolean isSuccessWithToast(Context context, String response) {
        if (isSuccess(response)) {
            return true;
        }
        String errorInfo = "";
        try {
            JSONObject error = new JSONObject(response).optJSONObject("error");
            if (error != null) {
                errorInfo = error.optString("errorInfo");
            }
        } catch (JSONException e) {
            errorInfo = "";
        }
        if (!TextUtils.isEmpty(errorInfo)) {
            Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
        }
        return false;
    }
}

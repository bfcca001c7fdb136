/*
 * Stand-in for the JD smart-cloud SDK's login screen, opened by AuthorizeManager.authorize: the
 * person types the JD account (android id text1) and password (text2) and taps 授权并登录
 * (button1). The SDK posts them with the app's client id, redirect address and state to the JD
 * cloud's /oauth/authorize; its redirect to the app's address carries the code and state, which
 * go to the pending AuthorizeCallback, and the screen closes. A refusal is shown on the screen
 * (android id message); Back leaves without an answer.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.utils.Constant;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizeActivity extends Activity implements View.OnClickListener {

    private EditText mAccount;
    private EditText mPassword;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("京东账号授权");
        root.addView(title);
        mAccount = new EditText(this);
        mAccount.setId(android.R.id.text1);
        mAccount.setHint("京东账号");
        root.addView(mAccount);
        mPassword = new EditText(this);
        mPassword.setId(android.R.id.text2);
        mPassword.setHint("密码");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(mPassword);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText("授权并登录");
        ok.setOnClickListener(this);
        root.addView(ok);
        mMessage = new TextView(this);
        mMessage.setId(android.R.id.message);
        root.addView(mMessage);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        final Map<String, Object> form = new LinkedHashMap<>();
        form.put("response_type", "code");
        form.put("client_id", getIntent().getStringExtra("client_id"));
        form.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
        form.put("state", getIntent().getStringExtra("state"));
        form.put("account", mAccount.getText().toString());
        form.put("password", mPassword.getText().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] reply;
                try {
                    reply = NetManager.send(Constant.SERVER_ADDRESS + "/oauth/authorize", NetManager.form(form));
                } catch (Exception e) {
                    reply = new String[]{"0", String.valueOf(e)};
                }
                final String[] r = reply;
                NetManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        answer(r);
                    }
                });
            }
        }, "jd-authorize").start();
    }

    private void answer(String[] reply) {
        if ("302".equals(reply[0]) && reply[1] != null) {
            Uri redirect = Uri.parse(reply[1]);
            AuthorizeCallback callback = AuthorizeManager.getInstance().pending;
            AuthorizeManager.getInstance().pending = null;
            finish();
            if (callback != null) {
                callback.onResponse(redirect.getQueryParameter("code"), redirect.getQueryParameter("state"));
            }
            return;
        }
        String message = reply[1];
        try {
            message = new JSONObject(reply[1]).optString("error_description", reply[1]);
        } catch (Exception e) {
            // not a JD error reply: shown as it came
        }
        mMessage.setText(message);
    }
}

/*
 * Registers a new account from an e-mail, a nickname and a password typed twice. onClick checks
 * the fields in a fixed order, shows a progress dialog and sends the request through
 * MarketAPI.registerUser. The reply arrives in onSuccess as a JSON string. When result is true,
 * the name and token are decoded, stored with the typed e-mail and returned to the caller before
 * finishing; otherwise the server's err_msg is shown. onError only hides the dialog.
 */
package com.calbedor.game.usermanage;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.util.VerifyUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener, View.OnClickListener {

    private static String TAG = "RegisterActivity";
    private TextView mRegisterTip_tv;


    private TextView tv_username, tv_nickname, tv_pwd, tv_pwd_twice;
    /**
     * Captured on each register press; mUsername is read again in onSuccess when the account is
     * stored.
     */
    private String mUsername, mNickname, password, password_twice;

    /**
     * Null when no dialog is showing, since hideProgress sets it back and so can be called
     * repeatedly.
     */
    private ProgressDialog mProgressDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register);

        mRegisterTip_tv = (TextView)findViewById(R.id.register_tip);
        StringUtils.setOtherChannelText(this, mRegisterTip_tv, getString(R.string.register_other_channel));

        tv_username = (TextView) findViewById(R.id.username);
        tv_nickname = (TextView) findViewById(R.id.nickname);
        tv_pwd = (TextView) findViewById(R.id.user_pwd);
        tv_pwd_twice = (TextView) findViewById(R.id.user_pwd_twice);

        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    private void showProgress() {
        createLoginDialog();
        mProgressDialog.show();
    }

    /**
     * Same spinner as the login screen, but cancelling it only logs. The registration request
     * keeps going, and a later onSuccess or onError finds the field null in hideProgress and does
     * nothing to the dialog.
     */
    private void createLoginDialog() {
        mProgressDialog = new ProgressDialog(this);
        if (mProgressDialog != null) {
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.ui_activity_authenticating));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "user cancelling authentication");
                }
            });
        }
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * obj is cast to String, so the response must arrive as the raw body text. An empty body only
     * hides the dialog, and a body that is not JSON is only logged, with no message for the user.
     */
    @Override
    public void onSuccess(int method, Object obj) {
        hideProgress();
        String response = (String) obj;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject authResult = new JSONObject(response);
                boolean result = false;
                String errorMsg = null;
                // A missing or null result counts as false and leads to the err_msg branch.
                if (!authResult.isNull("result")) {
                    result = authResult.getBoolean("result");
                }
                if (result) {
                    String userName = null;
                    String authToken = null;
                    if (!authResult.isNull("mc_access_name")) {
                        userName = authResult.getString("mc_access_name");
                    }
                    if (!authResult.isNull("mc_access_token")) {
                        authToken = authResult.getString("mc_access_token");
                    }
                    Bundle auth = new Bundle();
                    try {
                        // Name and token are each URL-decoded once; if either is missing, the
                        // failure toast is shown and the activity stays open.
                        if (userName != null) {
                            auth.putString("mc_access_name", URLDecoder.decode(userName, "utf-8"));
                        } else {
                            Toast.makeText(RegisterActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (authToken != null) {
                            auth.putString("mc_access_token", URLDecoder.decode(authToken, "utf-8"));
                        } else {
                            Toast.makeText(RegisterActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(RegisterActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Stores the account under the e-mail just registered, then returns the
                    // launching intent with the decoded name and token as extras, as the login
                    // screen does.
                    UserManageUtil.createAccount(auth.getString("mc_access_name"), mUsername,
                            auth.getString("mc_access_token"), this);
                    Intent intent = getIntent();
                    intent.putExtras(auth);
                    this.setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (!authResult.isNull("err_msg")) {
                        errorMsg = authResult.getString("err_msg");
                    }
                    // A failed attempt without err_msg shows nothing.
                    if (!TextUtils.isEmpty(errorMsg)) {
                        // For example "%2541" decodes to "%41" and then to "A".
                        try {
                            // the server sends the message URL-encoded twice
                            Toast.makeText(RegisterActivity.this, URLDecoder.decode(URLDecoder.decode(errorMsg, "utf-8"), "utf-8"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e(TAG, "Error register" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error register" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        hideProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.btn_register:
                mUsername = tv_username.getText().toString();
                mNickname = tv_nickname.getText().toString();
                password = tv_pwd.getText().toString();
                password_twice = tv_pwd_twice.getText().toString();

                // The checks run in this order, and the first failure shows its toast and stops:
                // network, empty e-mail or nickname, e-mail format, nickname format, password
                // format, then the two passwords matching. Only when all pass are the dialog shown
                // and the request sent.
                if (!HttpUtils.isNetworkAvailable(mContext)) {
                    Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mNickname)) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.username_not_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!VerifyUtils.checkEmailFormat(mUsername)) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.email_format), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!VerifyUtils.checkNickame(mNickname)) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.nickname_format), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!VerifyUtils.checkPassword(password)) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.password_format), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The first password has already passed checkPassword, so equality alone validates
                // the second.
                if (!password.equals(password_twice)) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.password_diffrent), Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgress();
                MarketAPI.registerUser(this, this, mUsername, mNickname, password);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still showing when the activity is destroyed.
        hideProgress();
        super.onDestroy();
    }
}

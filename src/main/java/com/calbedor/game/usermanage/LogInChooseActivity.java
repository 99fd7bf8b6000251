/*
 * Signs a user in either with an e-mail address and password posted to the passport server, or by
 * handing off to OpenIDLogInAuthActivity for one of four outside providers. On the password path,
 * handleLogin validates the input and starts UserLoginTask. Its background step calls
 * authenticate, and onAuthenticationResult then runs on the main thread to store the account and
 * return the name and token to the caller. The provider path gets the same two values back in
 * onActivityResult instead. mUsername and mPassword are written before the task starts and read by
 * it, while mAuthTask and mProgressDialog track the one login in flight.
 */
package com.calbedor.game.usermanage;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.util.ConnUtilities;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LogInChooseActivity extends BaseActivity {

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    /**
     * Endpoint that authenticate posts the login form to; a 200 reply is read as a JSON body with
     * result, mc_access_name and mc_access_token.
     */
    public static final String AUTH_URI = "https://passport.gameportal.example/m/nlogon.do";
    private static String TAG = "LogInChooseActivity";
    /**
     * Set while a password login runs so the progress dialog's cancel listener can reach it; set
     * back to null when the task finishes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Copied from the edit fields in handleLogin before the task starts; the background thread
     * reads them, and the e-mail is later stored with the account.
     */
    private String mUsername;
    private String mPassword;

    private TextView mLoginTip_tv;

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    /**
     * Built anew for each login and set back to null once dismissed, so hideProgress can be called
     * more than once without harm.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_choose_activity);
        mLoginTip_tv = (TextView)findViewById(R.id.login_tip);
        StringUtils.setOtherChannelText(this, mLoginTip_tv, getString(R.string.login_other_channel));
        TextView email = (TextView) findViewById(R.id.email);
        // Prefills the e-mail field only when a saved account exists and its bundle has an email
        // key.
        Bundle userInfo = UserManageUtil.getAccountInfo(this);
        if (userInfo != null && userInfo.containsKey("email"))
            email.setText(userInfo.getString("email"));
        TextView sina = (TextView) findViewById(R.id.sina);
        // All four provider views share clickListener, which maps the clicked view id to a login
        // type.
        sina.setOnClickListener(clickListener);
        TextView qq = (TextView) findViewById(R.id.qq);
        qq.setOnClickListener(clickListener);
        TextView renren = (TextView) findViewById(R.id.renren);
        renren.setOnClickListener(clickListener);
        TextView neteasy = (TextView) findViewById(R.id.neteasy);
        neteasy.setOnClickListener(clickListener);

        // The e-mail view is cast to EditText, so the layout's email view must be an EditText or
        // this throws ClassCastException.
        mUsernameEdit = ((EditText) email);
        mPasswordEdit = ((EditText) findViewById(R.id.passwd));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK comes back after OpenIDLogInAuthActivity parsed mc_access_name and
        // mc_access_token from the redirect, and the same extras are passed straight on to this
        // activity's caller; any other result leaves this screen open.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // an outside account carries no e-mail; a typed one (mUsername) is not this account's
            UserManageUtil.createAccount(bundle.getString("mc_access_name"), null,
                    bundle.getString("mc_access_token"), this);
            this.setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // open id provider type passed to OpenIDLogInAuthActivity
            int type = -1;
            switch (view.getId()) {
                case R.id.sina:
                    type = Constants.LOGINTYPE_SINA;
                    break;
                case R.id.qq:
                    type = Constants.LOGINTYPE_QQ;
                    break;
                case R.id.neteasy:
                    type = Constants.LOGINTYPE_NETEASY;
                    break;
                case R.id.renren:
                    type = Constants.LOGINTYPE_RENREN;
                    break;
            }
            // A click on any view not matched above leaves type at -1, so no activity is started.
            if (type > 0) {
                Intent intent = new Intent(LogInChooseActivity.this, OpenIDLogInAuthActivity.class);
                intent.putExtra("com.morncloud.openid.type", type);
                // The request code is not checked in onActivityResult; only the result code
                // decides what happens.
                startActivityForResult(intent, 0);
            }
        }
    };

    public void handleLogin(View view) {
        // Both fields are read fresh on each press, so the task works with what is typed at this
        // moment.
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            Toast.makeText(this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_SHORT).show();
        } else {
            // the user name must be an e-mail address
            String regEx = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            if (!Pattern.matches(regEx, mUsername)) {
                Toast.makeText(this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only with a connection is the dialog shown and the task started; otherwise a toast
            // appears and nothing is sent.
            if (ConnUtilities.getConnStatus(this)) {
                showProgress();
                mAuthTask = new UserLoginTask();
                mAuthTask.execute();
            } else {
                Toast.makeText(this, R.string.no_net_prompt, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Runs authenticate off the main thread, then delivers the result or the cancellation back on
     * the main thread.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            String[] nameAndToken = null;
            try {
                // Any runtime exception from authenticate, such as the IllegalStateException for
                // an unsupported encoding, is logged here and becomes a null result.
                nameAndToken = authenticate(mUsername, mPassword);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return nameAndToken;
        }

        @Override
        protected void onPostExecute(final String[] nameAndToken) {
            // Called only for a task that was not cancelled; a cancelled task goes to onCancelled
            // instead.
            onAuthenticationResult(nameAndToken);
        }

        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }

    private void showProgress() {
        createLoginDialog();
        mProgressDialog.show();
    }

    private void createLoginDialog() {
        mProgressDialog = new ProgressDialog(this);
        if (mProgressDialog != null) {
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.ui_activity_authenticating));
            mProgressDialog.setIndeterminate(true);
            // Cancelable so the back key closes the dialog; the listener below then cancels the
            // running task, and onCancelled clears the state.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "user cancelling authentication");
                    if (mAuthTask != null) {
                        mAuthTask.cancel(true);
                    }
                }
            });
        }
    }

    /**
     * Receives {name, token} from authenticate, or null after an I/O failure or exception. Both
     * entries must be non-null. A rejected login still arrives as a two-element array of nulls,
     * which takes the params[0] branch and shows the failure toast.
     */
    public void onAuthenticationResult(final String[] params) {
        // The task is done, so its reference is dropped and the dialog hidden before any outcome
        // is shown.
        mAuthTask = null;
        hideProgress();
        if (params != null && params.length > 0) {
            Bundle auth = new Bundle();
            try {
                if (params[0] != null) {
                    auth.putString("mc_access_name", URLDecoder.decode(params[0], "utf-8"));
                } else {
                    Toast.makeText(LogInChooseActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                    return;
                }
                if (params[1] != null) {
                    auth.putString("mc_access_token", URLDecoder.decode(params[1], "utf-8"));
                } else {
                    Toast.makeText(LogInChooseActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(LogInChooseActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
                return;
            }
            // Stores the account under the e-mail the user typed, then returns the launching
            // intent with the decoded name and token added as extras.
            UserManageUtil.createAccount(auth.getString("mc_access_name"), mUsername,
                    auth.getString("mc_access_token"), this);
            Intent intent = getIntent();
            intent.putExtras(auth);
            this.setResult(RESULT_OK, intent);
            finish();
        } else {
            Log.e(TAG, "Error authenticating");
            Toast.makeText(LogInChooseActivity.this, R.string.login_activity_loginfail_text_both, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached through onCancelled after the user cancels the dialog; no toast is shown and the
     * screen stays open for another try.
     */
    public void onAuthenticationCancel() {
        Log.i(TAG, "onAuthenticationCancel()");

        mAuthTask = null;

        hideProgress();
    }

    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Static and blocking, so it must run off the main thread. It returns null on an I/O failure.
     * Otherwise it returns a two-element array that holds mc_access_name and mc_access_token only
     * when the status is 200 and the JSON field result is true. A non-200 status, a false or
     * missing result, or unparsable JSON leaves both entries null, and a missing name or token
     * field leaves just that entry null.
     */
    public static String[] authenticate(String username, String password) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        HttpEntity entity;
        params.add(new BasicNameValuePair(PARAM_USERNAME, username));
        params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
        try {
            // The two pairs become a form-encoded body, for example
            // username=a%40b.com&password=pw.
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        HttpPost post = new HttpPost(AUTH_URI);
        post.setEntity(entity);
        HttpResponse resp;
        String[] resultStr = null;
        try {
            // A new client is made per call, so nothing from an earlier login carries over in the
            // client.
            HttpClient httpClient = new DefaultHttpClient();
            resp = httpClient.execute(post);
            // The array is allocated before the status check, so from here the method returns an
            // array unless an IOException is thrown.
            resultStr = new String[2];
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String response = EntityUtils.toString(resp.getEntity());
                try {
                    JSONObject authResult = new JSONObject(response);
                    boolean result = false;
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
                        resultStr[0] = userName;
                        resultStr[1] = authToken;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (resultStr != null && resultStr.length > 0) {
                Log.v(TAG, "Successful authentication");
            } else {
                Log.e(TAG, "Error authenticating" + resp.getStatusLine());
                resultStr = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException when getting authtoken", e);
            return null;
        } finally {
            Log.v(TAG, "getAuthtoken completing");
        }
        return resultStr;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still showing so it does not outlive the activity.
        hideProgress();
        super.onDestroy();
    }
}

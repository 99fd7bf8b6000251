/*
 * Runs a provider's sign-in page in a WebView and turns its final redirect into an activity
 * result. onCreate picks the start page from the type extra and installs MyWebViewClient, which
 * inspects each navigation. A denied-access redirect ends with RESULT_CANCELED, and a redirect
 * whose URL carries mc_access values is parsed into extras and ends with RESULT_OK. Page loads
 * drive a waiting dialog, and a load error is posted through mHandler to show an error dialog that
 * closes the activity.
 */
package com.calbedor.game.usermanage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.util.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class OpenIDLogInAuthActivity extends BaseActivity {

    private static final String TAG = "morncloud";
    /**
     * Limits the waiting dialog to the first page start, so later redirects and pages do not show
     * it again.
     */
    private boolean isFirstShowDialog = false;

    private Dialog mDialog;

    private static final String sinaUrl = "https://api.weibo.com/oauth2/authorize?client_id=YOUR_SINA_CLIENT_ID&response_type=code&display=mobile&redirect_uri=https://www.gameportal.example/openid/auth/sinawb.do?product=mobile";
    private static final String qqUrl = "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=YOUR_QQ_CLIENT_ID&response_type=code&display=mobile&redirect_uri=https://www.gameportal.example/openid/auth/qqwb.do?product=mobile";
    private static final String renrenUrl = "https://graph.renren.com/oauth/authorize?client_id=YOUR_RENREN_CLIENT_ID&display=mobile&response_type=code&scope=publish_feed&redirect_uri=https://www.gameportal.example/openid/auth/renren.do?product=mobile";
    private static final String neteaseUrl = "https://api.t.163.com/oauth2/authorize?client_id=YOUR_NETEASE_CLIENT_ID&response_type=code&display=mobile&redirect_uri=https://www.gameportal.example/openid/auth/nteswb.do?state=mobile";

    private static final String calbedorUrl = "https://passport.gameportal.example/m/login.do";

    /**
     * Builds the dialog once and reuses it; a dismissed dialog is shown again rather than rebuilt.
     */
    private void startWaitDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(OpenIDLogInAuthActivity.this, R.style.waiting);
            mDialog.setContentView(R.layout.waiting);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (!mDialog.isShowing()) {
            mDialog.show();
        }

    }

    private void closeWaitDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Message code 2 is sent by onReceivedError; the error dialog is shown from here once that
     * callback has returned.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    createErrDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.openid_login_activity);

        // When the extra is absent, LOGINTYPE_SINA is used.
        int type = getIntent().getIntExtra("com.morncloud.openid.type", Constants.LOGINTYPE_SINA);
        WebView myWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = myWebView.getSettings();
        // With no cache, the sign-in page is fetched anew each time.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are wiped before loading, so each sign-in starts without an earlier provider
        // session.
        cookieManager.removeAllCookie();
        String url = null;
        switch (type) {
            case Constants.LOGINTYPE_SINA:
                url = sinaUrl;
                break;
            case Constants.LOGINTYPE_QQ:
                url = qqUrl;
                break;
            case Constants.LOGINTYPE_RENREN:
                url = renrenUrl;
                break;
            case Constants.LOGINTYPE_NETEASY:
                url = neteaseUrl;
                break;
            case Constants.LOGINTYPE_CALBEDOR:
                url = calbedorUrl;
                break;
            default:
                break;
        }
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.loadUrl(url);
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs carrying mc_access values are logged as fixed text so the token stays out of
            // the log.
            Log.d(TAG, url.contains("mc_access") ? "auth callback received" : url);
            boolean result = true;
            if (url.contains("error=access_denied")) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else if (url.contains("mc_access")) {
                // For example, a query of mc_access_name=a%40b&mc_access_token=t gives extras
                // mc_access_name "a@b" and mc_access_token "t", which LogInChooseActivity reads in
                // onActivityResult.
                Bundle auth = parseUrl(url);
                Intent intent = new Intent();
                intent.putExtras(auth);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error aborts the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFirstShowDialog == false) {
                isFirstShowDialog = true;
                startWaitDialog();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page, later ones included; dismissing a dialog that is already
            // hidden has no effect.
            closeWaitDialog();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Stops and blanks the failed page, then leaves the error dialog to the handler.
            view.stopLoading();
            view.clearView();
            Message msg = mHandler.obtainMessage(2);
            mHandler.sendMessage(msg);
        }

        /**
         * A URL that java.net.URL cannot parse gives an empty bundle, so the result then carries
         * no name or token.
         */
        private Bundle parseUrl(String url) {
            Bundle bundle = null;
            try {
                URL u = new URL(url);
                bundle = decodeUrl(u.getQuery());
            } catch (MalformedURLException e) {
                bundle = new Bundle();
            }
            return bundle;
        }

        private Bundle decodeUrl(String query) {
            Bundle params = new Bundle();
            if (query != null) {
                String array[] = query.split("&");
                for (String parameter : array) {
                    // The limit of 2 keeps any further '=' in the value, so "a=b=c" becomes key
                    // "a" and value "b=c". A part with no '=' has no v[1], so the
                    // ArrayIndexOutOfBoundsException is caught and that part is skipped, as is the
                    // single empty part from an empty query.
                    String v[] = parameter.split("=", 2);
                    try {
                        params.putString(URLDecoder.decode(v[0], "utf-8"), URLDecoder.decode(v[1], "utf-8"));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            return params;
        }
    }

    private void createErrDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setMessage(getString(R.string.err_info))
                .setIcon(android.R.drawable.stat_notify_error)
                .setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Finishing without setResult leaves the result as
                                // RESULT_CANCELED, so the caller keeps its screen open.
                                finish();
                            }
                        }).create();
        alertDialog.show();
    }
}

/*
 * Checks an update reply from the server and drives the upgrade prompt on the main thread through
 * this Handler's own messages. handleUpdate parses the JSON into the fields version, message,
 * downloadURL and isForceUpdate, then posts ACTION_UPDATE or NO_UPDATE to itself. handleMessage
 * builds the dialog for ACTION_UPDATE and reads those same fields through setAlertContext, so
 * handleUpdate must set them first, and the "update" preferences fill in an empty message or URL.
 * The dialog's buttons call DownloadUtil.load on a new thread and pass this handler in. A message
 * with what 0 and a file path in obj then closes the dialog, opens the package for install and
 * exits the app.
 */
package com.calbedor.game.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.KeleApp;
import com.calbedor.game.R;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.ui.fragment.LeftFragment;
import com.calbedor.game.util.DownloadUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.util.Tools;
import com.calbedor.game.widget.CustomDialog;
import com.calbedor.sdk.ana.common.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClientUpdateHandler extends Handler {
    /**
     * Replaced by a new instance on every ACTION_UPDATE message, so the download-finished branch
     * and the button listeners act on whichever dialog was built last.
     */
    private CustomDialog dialog; // 升级信息弹窗

    private TextView updateMsg;

    private LinearLayout forceUpdate;

    private Context mContext;

    // 升级信息内容
    private String message;
    private String version;

    /**
     * Taken from the server's "forceUpdate" flag. When true, the later-update row is hidden and
     * Back ends the whole process.
     */
    private boolean isForceUpdate = false; //是否强制更新标识
    private String downloadURL;

    private ImageView updateNow;

    /**
     * Message codes this handler posts to itself; handleMessage also treats code 0 as "download
     * finished", which has no constant here.
     */
    private static final int ACTION_UPDATE = 1;
    private static final int NO_UPDATE = 2;

    private LeftFragment mLeftfFragment;

    /**
     * On the force-update path the Back handler casts context to BaseActivity, and the finish path
     * casts its application context to KeleApp, so callers must pass such a context.
     */
    public ClientUpdateHandler(Context context, LeftFragment leftFragment) {
        mContext = context;
        mLeftfFragment = leftFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // 升级信息弹窗，只为提示升级而建，下载完成时关闭的是显示着的这一个
        if (msg.what == ACTION_UPDATE) {
            // Built before the switch because setAlertContext looks up its child views, which
            // needs the dialog to exist.
            dialog = new CustomDialog(mContext, 300, 148,
                    R.layout.custom_dialog, R.style.Theme_dialog);
            setAlertContext();
        }

        switch (msg.what) {
            case ACTION_UPDATE:
                dialog.show();
                mLeftfFragment.refreshUpgradeNew(true);
                break;
            case NO_UPDATE:
                mLeftfFragment.refreshUpgradeNew(false);
                break;
            // msg.obj must carry the downloaded file's path as a String; the cast fails for any
            // other type.
            case 0: //下载完成
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                String filePath = (String) msg.obj;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                // NEW_TASK lets the start succeed even when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

                // The app shuts itself down right after handing the file to the installer.
                KeleApp ctx = (KeleApp) mContext.getApplicationContext();
                Tools.exitApp(ctx, true);
                break;
        }
    }

    /**
     * Binds the dialog's views, picks which button row to show from isForceUpdate, and wires the
     * buttons. It may only be called after dialog has been created.
     */
    private void setAlertContext() {
        updateMsg = (TextView) dialog.findViewById(R.id.update_msg);
        // A handler that never ran handleUpdate has no message, so the notes saved under "message"
        // in the "update" preferences are used; a missing key yields "".
        if (StringUtils.isEmpty(message)) {
            SharedPreferences update = mContext.getSharedPreferences("update", Context.MODE_PRIVATE);
            if (update != null) {
                message = update.getString("message", "");
            }
        }
        updateMsg.setText(message);

        ImageView updateLater = (ImageView) dialog.findViewById(R.id.update_later); // 稍后更新
        updateNow = (ImageView) dialog.findViewById(R.id.update_now);                         // 立即更新
        forceUpdate = (LinearLayout) dialog.findViewById(R.id.update_rl);             // 立即更新
        final LinearLayout update = (LinearLayout) dialog.findViewById(R.id.update_ll);                 // 稍后更新

        // The dialog cannot be dismissed by an outside tap, so the user has to choose a button.
        dialog.setCanceledOnTouchOutside(false);
        if (isForceUpdate) {
            update.setVisibility(View.GONE);
            // Back finishes every activity tracked by the app, destroys DataEngine if an instance
            // exists, then kills the process. Returning false leaves the key unconsumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        BaseActivity f = (BaseActivity) mContext;
                        KeleApp app = (KeleApp) f.getApplication();
                        ArrayList<BaseActivity> list = app.activities;
                        for (BaseActivity activity : list) {
                            activity.finish();
                        }
                        DataEngine instance = DataEngine.getInstanceIfExsit();
                        if (instance != null) {
                            instance.onDestroy();
                        }
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    return false;
                }
            });
        } else {
            // In the optional case only the later/now row stays visible.
            forceUpdate.setVisibility(View.GONE);
        }

        updateLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // 强制更新
        forceUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download only starts when external storage is mounted; otherwise a
                // no-SD-card toast is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The download runs off the UI thread and reports back through this handler.
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadUtil.load(downloadURL, ClientUpdateHandler.this);
                            super.run();
                        }
                    }.start();
                    // The button row is hidden and the text changes to the loading message while
                    // the download runs.
                    forceUpdate.setVisibility(View.GONE);
                    updateMsg.setText(mContext.getResources().getString(R.string.load_update));
                } else {
                    Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
                }
            }
        });

        updateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Falls back to the URL saved under "downloadurl" when the field is
                            // empty. This runs on the worker thread, just before the download
                            // starts.
                            if (StringUtils.isEmpty(downloadURL)) {
                                SharedPreferences update = mContext.getSharedPreferences("update", Context.MODE_PRIVATE);
                                if (update != null) {
                                    downloadURL = update.getString("downloadurl", "");
                                }
                            }
                            DownloadUtil.load(downloadURL, ClientUpdateHandler.this);
                            super.run();
                        }
                    }.start();
                    update.setVisibility(View.GONE);
                    updateMsg.setText(mContext.getResources().getString(R.string.load_update));
                } else {
                    Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * 更新处理，判断是否需要升级
     *
     * @param msg
     */
    public void handleUpdate(String msg) {
        // Any parse error, such as a missing key or malformed JSON, lands in the catch. Neither
        // message is sent then, so the fragment's upgrade marker stays as it was.
        try {
            Log.i("result, ", msg);
            JSONObject jsonObject = new JSONObject(msg);
            if (msg != null) {
                if (jsonObject.length() != 0) {
                    // getString and getBoolean throw when a key is absent, so all four keys are
                    // required.
                    version = jsonObject.getString("latestVersion");
                    message = jsonObject.getString("releaseNotes");
                    downloadURL = jsonObject.getString("downloadURL");
                    isForceUpdate = jsonObject.getBoolean("forceUpdate");

                    String currentVersion = CommonUtil.getVersion(mContext);
                    Log.v("version", "new=" + version + " old=" + currentVersion);
                    // Only a server version that StringUtils.isBigger ranks above the installed
                    // one shows the dialog.
                    if (StringUtils.isBigger(version, currentVersion)) {
                        // The message is queued rather than handled inline, so the dialog is built
                        // on this handler's looper thread.
                        sendEmptyMessage(ACTION_UPDATE);
                        // Saves the version, URL and notes through SharedPreferencesUtils so that
                        // the dialog and download can fall back to them later.
                        SharedPreferencesUtils.saveUpdateInfo(mContext, version,
                                downloadURL, message);
                    } else {
                        sendEmptyMessage(NO_UPDATE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Settings screen with two switches, push notifications and downloading over mobile data, stored
 * in the private "config" preferences, plus an image cache size readout with a clear action. Each
 * switch is a pair of `ImageView`s, one visible at a time; tapping the visible one flips the
 * stored value and swaps them. The cache size is measured in `showCacheSize` and delivered to the
 * UI through `mHandler`, so the same method also works when run on the worker thread after
 * clearing. The top bar offers back, search and download-list navigation, each logged to both
 * analytics agents.
 */
package com.calbedor.game.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.MySearchGameActivity;
import com.calbedor.game.R;
import com.calbedor.game.util.FileSizeUtils;
import com.calbedor.game.util.FileUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SoftwareSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 消息处理
     */
    private static final int CACHE_STATUS = 0x01;

    private SharedPreferences userSetting;
    private TextView mCacheSize;
    private ImageView pushNotifyOn;
    private ImageView pushNotifyOff;
    private ImageView dataworkDownloadOn;
    private ImageView dataworkDownloadOff;
    /**
     * Set by `showCacheSize`; the clear dialog deletes whatever file this holds, which relies on
     * `showCacheSize` having run first from `initSwitch`.
     */
    private File mCacheFile = null;
    /**
     * A no-argument `Handler` binds to the looper of the thread that creates the activity, so
     * `handleMessage` runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case CACHE_STATUS:
                    String cacheSize = (String) msg.obj;
                    if (cacheSize != null) {
                        mCacheSize.setText(cacheSize);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.software_setting);
        // `initSwitch` assigns the switch `ImageView`s that `setListener` then uses, so this order
        // must be kept.
        initTopBar();
        initSwitch();
        setListener();
    }


    private void setListener() {
        pushNotifyOn.setOnClickListener(this);
        pushNotifyOff.setOnClickListener(this);
        dataworkDownloadOn.setOnClickListener(this);
        dataworkDownloadOff.setOnClickListener(this);
        findViewById(R.id.clear_cache_btn).setOnClickListener(this);
    }

    /**
     * 获取缓存的文件大小
     */
    private void showCacheSize() {
        long fileSize = 0;
        try {
            // The image cache (not the download folder); if sizing throws, the displayed size falls
            // back to 0.
            mCacheFile = new File(StreamUtil.DOWNLOAD_IMG_CACHE);
            fileSize = FileSizeUtils.getInstance().getFileSize(mCacheFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String showCache = FileSizeUtils.getInstance().formetFileSize(fileSize);
        // Posting a message instead of setting the text directly lets this method be called from
        // the background clearing thread.
        Message message = mHandler.obtainMessage();
        message.what = CACHE_STATUS;
        message.obj = showCache;
        mHandler.sendMessage(message);
    }

    private void initSwitch() {
        mCacheSize = (TextView) findViewById(R.id.cache_size);
        showCacheSize();// 显示缓存大小

        userSetting = getSharedPreferences("config", MODE_PRIVATE);
        // 移动网络下载
        boolean dataworkdownload = userSetting.getBoolean("dataworkdownload", false);
        // With no saved value this defaults to false, so the "off" icon shows.
        dataworkDownloadOff = (ImageView) findViewById(R.id.datanetwork_download_off);
        dataworkDownloadOn = (ImageView) findViewById(R.id.datanetwork_download_on);
        if (dataworkdownload) {
            dataworkDownloadOn.setVisibility(View.VISIBLE);
            dataworkDownloadOff.setVisibility(View.INVISIBLE);
        } else {
            dataworkDownloadOn.setVisibility(View.INVISIBLE);
            dataworkDownloadOff.setVisibility(View.VISIBLE);
        }

        // 推送通知
        boolean push = userSetting.getBoolean("autopost", true);
        // Push defaults to true when never saved, so the "on" icon shows first.
        pushNotifyOn = (ImageView) findViewById(R.id.push_notify_on);
        pushNotifyOff = (ImageView) findViewById(R.id.push_notify_off);
        if (push) {
            pushNotifyOff.setVisibility(View.INVISIBLE);
            pushNotifyOn.setVisibility(View.VISIBLE);
        } else {
            pushNotifyOff.setVisibility(View.VISIBLE);
            pushNotifyOn.setVisibility(View.INVISIBLE);
        }
    }

    private void initTopBar() {
        ((TextView) findViewById(R.id.title_txt)).setText(R.string.setting_title);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes through `onBackPressed` so the icon behaves exactly like the hardware
                // back key.
                onBackPressed();
            }
        });
        findViewById(R.id.mserch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 友盟埋点-点击搜索
                MobclickAgent.onEvent(SoftwareSettingActivity.this, "search_action", "top_bar");
                // The same event name and label go to both analytics agents.
                UmsAgent.onEvent(SoftwareSettingActivity.this, "search_action", "top_bar");

                Intent intent = new Intent(SoftwareSettingActivity.this,
                        MySearchGameActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.download_manager).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 友盟埋点-点击下载列表
                MobclickAgent.onEvent(SoftwareSettingActivity.this, "download_list_action", "top_bar");
                UmsAgent.onEvent(SoftwareSettingActivity.this, "download_list_action", "top_bar");

                Intent intent = new Intent();
                intent.setClass(SoftwareSettingActivity.this, DownloadListActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // An editor is opened for every click, including clear-cache and unknown ids; committing
        // it with no changes writes nothing new.
        SharedPreferences.Editor settingEditor = userSetting.edit();
        switch (v.getId()) {
            case R.id.push_notify_on:
                // Tapping the visible "on" icon stores false and swaps the icons, so the "off"
                // icon becomes the one that can be tapped next.
                settingEditor.putBoolean("autopost", false);
                pushNotifyOn.setVisibility(View.INVISIBLE);
                pushNotifyOff.setVisibility(View.VISIBLE);
                break;
            case R.id.push_notify_off:
                settingEditor.putBoolean("autopost", true);
                pushNotifyOff.setVisibility(View.INVISIBLE);
                pushNotifyOn.setVisibility(View.VISIBLE);
                break;
            case R.id.clear_cache_btn:
                // 清除所有缓存
                showClearTipDialog();
                break;
            case R.id.datanetwork_download_on:
                settingEditor.putBoolean("dataworkdownload", false);
                dataworkDownloadOn.setVisibility(View.INVISIBLE);
                dataworkDownloadOff.setVisibility(View.VISIBLE);
                break;
            case R.id.datanetwork_download_off:
                settingEditor.putBoolean("dataworkdownload", true);
                dataworkDownloadOff.setVisibility(View.INVISIBLE);
                dataworkDownloadOn.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        // `commit` writes the preferences synchronously on the UI thread.
        settingEditor.commit();
    }

    /**
     * 删除缓存提示框
     */
    private void showClearTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SoftwareSettingActivity.this);
        builder.setTitle(R.string.wipe_cache).setMessage(R.string.confirm_wipe_cache);
        builder.setPositiveButton(R.string.confirm_del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion and re-measuring happen off the UI thread; the new size reaches the
                // text view through `mHandler`.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFile(mCacheFile); // 删除缓存
                        showCacheSize();
                    }
                }).start();
            }
        });
        // A null listener just dismisses the dialog without deleting anything.
        builder.setNegativeButton(R.string.cancel_del, null);
        builder.create().show();
    }
}

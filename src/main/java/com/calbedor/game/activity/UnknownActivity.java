/*
 * Shows a simple screen whose back button closes it, hides the title, download-manager and search
 * views of the shared header, and fills a message by formatting R.string.version_msg with the
 * client version from Utils.getClientVersion. If that lookup throws NameNotFoundException, the
 * stack trace is printed and the text stays as laid out.
 */
package com.calbedor.game.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.page.Utils;

public class UnknownActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unkown);
		findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.title_txt).setVisibility(View.GONE);
		findViewById(R.id.download_manager).setVisibility(View.GONE);
		findViewById(R.id.mserch).setVisibility(View.GONE);
		TextView version = (TextView) findViewById(R.id.version_msg);
		String versionMsg = getResources().getString(R.string.version_msg);
		try {
			String versionnum = Utils.getClientVersion(this);
			version.setText(String.format(versionMsg, versionnum));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}

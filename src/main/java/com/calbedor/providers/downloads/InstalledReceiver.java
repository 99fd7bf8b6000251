/*
 * Keeps the installed-app lists in step with system package broadcasts. On an install, the session
 * is told, and a game already in the product database is saved or updated in "my games" with
 * status "0". On a removal, the package is deleted from "my games" and from the session's
 * installed list.
 */
package com.calbedor.providers.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.GameDetail;

public class InstalledReceiver extends BroadcastReceiver {
	private ProductService mProductService;
	private Session mSession;
	@Override
	public void onReceive(Context context, Intent intent) {
		mProductService = ProductService.getInstance(context);
		mSession = Session.get(context);
		String action = intent.getAction();
		// For package broadcasts, the data URI's scheme-specific part is the bare package name.
		final String packageName = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			mSession.addInstalledApp(packageName);
			// Handler() binds to the looper of the thread running onReceive. The database work
			// therefore runs in a later message, after onReceive has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mProductService.isExistInProductDB(packageName)) {
							GameDetail gameDetail = new GameDetail();
							gameDetail.setPackagerName(packageName);
							gameDetail.setStatus("0");
							// A count of 0 means no row exists yet, so insert. Otherwise update
							// the existing row.
							if (mProductService.isExistInMyGame(packageName)==0) {
								mProductService.saveMyGame(gameDetail);
							}else{
								mProductService.updateMyGame(gameDetail);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			mProductService.deleteFromMyGame(packageName);
			mSession.delInstalledApp(packageName);
		}
	}
}

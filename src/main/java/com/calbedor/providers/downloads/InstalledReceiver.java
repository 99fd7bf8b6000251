package com.calbedor.providers.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.GameDetail;

public class InstalledReceiver extends BroadcastReceiver {
	private ProductService mpProductService;
	private Session mSession;
	@Override
	public void onReceive(Context context, Intent intent) {
		mpProductService = ProductService.getInstance(context);
		mSession = Session.get(context);
		String action = intent.getAction();
		final String packageName = intent.getData().getSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			mSession.addInstalledApp(packageName);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mpProductService.isExistInProductDB(packageName)) {
							GameDetail gameDetail = new GameDetail();
							gameDetail.setPackagerName(packageName);
							gameDetail.setStatus("0");
							if (mpProductService.isExistInMyGame(packageName)==0) {
								mpProductService.saveMyGame(gameDetail);
							}else{
								mpProductService.updateMyGame(gameDetail);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			mpProductService.deleteFromMyGame(packageName);
			mSession.delInstalledApp(packageName);
		}
	}
}

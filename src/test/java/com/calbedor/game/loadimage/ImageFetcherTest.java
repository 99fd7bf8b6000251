package com.calbedor.game.loadimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.calbedor.game.Host;
import com.calbedor.game.R;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.PicUtil;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import com.calbedor.game.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import android.support.v4.app.FragmentActivity;

@RunWith(AppTestRunner.class)
public class ImageFetcherTest {

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
	}

	@Test
	public void aCachedImageIsShownWithoutASecondRequest() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ImageFetcher fetcher = Utils.getImageFetcher(activity, 96, 96, R.drawable.banner_loading_square);
		String url = "http://dfs1.cdn.example/icon/GM_001.png";
		ImageView first = new ImageView(activity);
		ImageView second = new ImageView(activity);
		fetcher.loadImage(url, first, 7);
		for (int i = 0; i < 30 && !(first.getDrawable() instanceof TransitionDrawable); i++) {
			new Host().settle(100);
		}
		Bitmap shown = ((BitmapDrawable) ((TransitionDrawable) first.getDrawable()).getDrawable(1)).getBitmap();
		fetcher.loadImage(url, second, 7);
		assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());
		assertEquals(1, Collections.frequency(StubServer.requests(), "GET dfs1.cdn.example/icon/GM_001.png"));
	}

	@Test
	public void aPictureReadBackFromStorageLeavesNoFileOpen() throws Exception {
		PicUtil.phototempDir = Host.app().getCacheDir() + "/pic/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ImageView view = new ImageView(activity);
		for (int i = 0; i < 2; i++) { // the second time from the stored file
			view.setImageDrawable(null);
			ImageUtils.downloadDrawable(activity, "http://dfs1.cdn.example/icon/GM_002.png", view, false, 4);
			for (int j = 0; j < 30 && view.getDrawable() == null; j++) {
				new Host().settle(100);
			}
		}
		assertEquals(1, Collections.frequency(StubServer.requests(), "GET dfs1.cdn.example/icon/GM_002.png"));
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith("/pic/GM_002.png.jpg"));
		}
	}
}

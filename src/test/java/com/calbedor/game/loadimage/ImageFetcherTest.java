package com.calbedor.game.loadimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.calbedor.game.Host;
import com.calbedor.game.R;
import com.calbedor.stub.StubServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import com.calbedor.game.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
}

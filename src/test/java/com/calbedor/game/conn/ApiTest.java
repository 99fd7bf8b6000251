package com.calbedor.game.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calbedor.game.Host;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import com.calbedor.game.AppTestRunner;
import org.junit.runner.RunWith;

/** The app's request path: MarketAPI, ApiAsyncTask, HttpUtils, the stub server, ApiResponseFactory. */
@RunWith(AppTestRunner.class)
public class ApiTest {

	private final Host host = new Host();
	private Object result;
	private Integer error;

	private final ApiAsyncTask.ApiRequestListener listener = new ApiAsyncTask.ApiRequestListener() {
		public void onSuccess(int actionId, Object obj) {
			result = obj;
		}

		public void onError(int actionId, int errorId) {
			error = errorId;
		}
	};

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
	}

	private void productDetail(String uid) {
		MarketAPI.getProductDetailWithUID(Host.app(), listener, uid);
		for (int i = 0; i < 50 && result == null && error == null; i++) {
			host.settle(100);
		}
	}

	@Test
	public void productDetailArrivesWithTheServersValuesAndTheDeviceLevel() {
		SharedPreferencesUtils.saveModeLevel(Host.app(), "l3");
		productDetail("GM_001");
		ProductDetail detail = (ProductDetail) result;
		assertEquals("星际远征", detail.getName());
		assertEquals("com.example.game.starquest", detail.getPackageName());
		assertEquals("星辰工作室", detail.getDeveloper());
		assertTrue(StubServer.requests().toString(),
				StubServer.requests().contains("GET api.market.example/api/gamecenter/l3/app/GM_001"));
	}

	@Test
	public void unknownProductAndRefusedRequestReachOnError() {
		productDetail("GM_999");
		assertNull(result);
		assertEquals(ApiAsyncTask.BUSSINESS_ERROR, (int) error);
		error = null;
		StubServer.setRefusing(true);
		productDetail("GM_001");
		assertNull(result);
		assertEquals(ApiAsyncTask.BUSSINESS_ERROR, (int) error);
	}

	@Test
	public void networkDownGivesTimeoutError() {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		productDetail("GM_001");
		assertEquals(ApiAsyncTask.TIMEOUT_ERROR, (int) error);
		assertTrue(StubServer.requests().isEmpty());
	}
}

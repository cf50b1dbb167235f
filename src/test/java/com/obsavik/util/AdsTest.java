/*
 * Tests the ad paths against a local HttpServer on a free port that serves JSON ads, XML ads, a
 * PNG icon and beacons, and records every request. They cover the interstitial's 5-minute limit
 * and its Back handling, native ads reaching the core with their icon and device facts, the
 * directly injected DirectTap ad group, and the analytics and Facebook log lines. The server and
 * the static DirectTap group are reset after each test.
 */
package com.obsavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.obsavik.happymall.Game;
import com.obsavik.happymall.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	HttpServer m_cServer;
	String m_szBase;
	/**
	 * Filled by the server's handler thread and read by the test thread. A CopyOnWriteArrayList
	 * lets both happen without locking.
	 */
	final List<String> m_aszRequests = new CopyOnWriteArrayList<String>();

	/** An ad server on this machine: AppLift JSON, Appia XML, a 4x3 icon and an impression beacon. */
	@Before
	public void startAdServer() throws Exception
	{
		// Port 0 lets the system choose a free port. m_szBase is built from the port actually
		// bound, so every URL inside the ad bodies points back here.
		m_cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_szBase = "http://127.0.0.1:" + m_cServer.getAddress().getPort();
		// The icon is 4 by 3 pixels. The expected core lines carry 4, 3 and [12], which equals 4 ×
		// 3.
		Bitmap cIcon = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		cIcon.eraseColor(0xff00aa00);
		ByteArrayOutputStream cPng = new ByteArrayOutputStream();
		cIcon.compress(Bitmap.CompressFormat.PNG, 100, cPng);
		String szJson = "{\"ads\":[{\"beacons\":[{\"url\":\"" + m_szBase + "/imp\"}],\"click_url\":\"http://ads/click\","
			+ "\"title\":\"Shop\",\"description\":\"Fun\",\"icon_url\":\"" + m_szBase + "/icon.png\"}]}";
		String szXml = "<ads><ad><productName>Mall</productName><productThumbnail>" + m_szBase + "/icon.png</productThumbnail>"
			+ "<clickProxyURL>http://ads/go</clickProxyURL><impressionTrackingURL>" + m_szBase + "/imp</impressionTrackingURL></ad></ads>";
		m_cServer.createContext("/", cExchange -> {
			String szPath = cExchange.getRequestURI().getPath();
			m_aszRequests.add(cExchange.getRequestURI().toString());
			// /icon.png gets the PNG and /applift the JSON. Every other path, including /appia and
			// /imp, gets the XML.
			byte[] abyBody = szPath.equals("/icon.png") ? cPng.toByteArray() : (szPath.equals("/applift") ? szJson : szXml).getBytes("UTF-8");
			cExchange.sendResponseHeaders(200, abyBody.length);
			cExchange.getResponseBody().write(abyBody);
			cExchange.close();
		});
		m_cServer.start();
	}

	@After
	public void stopAdServer()
	{
		m_cServer.stop(0);
		// DirectTap's ad group is static, so clearing it keeps it from reaching later tests.
		DirectTap.s_cAds = null;
	}

	@Test
	public void interstitialShowsAtMostOnceIn5MinutesAndBackClosesIt() throws Exception
	{
		MainActivity cMain = Game.start();
		// Sets the interstitial's last-shown time to 0 by reflection, so the 5-minute limit lets
		// the first show through whatever earlier tests did.
		java.lang.reflect.Field cLastShown = ChartboostManager.class.getDeclaredField("s_lTime");
		cLastShown.setAccessible(true);
		cLastShown.setLong(null, 0);
		ViewGroup cContent = cMain.findViewById(android.R.id.content);
		ChartboostManager.ShowInterstitial();
		Game.idle();
		// The interstitial is added as a second child of the content view. Back removes it and is
		// consumed, so the core never hears OnBackPressed.
		assertEquals(2, cContent.getChildCount());
		KeyEvent cBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		cMain.onKeyDown(KeyEvent.KEYCODE_BACK, cBack);
		assertEquals(1, cContent.getChildCount());
		assertFalse(Game.core().contains("OnBackPressed()"));
		// A second call within 5 minutes adds nothing, and Back then reaches the core.
		ChartboostManager.ShowInterstitial();
		Game.idle();
		assertEquals(1, cContent.getChildCount());
		cMain.onKeyDown(KeyEvent.KEYCODE_BACK, cBack);
		assertTrue(Game.core().contains("OnBackPressed()"));
	}

	@Test
	public void nativeAdsCarryDeviceFactsAndReachTheGameCoreWithTheirIcon() throws Exception
	{
		MainActivity cMain = Game.start();
		// The advertising ID arrives asynchronously, and the request URLs must end with it, so the
		// test waits for it first.
		assertTrue(Game.await(() -> null != NativeAdsMgr.GetAdvertisingID()));
		String szAdID = NativeAdsMgr.GetAdvertisingID();
		NativeAdsMgr.TryFetchAds(NativeMain.APPLIFT, m_szBase + "/applift?app=1");
		// The leading 0, 0 are the network and the ad index. The XML ad has no description
		// element, so its line carries null there.
		assertTrue(Game.told("OnReceiveNativeAd(0, 0, [12], 4, 3, Shop, Fun, " + m_szBase + "/imp, http://ads/click)"));
		NativeAdsMgr.TryFetchAds(NativeMain.APPIA, m_szBase + "/appia?app=1");
		assertTrue(Game.told("OnReceiveNativeAd(1, 0, [12], 4, 3, Mall, null, " + m_szBase + "/imp, http://ads/go)"));
		// Device facts are appended after the caller's own query, and the advertising ID comes
		// last under a parameter name that differs per network.
		assertTrue(m_aszRequests.stream().anyMatch(s -> s.startsWith("/applift?app=1&device_model=") && s.endsWith("&android_advertiser_id=" + szAdID)));
		assertTrue(m_aszRequests.stream().anyMatch(s -> s.startsWith("/appia?app=1&device_model=") && s.endsWith("&aaid=" + szAdID)));

		NativeAdsMgr.SendImpressionUrl(NativeMain.APPLIFT, 0, m_szBase + "/imp?n=1");
		assertTrue(Game.await(() -> m_aszRequests.contains("/imp?n=1")));
		// JumpToClickUrl starts an activity whose data is the click URL.
		NativeAdsMgr.JumpToClickUrl(NativeMain.APPLIFT, 0, "http://ads/click");
		assertEquals("http://ads/click", shadowOf(cMain).getNextStartedActivity().getDataString());
	}

	@Test
	public void directTapAdsIconsAndFinishScreen() throws Exception
	{
		ActivityController<MainActivity> cController = Game.start(null);
		DirectTap.s_cAds = new DirectTapAdGroup(new DirectTapAd("Tower", "Build it", m_szBase + "/icon.png", "http://ads/tower"));
		MetapsManager.OnStart(cController.get());
		// The ad group set on DirectTap is picked up by MetapsManager.OnStart and reported as
		// network 3. Given a null URL, JumpToClickUrl then opens the ad's own link.
		assertTrue(Game.told("OnReceiveNativeAd(3, 0, [12], 4, 3, Tower, Build it, ., .)"));
		NativeAdsMgr.JumpToClickUrl(NativeMain.METAPS_NETWORK, 0, null);
		assertEquals("http://ads/tower", shadowOf(cController.get()).getNextStartedActivity().getDataString());

		MetapsManager.ShowDTIcons();
		MetapsManager.HideDTIcons();
		// Hiding after showing leaves the icons shown but invisible. Showing again makes them
		// visible, and pause takes them down.
		assertTrue(DirectTap.Icon.s_bShown && !DirectTap.Icon.s_bVisible);
		MetapsManager.ShowDTIcons();
		assertTrue(DirectTap.Icon.s_bVisible);
		cController.pause();
		assertFalse(DirectTap.Icon.s_bShown);

		MetapsManager.ShowFinishScreen();
		assertTrue(Game.core().contains("ShowCloseUI()"));
	}

	@Test
	public void analyticsTrackTheScreenAndEventsAndFacebookSeesTheActivation()
	{
		ActivityController<MainActivity> cController = Game.start(null);
		AnalyticsManager.logEvent("shop", "item", "hat");
		// When the action is null, the label is dropped too: the hit logs &ea=null and &el=null
		// although "hat" was passed.
		AnalyticsManager.logEvent("shop", null, "hat");
		cController.pause().stop();
		assertTrue(Game.log("GAV3").containsAll(List.of("activityStart " + MainActivity.class.getName(),
			"send {&t=event, &ec=shop, &ea=item, &el=hat}", "send {&t=event, &ec=shop, &ea=null, &el=null}",
			"activityStop " + MainActivity.class.getName())));
		assertTrue(Game.log("FacebookSDK").contains("activateApp YOUR_FACEBOOK_APP_ID"));
	}
}

/*
 * Tests the device-facing helpers on a started MainActivity. It covers version, tablet and ID
 * lookups, the locale table, links to the store, Facebook and other apps, the clipboard and exit.
 * It also covers asset loading, glyph textures, sound effect volume and looping music, screenshots
 * and sharing, and scheduled notifications. Values a test changes for the whole process are put
 * back in finally blocks: the default locale, for one.
 */
package com.obsavik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obsavik.happymall.AssetsManager;
import com.obsavik.happymall.Game;
import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.OpenGLRenderer;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	@Test
	public void deviceFactsAndLocaleTable()
	{
		MainActivity cMain = Game.start();
		assertEquals("1.1.0", MainActivity.GetAppVersionString());
		assertFalse(MainActivity.isTablet(cMain));
		// The "xlarge" screen qualifier makes isTablet true, while the default phone configuration
		// gives false.
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(MainActivity.isTablet(RuntimeEnvironment.getApplication()));
		// Game.start stores ANDROID_ID in secure settings, and with no phone permission GetUDID
		// returns it.
		assertEquals(Game.ANDROID_ID, UrlManager.GetUDID());
		// Once READ_PHONE_STATE is granted and a device ID is set, UrlManager.GetUDID prefers the
		// telephony ID. NativeAdsMgr.GetUDID stays on ANDROID_ID.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) cMain.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("device id first", "356938035643809", UrlManager.GetUDID());
		assertEquals(Game.ANDROID_ID, NativeAdsMgr.GetUDID());
		assertEquals(Build.VERSION.RELEASE, NativeAdsMgr.GetAndroidVersion());
		// The backup path is the public Downloads directory with the given suffix appended as is,
		// so the suffix carries its own leading slash.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/save.dat",
			UrlManager.GetSDCardBackupPath("/save.dat"));
		Locale cDefault = Locale.getDefault();
		try
		{
			// Pairs of default locale tag and expected result: ja gives ja, zh gives zh-Hans,
			// zh-TW gives zh-Hant, th gives th, and fr falls back to en.
			String[][] aaszLocales = { { "ja", "ja" }, { "zh", "zh-Hans" }, { "zh-TW", "zh-Hant" }, { "th", "th" }, { "fr", "en" } };
			for (String[] aszPair : aaszLocales)
			{
				Locale.setDefault(Locale.forLanguageTag(aszPair[0]));
				assertEquals(aszPair[1], UrlManager.GetLocale());
			}
		}
		finally
		{
			// The default locale is shared by the whole JVM, so it is restored for later tests.
			Locale.setDefault(cDefault);
		}
	}

	@Test
	public void linksOpenTheWebStoreFacebookAndOtherApps()
	{
		MainActivity cMain = Game.start();
		UrlManager.GotoStore();
		assertEquals("market://details?id=com.obsavik.happymall", shadowOf(cMain).getNextStartedActivity().getDataString());
		UrlManager.GotoFBPage();
		assertEquals("http://m.facebook.com/100000000000000", shadowOf(cMain).getNextStartedActivity().getDataString());
		PackageInfo cFacebook = new PackageInfo();
		cFacebook.packageName = "com.facebook.katana";
		shadowOf(cMain.getPackageManager()).installPackage(cFacebook);
		UrlManager.GotoFBPage();
		assertEquals("fb://profile/100000000000000", shadowOf(cMain).getNextStartedActivity().getDataString());

		ComponentName cOther = new ComponentName("com.other.game", "com.other.game.Main");
		// CanLaunchApp is true only once the package has an activity with a MAIN and LAUNCHER
		// filter.
		assertFalse(UrlManager.CanLaunchApp("com.other.game"));
		shadowOf(cMain.getPackageManager()).addActivityIfNotPresent(cOther);
		IntentFilter cFilter = new IntentFilter(Intent.ACTION_MAIN);
		cFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(cMain.getPackageManager()).addIntentFilterForActivity(cOther, cFilter);
		assertTrue(UrlManager.CanLaunchApp("com.other.game"));
		// LaunchApp takes a URL whose scheme is the package name. It starts that package's
		// launcher component, here com.other.game.Main, and passes the whole URL as the "url"
		// extra.
		UrlManager.LaunchApp("com.other.game://gift?id=7");
		Game.idle();
		Intent cLaunch = shadowOf(cMain).getNextStartedActivity();
		assertEquals(cOther, cLaunch.getComponent());
		assertEquals("com.other.game://gift?id=7", cLaunch.getStringExtra("url"));

		UrlManager.SendToClipBoard("ID 1234");
		// The clipboard write and the exit only take effect after a looper pass, hence the idle
		// before checking.
		UrlManager.ExitApplication();
		Game.idle();
		ClipboardManager cClipboard = (ClipboardManager) cMain.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ID 1234", cClipboard.getPrimaryClip().getItemAt(0).getText());
		assertTrue(cMain.isFinishing());
	}

	@Test
	public void gameDataLoadsWholeOrInSegments()
	{
		AssetManager cAssets = Game.start().getAssets();
		// mNumRefs counts the AssetManager's open references. Equal counts before and after show
		// that every stream opened here was closed, including the failed lookups.
		int nOpenAssets = ReflectionHelpers.getField(cAssets, "mNumRefs");
		// The file is 1244 bytes. Bytes 8 to 11 of a RIFF WAV header read "WAVE".
		assertEquals(1244, AssetsManager.LoadFile("sounds/se0.wav").length);
		assertArrayEquals("WAVE".getBytes(), AssetsManager.LoadFileSegment("sounds/se0.wav", 8, 4));
		// Offset 1240 plus 8 bytes ends at 1248, past 1244, so the result is null rather than the
		// 4 bytes that exist.
		assertNull("past the end", AssetsManager.LoadFileSegment("sounds/se0.wav", 1240, 8));
		assertNull(AssetsManager.LoadFile("no/such.dat"));
		assertEquals("every asset stream is closed", nOpenAssets, (int) ReflectionHelpers.getField(cAssets, "mNumRefs"));
	}

	@Test
	public void glyphTexturesCarrySizeAndPixelsUpTo128()
	{
		Game.start();
		// The returned array holds width at index 0, height at 1, then width × height pixels from
		// index 2. The loop counts non-zero pixels as ink.
		int[] anTexture = FontManager.GetTextureInfo("W", 0);
		int nWidth = anTexture[0];
		int nHeight = anTexture[1];
		assertTrue(nWidth > 10 && nHeight > 10 && nWidth <= 128 && nHeight <= 128);
		int nInk = 0;
		for (int nIndex = 2; 2 + nWidth * nHeight > nIndex; ++nIndex)
		{
			nInk += (0 != anTexture[nIndex]) ? 1 : 0;
		}
		assertTrue(nInk > 10);
		// With "WWW" and 2 the call must give null, as the test name ties to the 128 limit.
		assertNull(FontManager.GetTextureInfo("WWW", 2));
	}

	@Test
	public void effectsPlayAtTheStreamVolumeAndMusicLoopsUntilPause() throws Exception
	{
		ActivityController<MainActivity> cController = Game.start(null);
		MainActivity cMain = cController.get();
		AudioManager cAudio = (AudioManager) cMain.getSystemService(Context.AUDIO_SERVICE);
		// Effects play at the music stream volume divided by its maximum; with a maximum of 15,
		// level 6 gives 0.4.
		cAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		SoundManager.PlaySE(1);
		SoundManager.PlaySE(2);
		float fRatio = 6f / cAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Effect 1 is recorded under the path "asset1", and "asset0" must not have been played.
		assertEquals(fRatio, ShadowAssetSoundPool.s_cLatest.getPathPlaybacks("asset1").get(0).leftVolume, 0.001f);
		assertFalse(ShadowAssetSoundPool.s_cLatest.wasPathPlayed("asset0"));

		// Each source gets a 1000 ms duration and no preparation delay, so the player is started
		// within the 100 ms the looper is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		java.util.List<android.media.MediaPlayer> acPlayers = new java.util.ArrayList<android.media.MediaPlayer>();
		// The create listener collects each MediaPlayer as it is made, since SoundManager holds
		// its player internally.
		ShadowMediaPlayer.setCreateListener((cPlayer, cShadow) -> acPlayers.add(cPlayer));
		SoundManager.PlayBGM("sounds/se0.wav");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(acPlayers.get(0)).getState());
		assertTrue(acPlayers.get(0).isLooping());
		// Pausing the activity must release the music player, which puts it in the END state.
		cController.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(acPlayers.get(0)).getState());
	}
	@Test
	public void screenshotReadsTheFrameKeepsAndSavesItThenSharePhotoCompletes()
	{
		MainActivity cMain = Game.start();
		// The screenshot is saved as a PNG in the public Pictures directory, which must exist
		// first.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		cRenderer.onSurfaceChanged(Game.gl(), 8, 4);
		// TakeScreenshot only asks for a capture. It happens on the next onDrawFrame, which reads
		// the 8 by 4 frame through glReadPixels, and Game.gl fills that frame red in RGBA order.
		PhotoManager.TakeScreenshot();
		assertFalse(PhotoManager.IsScreenShotTaken());
		cRenderer.onDrawFrame(Game.gl());
		assertTrue(PhotoManager.IsScreenShotTaken() && PhotoManager.IsScreenShotTakenSuccessfully());
		// Every pixel is red, so this checks only that the RGBA bytes land in the right bitmap
		// channels.
		assertEquals("GL's red stays red", Color.RED, PhotoManager.GetScreenshot().getPixel(3, 2));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HappyMallStory.png").length() > 0);

		PhotoManager.SharePhoto("Share", "My mall", "http://example.com");
		// SharePhoto starts a chooser for a result, and the share counts as complete only once
		// that result comes back.
		Intent cChooser = shadowOf(cMain).getNextStartedActivityForResult().intent;
		assertFalse(PhotoManager.IsSharePhotoComplete());
		shadowOf(cMain).receiveResult(cChooser, Activity.RESULT_OK, null);
		assertTrue(PhotoManager.IsSharePhotoComplete());
		PhotoManager.SetPhotoTakenFlag(true);
		// The photo flag is kept in SharedPreferences named "com.obsavik.util" under
		// "photo_taken".
		assertTrue(cMain.getSharedPreferences("com.obsavik.util", 0).getBoolean("photo_taken", false));
	}

	@Test
	public void notificationsAreScheduledWrappedPostedAndClearedOnResume()
	{
		ActivityController<MainActivity> cController = Game.start(null);
		MainActivity cMain = cController.get();
		ShadowAlarmManager cAlarms = shadowOf((AlarmManager) cMain.getSystemService(Context.ALARM_SERVICE));
		// Arguments are text, title, delay in seconds and sound on. The alarm is due 60 s from
		// now, within 1000 ms.
		NotificationsManager.TriggerNotification("Shop is open", "Mall", 60, true);
		ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.peekNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 60000, cAlarm.getTriggerAtMs(), 1000);
		cAlarms.fireAlarm(cAlarm);
		Game.idle();
		// Firing the alarm posts notification 80000, with the given title and text, a sound, and a
		// content intent that opens MainActivity.
		Notification cNote = shadowOf((NotificationManager) cMain.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(80000);
		assertEquals("Mall", shadowOf(cNote).getContentTitle());
		assertEquals("Shop is open", shadowOf(cNote).getContentText());
		assertTrue(null != cNote.sound);
		assertEquals(MainActivity.class.getName(), shadowOf(cNote.contentIntent).getSavedIntent().getComponent().getClassName());
		// Ten more messages leave ten scheduled alarms, one per id as the assertion message
		// states. Pause then resume cancels all of them.
		for (int nIndex = 0; 10 > nIndex; ++nIndex)
		{
			NotificationsManager.TriggerNotification("Msg", "Mall", 60, false);
		}
		assertEquals("ids 80000 to 80009", 10, cAlarms.getScheduledAlarms().size());
		cController.pause().resume();
		assertEquals(0, cAlarms.getScheduledAlarms().size());
	}
}

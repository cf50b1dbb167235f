/*
 * Robolectric tests that drive the splash and MainActivity through the Game helper. They check
 * what reached the game core log, the toasts and the dialogs. Queued main-thread work is run with
 * Game.idle, and slower work is waited on with Game.await or Game.told. MainActivity state is read
 * through its static getters, so it outlives one activity. The battery test therefore puts the
 * level back in a finally block.
 */
package com.obsavik.happymall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obdabex.sdk.SplashActivity;
import com.obsavik.util.GooglePlayBillingManager;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void splashStartsTheGameOnceWhenTheAdReports()
	{
		SplashActivity cSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After a single pass of the main looper, the splash must already have started
		// MainActivity and be finishing.
		Game.idle();
		Intent cNext = shadowOf(cSplash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), cNext.getComponent().getClassName());
		assertTrue(cSplash.isFinishing());
		// Advancing the clock 5 s gives the SplashTimeoutTask its chance to run. Because it checks
		// mainStarted first, no second start may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(cSplash).getNextStartedActivity());
	}

	@Test
	public void lifecycleReachesTheGameCoreAndFrameLoop() throws Exception
	{
		ActivityController<MainActivity> cController = Game.start(null);
		assertTrue(Game.core().containsAll(java.util.List.of("Initialize()", "OnResume()")));
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		GL10 gl = Game.gl();
		// Robolectric has no GL surface, so the test calls the renderer callbacks itself, in
		// order: created, changed, then one frame.
		cRenderer.onSurfaceCreated(gl, null);
		cRenderer.onSurfaceChanged(gl, 64, 32);
		cRenderer.onDrawFrame(gl);
		assertTrue(Game.core().containsAll(java.util.List.of("InitRenderMain()", "RenderGame()")));
		// After pause the renderer must not pass a frame to the core, so the log length is taken
		// here and compared after onDrawFrame.
		cController.pause();
		int nLines = Game.core().size();
		cRenderer.onDrawFrame(gl);
		assertEquals("paused: no frame", nLines, Game.core().size());
		cController.stop().destroy();
		assertTrue(Game.core().containsAll(java.util.List.of("OnPause()", "Release()")));
		// Destroy must also clear the static activity reference.
		assertNull(MainActivity.GetStaticActivity());
	}

	@Test
	public void touchesReachTheGameCore()
	{
		MainActivity cMain = Game.start();
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state. The core
		// gets pointer index 0 and float coordinates, so 10, 20 becomes "OnTouchBegin(0, 10.0,
		// 20.0)".
		cMain.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		cMain.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12, 24, 0));
		cMain.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 24, 0));
		cMain.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertTrue(Game.core().containsAll(java.util.List.of("OnTouchBegin(0, 10.0, 20.0)", "OnTouchMove(0, 12.0, 24.0)",
			"OnTouchEnd(0, 12.0, 24.0)", "OnTouchCancel()")));
	}

	@Test
	public void lowBatteryShowsTheWarningInsteadOfRenderingAndBackFinishes()
	{
		MainActivity cMain = Game.start();
		try
		{
			// Level 9 must count as low battery, and the finally block's level 10 must clear it
			// again.
			cMain.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 9));
			Game.idle();
			OpenGLRenderer cRenderer = MainActivity.GetRenderer();
			// Two frames in a row give a single toast, so the warning is limited to once in 3 s
			// rather than shown every frame. Its text has the same title, space, message form as
			// DisplayDialog's toast.
			cRenderer.onDrawFrame(Game.gl());
			cRenderer.onDrawFrame(Game.gl());
			Game.idle();
			assertEquals("Battery low Battery low", ShadowToast.getTextOfLatestToast());
			assertEquals("once in 3 s", 1, ShadowToast.shownToastCount());
			assertFalse(Game.core().contains("RenderGame()"));
			// While the battery is low, Back finishes the activity itself and is not passed on as
			// OnBackPressed.
			cMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(cMain.isFinishing());
			assertFalse(Game.core().contains("OnBackPressed()"));
		}
		finally
		{
			cMain.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
			Game.idle();
		}
		assertFalse(MainActivity.IsLowBattery());
	}

	@Test
	public void promotionLinkOnTheLaunchIntentGivesDiamondsOnlyWithAMatchingCheck() throws Exception
	{
		// The check value is appended per launch: first "00ff", which must not match, then the
		// value the game logged.
		String szLink = "happymall://quest/4g1k?value1=40&value2=7&check=";
		ActivityController<MainActivity> cController = Game.start(viaSplash(szLink + "00ff"));
		// The game logs the check it expects just before the one it received. The test waits for
		// its own value, then reads the preceding line as the expected check.
		assertTrue(Game.await(() -> Game.log("HappyMall").contains("00ff")));
		java.util.List<String> aszLog = Game.log("HappyMall");
		String szExpected = aszLog.get(aszLog.indexOf("00ff") - 1);
		assertFalse(Game.core().stream().anyMatch(s -> s.startsWith("Receive4G1KPromotion")));
		// newIntent hands the corrected link to the running activity. The core is then told
		// value1, 40.
		cController.newIntent(viaSplash(szLink + szExpected));
		assertTrue(Game.told("Receive4G1KPromotion(40)"));
	}

	/** The intent that the launcher's splash sends on when another app opens this one with a link. */
	private static Intent viaSplash(String szUrl)
	{
		// The link rides in the "url" extra, and the helper returns the intent the splash starts
		// after one looper pass.
		Intent cLaunch = new Intent(Intent.ACTION_MAIN).putExtra("url", szUrl);
		SplashActivity cSplash = Robolectric.buildActivity(SplashActivity.class, cLaunch).setup().get();
		Game.idle();
		return shadowOf(cSplash).getNextStartedActivity();
	}

	@Test
	public void keyboardHandsTheTrimmedTextOrCancel() throws Exception
	{
		Game.start();
		// The expected "abcd" shows the order of steps: " abcdefg" is first cut to 5 characters, "
		// abcd", and then trimmed. Trimming first would give "abcde".
		MainActivity.launchKeyboard(5, "Your name", "OK", "Cancel");
		Game.idle();
		AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText cInput = (EditText) shadowOf(cDialog).getView();
		cInput.setText(" abcdefg");
		cDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		MainActivity.launchKeyboard(5, "Your name", "OK", "Cancel");
		Game.idle();
		// Cancel reports false with empty text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertTrue(Game.core().containsAll(java.util.List.of("OnUserInput(true, abcd)", "OnUserInput(false, )")));
	}

	@Test
	public void messagesShowAToastOrADialogWithOneButton()
	{
		Game.start();
		// DisplayDialog shows a toast of title and message joined by a space.
		// DisplayReceivedDiamonds shows an AlertDialog that cannot be cancelled and whose positive
		// button dismisses it.
		MainActivity.DisplayDialog("Hello", "world");
		GooglePlayBillingManager.DisplayReceivedDiamonds("You got 100", "Diamonds", "OK");
		Game.idle();
		assertEquals("Hello world", ShadowToast.getTextOfLatestToast());
		AlertDialog cDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You got 100", shadowOf(cDialog).getMessage());
		assertFalse(shadowOf(cDialog).isCancelable());
		cDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertFalse(cDialog.isShowing());
	}
}

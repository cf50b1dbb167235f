package com.obsavik.happymall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: starts the game screen as the launcher does, and reads what the stand-in game core
 * (stubs/native) was told.
 */
public class Game
{
	public static final String ANDROID_ID = "a1b2c3d4e5f60718";

	public static ActivityController<MainActivity> start(Intent cIntent)
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		return Robolectric.buildActivity(MainActivity.class, cIntent).setup();
	}

	public static MainActivity start()
	{
		return start(null).get();
	}

	public static List<String> log(String szTag)
	{
		List<String> aszLines = new ArrayList<String>();
		for (ShadowLog.LogItem cItem : ShadowLog.getLogsForTag(szTag))
		{
			aszLines.add(cItem.msg);
		}
		return aszLines;
	}

	/** What the game core was told, one call a line, e.g. "OnTouchBegin(0, 10.0, 20.0)". */
	public static List<String> core()
	{
		return log("HappyMallCore");
	}

	/** Pumps the main looper until the game core was told a line starting with szLine; 30 s at most. */
	public static boolean told(String szLine) throws InterruptedException
	{
		return await(() -> core().stream().anyMatch(s -> s.startsWith(szLine)));
	}

	/** Runs what is due on the main looper. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean await(BooleanSupplier cDone) throws InterruptedException
	{
		for (long lEnd = System.currentTimeMillis() + 30000; !cDone.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > lEnd)
			{
				return false;
			}
			idle();
		}
		return true;
	}

	/** A GL context for the renderer, as Robolectric has no surface: its frame buffer is all red (RGBA). */
	public static GL10 gl()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			for (int nIndex = 0; m.getName().equals("glReadPixels") && ((ByteBuffer) a[6]).limit() > nIndex; ++nIndex)
			{
				((ByteBuffer) a[6]).put(nIndex, (byte) ((1 == nIndex % 4) || (2 == nIndex % 4) ? 0 : 255));
			}
			return null;
		});
	}
}

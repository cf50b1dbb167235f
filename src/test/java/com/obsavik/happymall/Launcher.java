package com.obsavik.happymall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obdabex.sdk.SplashActivity;
import com.obsavik.util.ParseManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the game as a phone would start it, under Robolectric, and prints what
 * the game core was told. Run with: bash stubs/parse-server/server.sh run mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void run() throws Exception
	{
		SplashActivity cSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent cMainIntent = shadowOf(cSplash).getNextStartedActivity();
		System.out.println("SplashActivity ended, starting: " + cMainIntent.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, cMainIntent).setup();
		Game.await(ParseManager::IsLoggedIn);
		System.out.println("Signed in to Parse as: " + ParseManager.GetUserID());
		for (String szLine : Game.core())
		{
			System.out.println("game core <- " + szLine);
		}
	}
}

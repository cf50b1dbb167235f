/* Stand-in for Google Analytics v3's EasyTracker: logs activity start and stop and each hit sent. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker
{
	static final String TAG = "GAV3";
	static EasyTracker s_cInstance = null;

	public static EasyTracker getInstance(Context cContext)
	{
		if (null == s_cInstance)
		{
			s_cInstance = new EasyTracker();
		}
		return s_cInstance;
	}

	public void activityStart(Activity cActivity)
	{
		Log.i(TAG, "activityStart " + cActivity.getClass().getName());
	}

	public void activityStop(Activity cActivity)
	{
		Log.i(TAG, "activityStop " + cActivity.getClass().getName());
	}

	/**
	 * Only logs the hit here; Google Analytics' EasyTracker dispatches it to the Analytics
	 * service.
	 */
	public void send(Map<String, String> cHit)
	{
		Log.i(TAG, "send " + cHit);
	}
}

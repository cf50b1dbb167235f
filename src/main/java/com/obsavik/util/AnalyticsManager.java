/*
 * Forwards activity start and stop to EasyTracker, and sends analytics events through the tracker
 * of the main activity, which is looked up statically.
 */
package com.obsavik.util;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.obsavik.happymall.MainActivity;

public class AnalyticsManager
{
	public static void onStart( Activity cActivity )
	{
		EasyTracker.getInstance(cActivity).activityStart(cActivity);
	}

	public static void onStop( Activity cActivity )
	{
		EasyTracker.getInstance(cActivity).activityStop(cActivity);
	}
	
	public static void logEvent(String szEventID, String szParamKey, String szParamData )
	{
		Activity cActivity = MainActivity.GetStaticActivity();
		if( null != cActivity )
		{
			EasyTracker cTracker = EasyTracker.getInstance(cActivity);
			if( null != cTracker )
			{
				// When no key is given, both key and data are sent as the text "null", so any data
				// passed in is dropped. Events are skipped without notice if no main activity is
				// available.
				if( null == szParamKey )
				{
					szParamKey = "null";
					szParamData = "null";
				}
				
				cTracker.send(MapBuilder.createEvent(szEventID,szParamKey,szParamData,null).build() );
			}
		}
	}
}

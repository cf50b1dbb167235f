/* Stand-in for the Facebook SDK's AppEventsLogger: logs the app's activation. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context cContext, String szAppID)
	{
		Log.i("FacebookSDK", "activateApp " + szAppID);
	}
}

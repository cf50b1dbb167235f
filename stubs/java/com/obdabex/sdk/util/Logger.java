/* Stand-in for the splash ad SDK's logger: writes to android.util.Log. */
package com.obdabex.sdk.util;

import android.util.Log;

public class Logger
{
	static final String TAG = "AdSDK";

	public static void info(String szMsg)
	{
		Log.i(TAG, szMsg);
	}

	public static void logException(Exception e)
	{
		Log.e(TAG, "exception", e);
	}
}

/*
 * Writes debug lines to the Android log under the tag that tests read back.
 */
package com.obsavik.util;

import android.util.Log;

import com.obsavik.happymall.BuildConfig;

public class HLLog
{
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static void Log(String szMsg)
	{
		Log.d("HappyMall", szMsg);
	}
}

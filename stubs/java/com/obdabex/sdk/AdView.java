/*
 * Stand-in for the splash ad SDK's ad view: a plain dark view that never has an ad, and tells its
 * listener so on the main looper.
 */
package com.obdabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obdabex.sdk.util.Logger;

public class AdView extends View
{
	public static void preLoad(Context cContext, String szAppID)
	{
		Logger.info("preLoad " + szAppID + ": no ads to load");
	}

	public AdView(Activity cActivity, AdSize eSize, String szSpotID)
	{
		super(cActivity);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setListener(final AdListener cListener)
	{
		new Handler(Looper.getMainLooper()).post(() -> cListener.onFailedToReceiveAd(this));
	}
}

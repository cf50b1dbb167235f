/* Stand-in for Google Play services: they are always available here. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context cContext)
	{
		return ConnectionResult.SUCCESS;
	}
}

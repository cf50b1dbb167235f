/* Stand-in for the Metaps SDK: it has no finish screen to show, and tells the listener so. */
package com.metaps;

import android.app.Activity;
import android.util.Log;

public class Exchanger
{
	public static void start(Activity cActivity, String szAppID, int nMode, boolean bTest)
	{
		Log.i("Metaps", "start " + szAppID);
	}

	public static void showFinishScreen(Activity cActivity, ExchangerListener cListener, boolean bFinish)
	{
		cListener.onShowNotPossible(cActivity, 0);
	}
}

/* Stand-in for the Metaps SDK: what the exchanger tells the app. */
package com.metaps;

import android.app.Activity;

public interface ExchangerListener
{
	void onShow(Activity cActivity);

	boolean onShowNotPossible(Activity cActivity, int nCause);

	void onStartWaiting(Activity cActivity);

	void onDismiss(Activity cActivity, int nCause);
}

/* Stand-in for the DirectTap SDK: what an ad request tells the app. */
package com.directtap;

public interface DirectTapAdGroupListener
{
	void onReceiveAds(DirectTapAdGroup cAds);

	void onFailedToReceiveAds(int nCause);
}

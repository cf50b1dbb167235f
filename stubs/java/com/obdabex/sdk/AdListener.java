/* Stand-in for the splash ad SDK: what an ad view tells the app. */
package com.obdabex.sdk;

public interface AdListener
{
	void onFailedToReceiveAd(AdView cView);
}

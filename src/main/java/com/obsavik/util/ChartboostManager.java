/*
 * Wraps one shared Chartboost instance, which is created in Initialize, and forwards the main
 * activity's lifecycle calls to it. Every other method does nothing while that instance is null.
 * OnStart also tries to show an interstitial. ShowInterstitial shows at most one every five
 * minutes and skips it when ads are removed.
 */
package com.obsavik.util;

import com.chartboost.sdk.Chartboost;
import com.obsavik.happymall.MainActivity;

public class ChartboostManager
{
	private static Chartboost s_cb = null;
	/**
	 * Wall-clock milliseconds of the last interstitial shown. Starting at zero lets the first
	 * attempt pass the five-minute check.
	 */
	private static long s_lTime = 0;
	
	public static void Initialize(MainActivity cMain)
	{
		try{
			s_cb = Chartboost.sharedChartboost();
			if( null != s_cb )
			{
				String szAppID = "YOUR_CHARTBOOST_APP_ID";
				String szAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
				s_cb.onCreate(cMain, szAppID, szAppSignature, null);		
			}
		}catch(Exception e){
			HLLog.Log("Error occurred:" + e.getMessage() );
		}
	}
	
	public static void OnStart(MainActivity cMain)
	{
		if( null != s_cb )
		{
			s_cb.onStart(cMain);
			s_cb.startSession();
			ShowInterstitial();
		}
	}
	
	public static void OnStop( MainActivity cMain )
	{
		if( null != s_cb )
		{
			try{
				s_cb.onStop(cMain);
			}catch(Exception e){
				HLLog.Log("Error occurred:" + e.getMessage() );		
			}
		}
	}
	
	public static void OnDestroy( MainActivity cMain )
	{
		if( null != s_cb )
		{
			try{
				s_cb.onDestroy(cMain);
			}catch(Exception e){
				HLLog.Log("Error occurred:" + e.getMessage() );		
			}
		}
	}
	
	public static boolean OnBackPressed()
	{
		// Returns false when Chartboost is absent, so the caller handles the back press itself.
		return ( null == s_cb ) ? false : s_cb.onBackPressed();
	}
	
	public static void ShowInterstitial()
	{
		if( null != s_cb )
		{
			MainActivity cMain = MainActivity.GetStaticActivity();
			if( null != cMain )
			{
				//if not purchased games
				if( !NativeMain.IsAdsRemoved(0) )
				{
					long lTime = System.currentTimeMillis();
					boolean bShow = true;
					//update time
					if( lTime < s_lTime )
					{
						s_lTime = lTime;
					}
					else
					{
						long lDiff = lTime - s_lTime;
						//5 minutes at least
						if( 5 * 60 * 1000 > lDiff )
							bShow = false;
						else
							s_lTime = lTime;
					}
					
					if( bShow )
					{
						try{
							s_cb.showInterstitial();
						}catch(Exception e){
							HLLog.Log("Error occurred:" + e.getMessage() );
						}
					}
				}
			}
		}
	}
}

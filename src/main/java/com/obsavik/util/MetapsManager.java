/*
 * Connects two ad SDKs, Exchanger and DirectTap, to the app's main activity and to native code.
 * Initialize starts both SDKs, and OnStart asks DirectTap for one ad. The group of ads arrives in
 * onReceiveAds, which stores it in s_directTapAd and starts an image download per ad. The pixels
 * come back through OnReceiveAdImage and are passed to NativeMain with the ad's title and
 * description, and taps return through OnTapNativeAd using the same index. The icon overlay is
 * built once by ShowDTIcons and then only shown or hidden, until OnPause dismisses it and clears
 * s_cDTIcon.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;

import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.directtap.DirectTapAdGroupListener;
import com.obsavik.happymall.MainActivity;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;

import java.net.URI;

public class MetapsManager implements ExchangerListener, DirectTapAdGroupListener
{
	/**
	 * Single listener object handed to both SDKs, so every callback lands here; it is built when
	 * the class loads.
	 */
	static MetapsManager s_cInstance = new MetapsManager();

	
	/**
	 * Non-null while an icon overlay exists; ShowDTIcons uses it to choose between building a new
	 * overlay and re-showing the current one.
	 */
	private static DirectTap.Icon s_cDTIcon = null;
	/**
	 * Last group delivered by onReceiveAds; OnReceiveAdImage and OnTapNativeAd look ads up in it
	 * by the index given to each image download.
	 */
	private static DirectTapAdGroup s_directTapAd = null;
	
	public static void Initialize(Context context)
	{
		// Both SDKs are started against the static main activity; if it is not available, neither
		// is started.
		MainActivity cMain = MainActivity.GetStaticActivity();		
		if (null != cMain)
		{

			try
			{
		        Exchanger.start(cMain, "YOUR_METAPS_APP_ID", 3, false);
		        
		        new DirectTap.Starter(cMain, "YOUR_DIRECTTAP_APP_ID").setIconPosition(53).start();
		        
			}
	        catch (Exception ex)
	        {
	        	HLLog.Log("Error occurred:" + ex.getMessage());
	        }
	        
		}
		
	}

	public static void OnStart(Context context)
	{
		try
		{
			if(null != s_cInstance) 
			{ 
				// The reply comes asynchronously through onReceiveAds or onFailedToReceiveAds on
				// this same instance.
				new DirectTap.AdsIcon(s_cInstance).setAdNumber(1).get(); /* Request one ad */
			} 				
		}
		catch (Exception ex)
		{
			HLLog.Log("Error occurred:" + ex.getMessage());			
		}
	}

	public static void OnResume()
	{
		
	}
	
	public static void OnPause()
	{
        MainActivity cMain = MainActivity.GetStaticActivity();		
		if (null != cMain)
		{

			try
			{

		        DirectTap.Icon.dismissOverlay();
		        // Clearing the reference makes the next ShowDTIcons build a fresh overlay instead
		        // of only making the dismissed one visible.
		        s_cDTIcon = null;
		        
			}
	        catch (Exception ex)
	        {
	        	HLLog.Log("Error occurred:" + ex.getMessage());
	        }
	        
		}
		
	}
	
	public static void ShowDTIcons()
	{
        MainActivity cMain = MainActivity.GetStaticActivity();		
		if (null != cMain)
		{
			try
			{
				if (null != s_cDTIcon)
				{
					DirectTap.Icon.makeOverlayVisible(true);
				}
				else
				{
					// This runs on the first show and after a pause or a failure: three icons,
					// refreshed every 60 * 1000 = 60000 ms.
					s_cDTIcon = new DirectTap.Icon(cMain);
					if (null != s_cDTIcon)
					{
						s_cDTIcon
						.setIconNumber(3)
						.setRefreshTimeInterval(60 * 1000)
						.setIconOrientation(1)
						.showOverlay();
					}
				}
			}
			catch (Exception ex)
			{
	        	HLLog.Log("Error occurred:" + ex.getMessage());
	        	// After a failure, any partly shown overlay is dismissed and the reference
	        	// cleared, so the next call retries creation from scratch.
	        	try
	        	{
			        DirectTap.Icon.dismissOverlay();			        
	        	}
				catch (Exception ex2)
				{
		        	HLLog.Log("Error occurred:" + ex2.getMessage());
		        }				
				s_cDTIcon = null;
	        }					
		}
	}
	
	public static void HideDTIcons()
	{
		try
		{
			// Only hides the overlay; s_cDTIcon is kept, so ShowDTIcons re-shows it without
			// rebuilding.
			DirectTap.Icon.makeOverlayVisible(false);			
		}
		catch (Exception ex)
		{
        	HLLog.Log("Error occurred:" + ex.getMessage());
        }
	}

	public static void ShowInterstitial()
	{
	}
	
	public static void ShowFinishScreen()
	{
        MainActivity cMain = MainActivity.GetStaticActivity();		
		if (null != cMain)
		{
			try
			{
				// If the SDK cannot show its screen, onShowNotPossible hands closing over to the
				// native close UI.
				Exchanger.showFinishScreen(cMain, MetapsManager.s_cInstance, true);	
			}
	        catch (Exception ex)
	        {
	        	HLLog.Log("Error occurred:" + ex.getMessage());
	        	// When the call throws, the activity is finished directly, so the exit request
	        	// still closes it.
	        	cMain.finish();	            
	        }				
		}
	}
	
	public MetapsManager()
	{
		
	}
	
	@Override
	public void onShow(Activity cActivity)
	{
		
	}

	@Override
	public boolean onShowNotPossible(Activity cActivity, int nCause)
	{
		NativeMain.ShowCloseUI();
		return true;
	}

	@Override
	public void onStartWaiting(Activity cActivity)
	{
		
	}

	@Override
	public void onDismiss(Activity cActivity, int nCause)
	{
		
	}

	@Override
	public void onFailedToReceiveAds(int nCause)
	{
		HLLog.Log("onFailedToReceiveAds:" + nCause);			
	}

	@Override
	public void onReceiveAds(DirectTapAdGroup cAd)
	{
		try
		{
			int nAdNum = cAd.size();
			// Caps the work at one ad, matching the single ad asked for in OnStart: a group of 3
			// still gets an image request for index 0 only.
			if (1 < nAdNum)
			{
				nAdNum = 1;
			}
			
			// Stored before any download starts, so OnReceiveAdImage can find the group when the
			// images arrive.
			s_directTapAd = cAd;
			for (int nIndex = 0; nAdNum > nIndex; ++nIndex)
			{
				
				DirectTapAd cDirectAdNetworkAd = cAd.get(nIndex);
				URI myUri = new URI(cDirectAdNetworkAd.getImageUrl());
				
				AdImageRequestGetter cGetter = new AdImageRequestGetter();
				// Tags the download with network and index; NativeAdsMgr.OnReceiveAdImage uses
				// this same network ID to route the pixels back here.
				cGetter.SetAdNetwork(NativeMain.METAPS_NETWORK, nIndex);
				cGetter.execute(myUri);		
			}			
		}
		catch (Exception ex)
		{
			HLLog.Log("Exception:" + ex.getMessage());
			
		}		
		
	}

	public static void OnReceiveAdImage(int[] anPixels, int uWidth, int uHeight, int nIndex)
	{
		// Drops images that do not fit the current group, for example index 1 when the stored
		// group holds one ad.
		if ((null == s_directTapAd) || (s_directTapAd.size() <= nIndex))
		{
			return;
		}
		
		DirectTapAd cAd = s_directTapAd.get(nIndex);
		if (null == cAd)
		{
			return;
		}

		// Impression and click are passed as "."; NativeAdsMgr.SendImpressionUrl skips this
		// network, and JumpToClickUrl sends its taps to OnTapNativeAd rather than to a URL.
		NativeMain.OnReceiveNativeAd(NativeMain.METAPS_NETWORK, nIndex, anPixels, uWidth, uHeight,
	    		cAd.getName(), cAd.getDescription(), ".", ".");			
	}	
	
	public static void OnTapNativeAd(int nIndex)
	{
		if (null == s_directTapAd)
		{
			return;
		}
		
		DirectTapAd cAd = s_directTapAd.get(nIndex);
		if (null == cAd)
		{
			return;
		}
		
		// The tap is handled by the SDK's ad object, not by opening a URL here.
		cAd.tap();
    }	
}

/*
 * Builds native-ad requests for several networks and dispatches their responses and images to the
 * per-network managers. Initialize looks up the advertising ID on a background thread when Google
 * Play services is available. While that lookup runs, m_cContext is non-null and TryFetchAds only
 * queues requests, at most one per network and four in all; the thread replays the queue on the UI
 * thread once the ID is known. Each sent request gets device model, OS version and either the
 * advertising ID or the ANDROID_ID appended. Impressions and clicks go through URLs, except for
 * METAPS_NETWORK, which is handed to MetapsManager.
 */
package com.obsavik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obsavik.happymall.MainActivity;
import com.obsavik.util.ads.AppLiftNativeMgr;
import com.obsavik.util.ads.AppiaNativeMgr;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class NativeAdsMgr
{
	/**
	 * Also serves as the "lookup pending" flag: it is non-null only from a successful services
	 * check until the background lookup ends.
	 */
	static Context m_cContext = null;
	/**
	 * Once set, later Initialize calls return at once; after a failed lookup it stays null, so a
	 * later call can try again.
	 */
	static String m_szAdvertisingID = null;	

	/**
	 * Parallel arrays with room for 4 entries; only the first m_uUrltoFireNum entries are valid.
	 */
	static String []m_aszUrltoFire = new String[4];
	static int []m_anNetworkID = new int[4];
	static int m_uUrltoFireNum = 0;
	
	public static void Initialize (Context cContext)
	{		
		if (null != m_szAdvertisingID)
		{
			return;			
		}
		
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cContext);
		// Without Play services there is no lookup; with m_cContext null, TryFetchAds sends at
		// once using the ANDROID_ID.
		if (ConnectionResult.SUCCESS != result)
		{
			m_cContext = null;
			return;					
		}

		m_cContext = cContext;

		try
		{
			Thread thread = new Thread(new Runnable() {
		        public void run() {  
		    		try
		    		{
		    			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_cContext);
		    			m_szAdvertisingID = adInfo.getId();		    			
		    			
		    			// Cleared before the replay below, so the replayed TryFetchAds calls send
		    			// their requests instead of queueing them again.
		    			m_cContext = null;

		    			MainActivity cMain = MainActivity.GetStaticActivity();		    			
		    			if (null != cMain)
		    			{
		    				// fire the requests queued while the advertising id was pending
		    				cMain.runOnUiThread(new Runnable() 
		    				{
		    					@Override
		    					public void run() 
		    					{
		    						for (int nIndex = 0; m_uUrltoFireNum > nIndex; ++nIndex)
		    						{
		    							TryFetchAds(m_anNetworkID[nIndex], m_aszUrltoFire[nIndex]);		    							
		    						}
		    						// The replayed calls did not add to the queue, because
		    						// m_cContext was already null, so resetting the count empties
		    						// it.
		    						m_uUrltoFireNum = 0;
		    		            }
		    		        });		    				
		    			}
		    			
		    		}
		    		catch (Exception ex)
		    		{
		    			HLLog.Log("Error:" + ex.getLocalizedMessage());			    			
		    			// With m_cContext cleared, later TryFetchAds calls send at once with the
		    			// ANDROID_ID fallback.
		    			m_cContext = null;
		    		}		            
		        }  
		    });

			thread.start();		
		}
		catch (Exception ex)
		{
			HLLog.Log("Error:" + ex.getLocalizedMessage());
		}		

	}

	static String GetAdvertisingID()
	{
		return m_szAdvertisingID;
	}

	public static void OnReceiveAdImage(Bitmap cBitmap, int nNetworkID, int nIndex)
	{		
		if (null != cBitmap)
		{
			int uWidth = cBitmap.getWidth();
			int uHeight = cBitmap.getHeight();
			
			// Pixels are copied row by row with stride equal to the width, so a 100x50 bitmap
			// gives 5000 ints; a null bitmap is dropped without any callback.
			int []anImageData = new int [uWidth * uHeight];
			cBitmap.getPixels(anImageData, 0, uWidth, 0, 0, uWidth, uHeight);
		   
			switch (nNetworkID)
			{
				case NativeMain.APPLIFT:
					AppLiftNativeMgr.OnReceiveAdImage(anImageData, uWidth, uHeight, nIndex);
					break;
					
				case NativeMain.APPIA:
					AppiaNativeMgr.OnReceiveAdImage(anImageData, uWidth, uHeight, nIndex);
					break;					
					
				case NativeMain.METAPS_NETWORK:
					MetapsManager.OnReceiveAdImage(anImageData, uWidth, uHeight, nIndex);
					break;
					
				default:
					break;
			}
		}
	}	
	
	public static void OnReceiveAdResponse(int nNetworkID, String szResponse)
	{
		// Only APPLIFT and APPIA responses are parsed; any other network ID is ignored.
		switch (nNetworkID)
		{
			case NativeMain.APPLIFT:
				AppLiftNativeMgr.OnReceiveAdResponse(szResponse);
				break;
				
			case NativeMain.APPIA:
				AppiaNativeMgr.OnReceiveAdResponse(szResponse);
				break;			
		}
		
	}
	
	public static void TryFetchAds(int nNetworkID, String szURL)
	{
		// while the advertising id is still being fetched, queue the request
		if (null != m_cContext)
		{
			// A repeat request for a network already queued replaces its URL, so the newest URL
			// wins.
			for (int nIndex = 0; m_uUrltoFireNum > nIndex; ++nIndex)
			{
				if (m_anNetworkID[nIndex] == nNetworkID)
				{
					m_aszUrltoFire[nIndex] = szURL;
					return;
				}
			}
			
			// With four slots full, a request for a fifth distinct network is dropped.
			if (4 <= m_uUrltoFireNum)
			{
				return;
			}
			
			m_anNetworkID[m_uUrltoFireNum] = nNetworkID;
			m_aszUrltoFire[m_uUrltoFireNum] = szURL;
			++m_uUrltoFireNum;
			
			return;
		}

		try
		{
			String szFullURL = szURL;
			
			// Parameters are appended with '&', so szURL must already carry a query string, for
			// example "...?a=1" becomes "...?a=1&device_model=...".
			szFullURL += "&device_model=" + URLEncoder.encode(Build.MODEL, "utf-8");			
			szFullURL += "&os_version=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8");

			if (NativeMain.APPLIFT == nNetworkID)
			{

				// The advertising ID is used when the lookup succeeded, otherwise the ANDROID_ID;
				// each network expects its own parameter names.
				if (null != m_szAdvertisingID)
				{
					szFullURL += "&android_advertiser_id=" + m_szAdvertisingID;
				}
				else
				{
					szFullURL += "&android_id=" + GetUDID();					
				}
			}
			else if (NativeMain.APPIA == nNetworkID)
			{
				if (null != m_szAdvertisingID)
				{
					szFullURL += "&aaid=" + m_szAdvertisingID;
				}
				else
				{
					szFullURL += "&androidId=" + GetUDID();					
				}				
			}
			
			URI myUri = new URI(szFullURL);
			
			AdRequestGetter cGetter = new AdRequestGetter();
			// Tagged with the network ID, the value OnReceiveAdResponse switches on.
			cGetter.SetAdNetworkID(nNetworkID);
			cGetter.execute(myUri);			
		}
		catch (Exception ex)
		{
			HLLog.Log("Exception:" + ex.getMessage());			
		}		
	}
	
	public static void SendImpressionUrl(int nAdNetworkID, int nAdNetworkIndex, String szURL)
	{
		// METAPS ads carry "." as their impression URL (see MetapsManager), so nothing is sent for
		// them.
		if (NativeMain.METAPS_NETWORK == nAdNetworkID)
		{
			return;
		}
		
		if (null == szURL)
		{
			return;
		}		
		
		HLLog.Log("Sending impression url:" + szURL);
		
		try
		{
			URI myUri = new URI(szURL);

			AdRequestGetter cGetter = new AdRequestGetter();
			cGetter.DoNothingOnDone();
			cGetter.execute(myUri);			
		}
		catch (URISyntaxException ex)
		{
			HLLog.Log("Exception:" + ex.getMessage());
		}
	}
	
	public static void JumpToClickUrl(int nAdNetworkID, int nAdNetworkIndex, String szURL)
	{
		HLLog.Log("OnClick:" + nAdNetworkID + ":" + nAdNetworkIndex + ":" + szURL);			

		if (NativeMain.METAPS_NETWORK == nAdNetworkID)
		{
			// The index selects an ad in MetapsManager's stored group; szURL is not used for this
			// network.
			MetapsManager.OnTapNativeAd(nAdNetworkIndex);
		}
		else
		{
			if (null != szURL)
			{
				UrlManager.GotoURL(szURL);
			}
		}		
	}	
	
	public static String GetUDID()
	{
		MainActivity cMain = MainActivity.GetStaticActivity();
		if (null == cMain)
		{
			// Returns the literal text "null", so URL building still gets a value when no activity
			// exists.
			return "null";
		}
		
		return Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String GetAndroidVersion()
	{
		return android.os.Build.VERSION.RELEASE;
		
	}
}

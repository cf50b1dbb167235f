/*
 * Pulls one native ad out of a JSON response and starts fetching its icon. The response text goes
 * into OnReceiveAdResponse, which walks ads[0] and its first beacon, stores the impression URL,
 * click URL, title and description in static fields, and passes the icon URL to an
 * AdImageRequestGetter. OnReceiveAdImage then sends the pixels together with those stored fields
 * to NativeMain.
 */
package com.obsavik.util.ads;

import com.obsavik.util.AdImageRequestGetter;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the fields of the last parsed response until its icon has been fetched. The image callback
 * then reports them as the AppLift network.
 */
public class AppLiftNativeMgr
{
	static String m_szImpressionURL = null;
	static String m_szDownloadURL = null;
	static String m_szAdHeadLine = null;
	static String m_szAdDesc = null;

	/**
	 * Reports under the APPLIFT network at slot 0 whatever nIndex is, using the fields from the
	 * most recent parsed response.
	 */
	public static void OnReceiveAdImage(int[] pixels, int nWidth, int nHeight, int nIndex)
	{
		NativeMain.OnReceiveNativeAd( NativeMain.APPLIFT, 0, pixels, nWidth, nHeight, m_szAdHeadLine, m_szAdDesc, m_szImpressionURL, m_szDownloadURL );
	}

	public static void OnReceiveAdResponse(String response) {
		try {
			JSONObject jsRoot = new JSONObject(response);
			
			// org.json getters throw on a missing key, so an absent "ads", "beacons" or field ends
			// in the outer catch. Fields are assigned one by one, so a failure partway leaves the
			// earlier ones replaced and the later ones from the previous ad.
			JSONArray jsAds = jsRoot.getJSONArray("ads");
			
			if ( jsAds != null )
			{
				JSONObject jsAd = jsAds.getJSONObject(0);
				
				if ( jsAd != null )
				{
					JSONArray jsBeacons = jsAd.getJSONArray("beacons");
					if ( jsBeacons != null )
					{
						JSONObject jsImpression = jsBeacons.getJSONObject(0);
						if ( jsImpression != null )
						{
							m_szImpressionURL = jsImpression.getString("url");
							if ( m_szImpressionURL != null )
							{
								m_szDownloadURL = jsAd.getString("click_url");
								if ( m_szDownloadURL != null )
								{
									m_szAdHeadLine = jsAd.getString("title");
									if ( m_szAdHeadLine != null )
									{
										// Only the description is read without a check before the
										// icon is requested.
										m_szAdDesc = jsAd.getString("description");
										String szIconUrl = jsAd.getString("icon_url");
										
										if ( szIconUrl != null )
										{
								    		try
								    		{
												URI myUri = new URI(szIconUrl);

												AdImageRequestGetter get = new AdImageRequestGetter(); 
												// Tags the request with the APPLIFT network at slot
												// 0, the same network that OnReceiveAdImage reports.
												get.SetAdNetwork( NativeMain.APPLIFT, 0 );
												get.execute(myUri);
								    		}
								    		catch( Exception e ) 		    		
								    		{
								    			HLLog.Log("Exception:" + e.getMessage() );
								    		}
										}
									}											
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			HLLog.Log( "Error OnReceiveAdResponse:" + e.getMessage() );
		}
	}	
}

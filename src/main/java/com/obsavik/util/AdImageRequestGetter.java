package com.obsavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.URI;

/**
 * Fetches an ad's icon in the background and hands the bitmap to NativeAdsMgr with its network and
 * ad index.
 */
public class AdImageRequestGetter extends AsyncTask<URI, Void, Bitmap>
{
	private int m_nNetworkID = 0;
	private int m_nIndex = 0;

	public void SetAdNetwork(int nNetworkID, int nIndex)
	{
		m_nNetworkID = nNetworkID;
		m_nIndex = nIndex;
	}

	@Override
	protected Bitmap doInBackground(URI... acUris)
	{
		try
		{
			byte[] abyData = AdRequestGetter.Fetch(acUris[0]);
			return BitmapFactory.decodeByteArray(abyData, 0, abyData.length);
		}
		catch (Exception e)
		{
			HLLog.Log("Ad image request failed:" + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap cBitmap)
	{
		NativeAdsMgr.OnReceiveAdImage(cBitmap, m_nNetworkID, m_nIndex);
	}
}

/*
 * Downloads a URI's body on a background thread, decodes it as UTF-8 and, back on the main thread,
 * passes it with the network ID to NativeAdsMgr.OnReceiveAdResponse. Callers set the network ID,
 * and optionally DoNothingOnDone, before execute. AdImageRequestGetter reuses the static Fetch for
 * icon bytes.
 */
package com.obsavik.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;

/**
 * Fetches an ad network's response in the background and hands it to NativeAdsMgr, unless told to
 * do nothing with it (impression beacons).
 */
public class AdRequestGetter extends AsyncTask<URI, Void, String>
{
	private int m_nNetworkID = 0;
	private boolean m_bDoNothingOnDone = false;

	public void SetAdNetworkID(int nNetworkID)
	{
		m_nNetworkID = nNetworkID;
	}

	public void DoNothingOnDone()
	{
		m_bDoNothingOnDone = true;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1. The finally block closes the
	 * stream even when a read throws, and the exception then goes to the caller.
	 */
	static byte[] Fetch(URI cUri) throws Exception
	{
		InputStream ips = cUri.toURL().openStream();
		try
		{
			ByteArrayOutputStream cOut = new ByteArrayOutputStream();
			byte[] abyBuffer = new byte[4096];
			for (int nRead = ips.read(abyBuffer); 0 <= nRead; nRead = ips.read(abyBuffer))
			{
				cOut.write(abyBuffer, 0, nRead);
			}
			return cOut.toByteArray();
		}
		finally
		{
			ips.close();
		}
	}

	@Override
	protected String doInBackground(URI... acUris)
	{
		try
		{
			return new String(Fetch(acUris[0]), "UTF-8");
		}
		catch (Exception e)
		{
			HLLog.Log("Ad request failed:" + e.getMessage());
			// A null result marks failure, and onPostExecute then skips the callback, so
			// NativeAdsMgr only hears of responses that were read in full.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String szResponse)
	{
		if (null != szResponse && !m_bDoNothingOnDone)
		{
			NativeAdsMgr.OnReceiveAdResponse(m_nNetworkID, szResponse);
		}
	}
}

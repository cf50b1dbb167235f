/*
 * Stand-in for the DirectTap SDK. An ad request answers the ads it holds (s_cAds: none, unless a
 * test's own call puts some there); the icon overlay keeps only its shown and visible state.
 */
package com.directtap;

import android.app.Activity;

public class DirectTap
{
	public static DirectTapAdGroup s_cAds = null;
	static Activity s_cActivity = null;

	public static class Starter
	{
		public Starter(Activity cActivity, String szAppID)
		{
			s_cActivity = cActivity;
		}

		public Starter setIconPosition(int nPosition)
		{
			return this;
		}

		public void start()
		{
		}
	}

	public static class AdsIcon
	{
		DirectTapAdGroupListener m_cListener;

		public AdsIcon(DirectTapAdGroupListener cListener)
		{
			m_cListener = cListener;
		}

		public AdsIcon setAdNumber(int nNumber)
		{
			return this;
		}

		public void get()
		{
			if (null == s_cAds || 0 == s_cAds.size())
			{
				m_cListener.onFailedToReceiveAds(0);
			}
			else
			{
				m_cListener.onReceiveAds(s_cAds);
			}
		}
	}

	public static class Icon
	{
		public static boolean s_bShown = false;
		public static boolean s_bVisible = false;

		public Icon(Activity cActivity)
		{
		}

		public Icon setIconNumber(int nNumber)
		{
			return this;
		}

		public Icon setRefreshTimeInterval(int nMillis)
		{
			return this;
		}

		public Icon setIconOrientation(int nOrientation)
		{
			return this;
		}

		public void showOverlay()
		{
			s_bShown = true;
			s_bVisible = true;
		}

		public static void dismissOverlay()
		{
			s_bShown = false;
			s_bVisible = false;
		}

		public static void makeOverlayVisible(boolean bVisible)
		{
			s_bVisible = s_bShown && bVisible;
		}
	}
}

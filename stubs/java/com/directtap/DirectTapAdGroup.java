/* Stand-in for the DirectTap SDK: the ads that one request answered. */
package com.directtap;

public class DirectTapAdGroup
{
	DirectTapAd[] m_acAds;

	public DirectTapAdGroup(DirectTapAd... acAds)
	{
		m_acAds = acAds;
	}

	public int size()
	{
		return m_acAds.length;
	}

	public DirectTapAd get(int nIndex)
	{
		return m_acAds[nIndex];
	}
}

/* Stand-in for the DirectTap SDK: one ad; a tap opens its link. */
package com.directtap;

import android.content.Intent;
import android.net.Uri;

public class DirectTapAd
{
	String m_szName;
	String m_szDescription;
	String m_szImageUrl;
	String m_szClickUrl;

	public DirectTapAd(String szName, String szDescription, String szImageUrl, String szClickUrl)
	{
		m_szName = szName;
		m_szDescription = szDescription;
		m_szImageUrl = szImageUrl;
		m_szClickUrl = szClickUrl;
	}

	public String getName()
	{
		return m_szName;
	}

	public String getDescription()
	{
		return m_szDescription;
	}

	public String getImageUrl()
	{
		return m_szImageUrl;
	}

	public void tap()
	{
		DirectTap.s_cActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_szClickUrl)));
	}
}

/* Stand-in for Google Play services' advertising id: one id, made once per run. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
	static final Info s_cInfo = new Info(UUID.randomUUID().toString());

	public static Info getAdvertisingIdInfo(Context cContext)
	{
		return s_cInfo;
	}

	public static class Info
	{
		String m_szId;

		Info(String szId)
		{
			m_szId = szId;
		}

		public String getId()
		{
			return m_szId;
		}
	}
}

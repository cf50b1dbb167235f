/* Stand-in for Google Analytics v3's MapBuilder: builds an event hit's parameter map. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	Map<String, String> m_cMap = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String szCategory, String szAction, String szLabel, Long lValue)
	{
		return new MapBuilder().set("&t", "event").set("&ec", szCategory).set("&ea", szAction).set("&el", szLabel)
			.set("&ev", (null == lValue) ? null : lValue.toString());
	}

	/** A null value leaves the parameter out of the hit. */
	private MapBuilder set(String szKey, String szValue)
	{
		if (null != szValue)
		{
			m_cMap.put(szKey, szValue);
		}
		return this;
	}

	public Map<String, String> build()
	{
		return new LinkedHashMap<String, String>(m_cMap);
	}
}

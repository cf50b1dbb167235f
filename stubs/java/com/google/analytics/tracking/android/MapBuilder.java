/* Stand-in for Google Analytics v3's MapBuilder: builds an event hit's parameter map. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder
{
	Map<String, String> m_cMap = new LinkedHashMap<String, String>();

	public static MapBuilder createEvent(String szCategory, String szAction, String szLabel, Long lValue)
	{
		MapBuilder cBuilder = new MapBuilder();
		cBuilder.m_cMap.put("&t", "event");
		cBuilder.m_cMap.put("&ec", szCategory);
		cBuilder.m_cMap.put("&ea", szAction);
		cBuilder.m_cMap.put("&el", szLabel);
		cBuilder.m_cMap.put("&ev", (null == lValue) ? null : lValue.toString());
		return cBuilder;
	}

	public Map<String, String> build()
	{
		return new LinkedHashMap<String, String>(m_cMap);
	}
}

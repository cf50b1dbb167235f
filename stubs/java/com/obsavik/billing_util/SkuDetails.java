/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it): a product's
 * details, read from the store's JSON.
 */
package com.obsavik.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String m_szSku;
	String m_szPrice;

	public SkuDetails(String szJson) throws JSONException
	{
		JSONObject o = new JSONObject(szJson);
		m_szSku = o.getString("productId");
		m_szPrice = o.optString("price");
	}

	public String getSku()
	{
		return m_szSku;
	}

	public String getPrice()
	{
		return m_szPrice;
	}
}

/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it): a purchase as the
 * store signed it, read from its JSON.
 */
package com.obsavik.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String m_szOriginalJson;
	String m_szSignature;
	String m_szSku;

	public Purchase(String szJson, String szSignature) throws JSONException
	{
		m_szOriginalJson = szJson;
		m_szSignature = szSignature;
		m_szSku = new JSONObject(szJson).getString("productId");
	}

	public String getSku()
	{
		return m_szSku;
	}

	public String getOriginalJson()
	{
		return m_szOriginalJson;
	}

	public String getSignature()
	{
		return m_szSignature;
	}
}

/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it): owned purchases
 * and product details, by product id.
 */
package com.obsavik.billing_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> m_cSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_cPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String szSku)
	{
		return m_cSkuMap.get(szSku);
	}

	public Purchase getPurchase(String szSku)
	{
		return m_cPurchaseMap.get(szSku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(m_cPurchaseMap.values());
	}

	public void addSkuDetails(SkuDetails cDetails)
	{
		m_cSkuMap.put(cDetails.getSku(), cDetails);
	}

	public void addPurchase(Purchase cPurchase)
	{
		m_cPurchaseMap.put(cPurchase.getSku(), cPurchase);
	}

	public void erasePurchase(String szSku)
	{
		m_cPurchaseMap.remove(szSku);
	}
}

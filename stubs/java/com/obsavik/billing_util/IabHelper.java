/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it). Setup succeeds;
 * queries answer what the store holds (s_cStore: owned purchases and product details), which is
 * nothing unless a test's own call has put something there; a purchase flow answers not purchased
 * unless the store holds a purchase of that product; consume removes an owned purchase. Answers come
 * on the main looper, as the real helper's do.
 */
package com.obsavik.billing_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper
{
	public static final Inventory s_cStore = new Inventory();

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Handler m_cHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context cContext, String szBase64PublicKey)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener cListener)
	{
		m_cHandler.post(() -> cListener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener cListener)
	{
		queryInventoryAsync(false, null, cListener);
	}

	public void queryInventoryAsync(final boolean bQuerySkuDetails, final List<String> cSkus, final QueryInventoryFinishedListener cListener)
	{
		m_cHandler.post(() -> {
			Inventory cInv = new Inventory();
			for (Purchase cPurchase : s_cStore.getAllPurchases())
			{
				cInv.addPurchase(cPurchase);
			}
			for (int nIndex = 0; bQuerySkuDetails && cSkus.size() > nIndex; ++nIndex)
			{
				SkuDetails cDetails = s_cStore.getSkuDetails(cSkus.get(nIndex));
				if (null != cDetails)
				{
					cInv.addSkuDetails(cDetails);
				}
			}
			cListener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), cInv);
		});
	}

	public void launchPurchaseFlow(Activity cActivity, String szSku, int nRequestCode, final OnIabPurchaseFinishedListener cListener, String szPayload)
	{
		final Purchase cPurchase = s_cStore.getPurchase(szSku);
		m_cHandler.post(() -> {
			if (null == cPurchase)
			{
				cListener.onIabPurchaseFinished(new IabResult(1, "Not purchased"), null);
			}
			else
			{
				cListener.onIabPurchaseFinished(new IabResult(0, "Success"), cPurchase);
			}
		});
	}

	public void consumeAsync(final Purchase cPurchase, final OnConsumeFinishedListener cListener)
	{
		m_cHandler.post(() -> {
			if (null == s_cStore.getPurchase(cPurchase.getSku()))
			{
				cListener.onConsumeFinished(cPurchase, new IabResult(8, "Item not owned"));
			}
			else
			{
				s_cStore.erasePurchase(cPurchase.getSku());
				cListener.onConsumeFinished(cPurchase, new IabResult(0, "Successful consume"));
			}
		});
	}

	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent cData)
	{
		return false;
	}

	public void dispose()
	{
		m_cHandler.removeCallbacksAndMessages(null);
	}
}

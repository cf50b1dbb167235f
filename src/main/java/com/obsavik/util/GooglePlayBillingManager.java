/*
 * Drives Google Play in-app billing through IabHelper, with product data and checks coming from
 * NativeMain. Initialize stores the activity and starts helper setup. Once setup succeeds, the
 * product IDs supplied by native code are queried and the resulting inventory is cached for price
 * lookups. A purchased-products query requested earlier is run at that point. Each purchase,
 * whether it comes from the purchase flow or from restoring owned items, is verified natively,
 * consumed, then reported back to native code. State lives in static fields shared by all
 * callbacks, and Release clears it, after which callbacks that check the activity do nothing.
 */
package com.obsavik.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.obsavik.billing_util.IabHelper;
import com.obsavik.billing_util.IabResult;
import com.obsavik.billing_util.Inventory;
import com.obsavik.billing_util.Purchase;
import com.obsavik.billing_util.Security;
import com.obsavik.billing_util.SkuDetails;
import com.obsavik.happymall.MainActivity;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingManager
{
	/**
	 * Null after Release, and most callbacks check it before acting.
	 */
	static MainActivity		 s_cMaster = null;
	static IabHelper		 s_cHelper = null;
	private static Inventory s_cInventory = null;
	
	/**
	 * Set when purchased products are requested before the helper exists. QueryItemsAvailable
	 * clears it and runs the query after the inventory loads.
	 */
	private static boolean s_bQueryPurchasedProducts = false;
	
	public static void Initialize(MainActivity cMaster )
	{
		s_cMaster = cMaster;
		s_cHelper = null;
		s_bQueryPurchasedProducts = false;
		RequeryProductInformation();
	}

	public static void QueryPurchasedProducts()
	{
		if( null == s_cMaster )
		{
			HLLog.Log("QueryPurchasedProducts Error!");
		}
		else
		{
			if( null == s_cHelper )
			{
				// deferred until the helper setup has finished
				s_bQueryPurchasedProducts = true;
			}
			else
			{
				QueryPurchasedProductsInternal();
			}
		}
	}
	
	public static void QueryPurchasedProductsInternal()
	{
		if( null == s_cHelper || null == s_cMaster )
		{
			HLLog.Log("QueryPurchasedProductsInternal Error!");
		}
		else
		{
			try{
				// The helper is checked again inside the UI-thread task because Release may clear
				// it before the task runs.
				s_cMaster.runOnUiThread(new Runnable() {
				     @Override
				     public void run() {
				    	 try{
							 if( null != s_cHelper )
							 {
								 s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {				        
									public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								        if (result.isFailure()) {
								       		HLLog.Log("Error querying purchased products");
								        } else {
								        	if( null != s_cMaster )
								        	{
									        	List<Purchase> cPurchases = inv.getAllPurchases();
									        	
									        	int nPurchaseNum = cPurchases.size();
												HLLog.Log("Query Purchase Num:" + nPurchaseNum);
									        	// Each owned purchase goes through the same
									        	// verify-and-consume path as a new purchase.
									        	for(int nIndex = 0; nPurchaseNum > nIndex; ++nIndex )
									        	{
									                Purchase cPurchase = cPurchases.get(nIndex);
									                OnPurchaseProduct(cPurchase);
									        	}
								        	}
								        }
							        }
								});
							}
						}catch(Exception e){
							HLLog.Log("QueryPurchasedProductsInternal error:" + e.getMessage() );
						}
				    }
				}); 
		    }catch(Exception e){
				HLLog.Log("QueryPurchasedProductsInternal error:" + e.getMessage() );
			}			
		}
	}
	
	public static void RequeryProductInformation()
	{
		// Nothing happens while an inventory is cached. A new query happens only when the
		// inventory is null, after a failed query or after Release.
		if( null == s_cInventory )
		{
			if( null == s_cHelper )
			{
				try{
					// The helper is stored only once setup succeeds, so s_cHelper stays null
					// during setup and QueryPurchasedProducts defers its work. A failed setup
					// leaves it null.
					final IabHelper cHelperF = new IabHelper(s_cMaster, NativeMain.GetGooglePlayPublicKey());
					cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						   public void onIabSetupFinished(IabResult result) {
						   	if( null != s_cMaster )
						   	{
							      if (!result.isSuccess()) {
							         HLLog.Log("Problem setting up In-app Billing: " + result);
							         s_cHelper = null;
							      } else {
							         HLLog.Log("Google Play Setup Complete");
							         s_cHelper = cHelperF;
							         QueryItemsAvailable();
						      	}
						   	}
						   }
					});
				}catch(Exception e){
					HLLog.Log("Error:" + e.getMessage());
				}	
			}
			else
			{
				QueryItemsAvailable();
			}			
		}
	}
	
	private static void QueryItemsAvailable()
	{
		
		if( null != s_cHelper )
		{
			try{
				final int nProductNum = NativeMain.GetGooglePlayItemNum();
				
				// A count of zero logs an error and leaves the inventory null.
				if( 0 != nProductNum )
				{
					final List<String> cProductList = new ArrayList<String>();
					
					for( int nIndex = 0; nProductNum > nIndex; ++nIndex )
					{
						cProductList.add(NativeMain.GetGooglePlayItemString(nIndex));
					}
					
					// Passing true requests SKU details for the listed IDs, which GetProductPrice
					// later relies on.
					s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener() {
					   public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						   if( null != s_cMaster )
						   {
						      if (result.isFailure()) {
						         HLLog.Log("Error querying for products:" + result.getMessage());
						         s_cInventory = null;
						      } else {
						      	  s_cInventory = inv;
						      	  
						      	  if( HLLog.DEBUG )
						      	  {
							      	  for( int nIndex = 0; nProductNum > nIndex; ++nIndex )
							      	  {
							      	  	String szSKUID = cProductList.get(nIndex);
							      	  	SkuDetails cSKU  = inv.getSkuDetails(szSKUID);
							      	  	if( null == cSKU ){
											HLLog.Log("Unable to retrieve:" + szSKUID);
										}
							      	  }
								  }
								  
								  // The deferred query runs only after a successful items query.
								  // On failure the flag stays set.
								  if( s_bQueryPurchasedProducts )
								  {
								  	  s_bQueryPurchasedProducts = false;
					      	  		  QueryPurchasedProductsInternal();
								  }
						      }
						   }   
					   }
					});   	
				}
				else
				{
					HLLog.Log("Error: no product num!");
				}
			}
			catch(Exception e)
			{
				HLLog.Log("Error querying for products:" + e.getMessage());
			}
		}	
		
		return;
	}
	
	/**
	 * Clears the activity first, so callbacks still in flight see null and skip their work.
	 */
	public static void Release()
	{
		s_cMaster = null;
		if( null != s_cHelper )
		{
			s_cHelper.dispose();
			s_cHelper = null;
		}
		s_cInventory = null;
	}
	
	public static boolean IsProductInformationQueried()
	{
		return null != s_cInventory;
	}
	
	/**
	 * Returns null before the inventory is loaded or for an ID the inventory lacks.
	 */
	public static String GetProductPrice( String szProductID )
	{
		String szPrice = null;
		if(null != s_cInventory )
	  	{
	  		SkuDetails cSKU  = s_cInventory.getSkuDetails(szProductID);
	  		if( null != cSKU )
	  			szPrice = cSKU.getPrice();
	  	}		
	  	return szPrice;
	}	
	
	/**
	 * Purchases that fail native verification are not consumed. ConsumePurchase is told about a
	 * purchase only after consumption succeeds, using the JSON and signature returned by the
	 * consume call.
	 */
	static void OnPurchaseProduct( Purchase info )
	{
		if( null != s_cMaster )
		{
			if( null != s_cHelper )
			{
				if( NativeMain.VerifyPurchase(info.getOriginalJson(),info.getSignature()) )
				{
					s_cHelper.consumeAsync(info,new IabHelper.OnConsumeFinishedListener() {
					     @Override
					     public void onConsumeFinished(Purchase purchase, IabResult result) {
					    	 
					            if (!result.isSuccess()) {
					            	HLLog.Log("purchase consume failure!");
					            }
					            else
					            {					        
					            	NativeMain.ConsumePurchase(purchase.getOriginalJson(),purchase.getSignature());
					            }
					     }
					});
				}
				else
				{
					HLLog.Log("Failed Native Verification!");
				}
			}
		}
		
	}
	
	public static void TryPurchase( String szProductID )
	{
		if( null != s_cHelper && null != s_cMaster )
		{
			final String szProductIDF = szProductID;
			s_cMaster.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 try{
						 if( null != s_cHelper )
						 {
							 // Request code 10001 identifies this flow when its result comes back
							 // through onActivityResult. The device ID is sent as the developer
							 // payload and checked again in Verify.
							 s_cHelper.launchPurchaseFlow(s_cMaster,szProductIDF,10001,   
								   new IabHelper.OnIabPurchaseFinishedListener() {
									   public void onIabPurchaseFinished(IabResult result, Purchase info) {
									      if( null != s_cMaster )
									      {
										      if (result.isFailure()) {
										         HLLog.Log("Error purchasing: " + result);
										      } 
										      else {
							    		  	  	 HLLog.Log("PurchaseFlow complete");
							      	  	  	 	 OnPurchaseProduct(info);
										      }
									      }
									   }
							   }, UrlManager.GetUDID() );
						 }
					}catch(Exception e){
						 HLLog.Log("Try Purchase Failed:" + e.getMessage());
					}
			    }
			}); 			
		}
		else
		{
			HLLog.Log("Error!");
		}
	}
	
	/**
	 * Must be called from the activity's onActivityResult so the helper can complete a running
	 * purchase flow.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( null != s_cHelper )
		{
			s_cHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Returns true only if the signature is non-empty, it matches the data under the given key,
	 * and the JSON's developerPayload equals the device ID. A missing payload reads as an empty
	 * string and fails the comparison, and a parse error leaves the result false.
	 */
	public static boolean Verify(String szJson,String szHash,String szK)
	{
		boolean bResult = false;
	    if (TextUtils.isEmpty(szHash)) {
	    	HLLog.Log("no signature!");
	    } else {
            PublicKey key = Security.generatePublicKey(szK);
            boolean verified = Security.verify(key, szJson, szHash);
            if (!verified) {
            	HLLog.Log("signature does not match data.");
            } else {
            	try
            	{
	            	JSONObject oObj = new JSONObject(szJson);

	            	if(UrlManager.GetUDID().equals(oObj.optString("developerPayload")) )
		            {
		            	bResult = true;    //  payload is valid, it's safe to give user item
		            }
		            else
		            {
		            	HLLog.Log("dev payload does not match");
		            }
            	}
            	catch(JSONException e)
            	{
            		HLLog.Log("Json parse error:"+e.getMessage());
            	}
            }
	    }		
	    
		return bResult;
	}
	
	/**
	 * Returns an empty string when productId is absent, and null when the JSON cannot be parsed.
	 */
	public static String GetProductID( String szJson )
	{
		String szProductId = null;
		try {
			JSONObject o  = new JSONObject(szJson);
			szProductId = o.optString("productId");
		} catch (JSONException e) {
			HLLog.Log("Json parse error:"+e.getMessage());
		}
		return szProductId;
	}	
	
	/**
	 * Posts to the UI thread a dialog that cannot be cancelled, whose only button closes it. The
	 * call is skipped with a log entry when no activity is set.
	 */
	public static void DisplayReceivedDiamonds( String szMsg, String szTitle, String szOK )
	{
		if( null == s_cMaster )
		{
			HLLog.Log("Error!");
		}
		else
		{
			final String szMsgF = szMsg;
			final String szTitleF = szTitle;
			final String szOKF = szOK;
			
			s_cMaster.runOnUiThread(new Runnable() {
			     @Override
			     public void run() {
			    	 if( null != s_cMaster )
			    	 {
					 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(s_cMaster);
			 
					 		alertDialogBuilder.setTitle(szTitleF);
			 
							alertDialogBuilder.setMessage(szMsgF);
			 
							alertDialogBuilder.setCancelable(false);
					 		alertDialogBuilder.setPositiveButton(szOKF,new DialogInterface.OnClickListener() {
					 		public void onClick(DialogInterface dialog,int id) {
					 			dialog.cancel();
					 		  }
					 		});
			 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
							
							// show it
							alertDialog.show();
			    	 }
			    }
			  });	
		}
	}	
}

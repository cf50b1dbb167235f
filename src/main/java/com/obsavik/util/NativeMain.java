/*
 * Declares the JNI entry points into the native library and the ad network IDs shared by the ad
 * managers. The native methods can be called only once the static block has loaded the library,
 * which happens on the first use of this class. CheckHMSDiamonds is the only method written in
 * Java: it checks an HMAC-SHA256 over two values against a hex string before calling the native
 * Receive4G1KPromotion.
 */
package com.obsavik.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NativeMain
{    
	/**
	 * The network IDs serve as case labels in NativeAdsMgr and are passed to native code, so they
	 * must stay distinct.
	 */
	public static final int APPLIFT = 0;
	public static final int APPIA = 1;
	public static final int MOPUB = 2;
	public static final int METAPS_NETWORK = 3;
	
	public native static void Initialize();
	public native static void Release();
	public native static String GetParseAppID();
	public native static String GetParseClientKey();
	public native static String GetGooglePlayPublicKey();
	public native static int GetGooglePlayItemNum();
	public native static String GetGooglePlayItemString(int nIndex);
	public native static void OnBackPressed();
	
	public native static void InitRenderMain();
	public native static void SetScreenResolution(int nWidth, int nHeight);
	public native static void RenderGame();
	
	public native static void SetInternalStoragePath(String szPath);
	
	public native static String GetAppStoreURL();

	public native static void OnPause();
	public native static void OnResume();
	
	public native static boolean IsDebug();
	public native static String GetLowBatteryWarning();
	
	public native static void OnFetchFile(boolean bSuccess, byte cData[]);
	public native static void OnFetchSelfServerData(boolean bSuccess, byte cData[]);
	
	public native static void OnTouchBegin(int nPointerID, float xPos, float yPos);
	public native static void OnTouchMove(int nPointerID, float xPos, float yPos);
	public native static void OnTouchEnd(int nPointerID, float xPos, float yPos);
	public native static void OnTouchCancel();
	
	public native static int GetNumSE();
	public native static String GetSEPath(int nSEID);
	
	public native static boolean VerifyPurchase(String szSignedData, String szSignature);
	public native static void ConsumePurchase(String szSignedData, String szSignature);

	public native static void SendTourRequestCallback(String szUrl);
	public native static void OnReceiveRewardParam(String szRewardID, String szType, int nValue, int nRemoveAd, byte cMapData[]);
	
	/**
	 * nPixelsRGBA holds the nWidth * nHeight ints that Bitmap.getPixels produced in NativeAdsMgr.
	 */
	public native static void OnReceiveNativeAd(int nNetworkID, int nAdIndex, int nPixelsRGBA[], int nWidth, int nHeight, String szTitle, String szDescription,
		String szImpressionUrl,
		String szClickUrl);
	
	public native static void OnReceiveNativeAdAdditionalParams(int nNetworkID, int nIndex, String szParams);
	
	public native static boolean IsAdsRemoved(int nAdNetworkID);	
	
	public native static void OnUserInput(boolean bOK, String szInput);
	
	public native static void OnSearchCallback(boolean bFound, String szName, String szUserID, int nLevel, int nAvatar);
	
	public native static void Receive4G1KPromotion(int nDiamonds);
	
	public native static void ShowCloseUI();
	
	/**
	 * The promotion is granted only when szCheckResult matches the hex HMAC of "v1,v2"; a null
	 * argument, a missing algorithm, a bad key or a mismatch each return without granting it.
	 */
	public static void CheckHMSDiamonds(String szValue1, String szValue2, String szCheckResult)
	{
		if ((null == szValue1) || (null == szValue2) || (null == szCheckResult))
		{
			return;
		}
		
		HLLog.Log("v1:" + szValue1 + " v2:" + szValue2 + " check:" + szCheckResult);
		
		Mac sha256_HMAC = null;

		try
		{
			sha256_HMAC = Mac.getInstance("HmacSHA256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.e("HLabs", "no hash algo");
			return;
		}

		// HMAC key, stored XOR-masked with '$'
		byte secret_key_byte_array[] = new byte[]
		{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		// unmask the key
		for (int nIndex = 0; 32 > nIndex; ++nIndex)
		{
			byte o = '$';
			secret_key_byte_array[nIndex] ^= o;
		}

		// The key is used only after all 32 bytes have been unmasked in place.
		SecretKeySpec secret_key = new SecretKeySpec(secret_key_byte_array, "HmacSHA256");

		byte[] mac_bytes;
		try
		{
			sha256_HMAC.init(secret_key);
			// The message is the two values joined by a comma, for example "500" and "abc" give
			// "500,abc", encoded with the platform's default charset.
			mac_bytes = sha256_HMAC.doFinal((szValue1 + "," + szValue2).getBytes());

			StringBuilder sbuilder = new StringBuilder(mac_bytes.length * 2);
			for (int nIndex = 0; mac_bytes.length > nIndex; ++nIndex)
			{
				// Each byte becomes two hex digits: 0x0a gives "0a" and -1 gives "ff", so the
				// 32-byte MAC yields 64 characters.
				sbuilder.append(String.format("%02x", mac_bytes[nIndex]));
			}

			// The comparison ignores case, so an upper-case hex string is accepted as well.
			if (sbuilder.toString().equalsIgnoreCase(szCheckResult) == false)
			{
				HLLog.Log("hash string different");
				HLLog.Log(sbuilder.toString());
				HLLog.Log(szCheckResult);
				return;
			}
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return;
		}

		// szValue1 must be a decimal integer; otherwise parseInt throws NumberFormatException,
		// which nothing here catches.
		Receive4G1KPromotion(Integer.parseInt(szValue1));
	}	
	
    static
    {
        // A missing library makes the first use of NativeMain throw UnsatisfiedLinkError.
        System.loadLibrary("happymall");
    }
}

/*
 * Stand-in for the Play Store billing helper (this package; no registry serves it): checks a store
 * signature (SHA1withRSA) against the app's base64 X.509 public key, with java.security.
 */
package com.obsavik.billing_util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security
{
	public static PublicKey generatePublicKey(String szEncodedPublicKey)
	{
		try
		{
			byte[] abyKey = Base64.decode(szEncodedPublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(abyKey));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean verify(PublicKey cKey, String szSignedData, String szSignature)
	{
		try
		{
			Signature cSig = Signature.getInstance("SHA1withRSA");
			cSig.initVerify(cKey);
			cSig.update(szSignedData.getBytes("UTF-8"));
			return cSig.verify(Base64.decode(szSignature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}

/*
 * Keeps a saved "photo taken" flag, tracks an asynchronous screenshot from the renderer and opens
 * a share chooser for a saved picture. Callers poll for results. TakeScreenshot clears the old
 * state and asks the renderer for a capture, and SetScreenshot marks it finished.
 * IsScreenShotTaken reports whether the capture ended and IsScreenShotTakenSuccessfully whether a
 * bitmap arrived. Sharing works the same way, with s_bShareComplete set by onActivityResult.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.OpenGLRenderer;

public class PhotoManager
{
	private static final String PREFERENCE_FILE = "com.obsavik.util";
	private static final String PHOTO_TAKEN = "photo_taken";
	
	public static boolean GetPhotoTakenFlag()
	{
		Activity cActivity = MainActivity.GetStaticActivity();
		if (null != cActivity)
		{
			SharedPreferences sharedPref = cActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			// Returns false when the key was never written or no activity exists.
			return sharedPref.getBoolean(PHOTO_TAKEN, false);
		}
		
		return false;
	}
	
	public static void SetPhotoTakenFlag(boolean bSet)
	{
		Activity cActivity = MainActivity.GetStaticActivity();
		if (null != cActivity)
		{		
			SharedPreferences sharedPref = cActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit(); 
			editor.putBoolean(PHOTO_TAKEN, bSet); 
			// commit writes synchronously, so the flag is saved before this method returns.
			editor.commit();			
		}
	}	
	
	static Bitmap s_cScreenShot = null;
	static boolean s_bScreenshotTaken = false;
	
	public static void Reset()
	{
		s_cScreenShot = null;
		s_bScreenshotTaken = false;
	}
	
	public static void SetScreenshot(Bitmap cBitmap)
	{
		s_cScreenShot = cBitmap;
		s_bScreenshotTaken = true;
	}	
	
	public static Bitmap GetScreenshot()
	{
		return s_cScreenShot;
	}
	
	public static void TakeScreenshot()
	{
		s_cScreenShot = null;
		
		OpenGLRenderer cRenderer = MainActivity.GetRenderer();
		if (null == cRenderer)
		{
			HLLog.Log("Error!");
			// Marked finished with a null bitmap, so callers stop waiting and see a failure.
			s_bScreenshotTaken = true;
			return;
		}		

		// Reset before the request, so a true left over from an earlier capture does not end the
		// wait early.
		s_bScreenshotTaken = false;
		
		cRenderer.takeScreenShot();
	}	
	
	public static boolean IsScreenShotTaken()
	{
		return s_bScreenshotTaken;
	}
	
	public static boolean IsScreenShotTakenSuccessfully()
	{
		return (null != s_cScreenShot);
	}
	
	static final int PHOTO_SHARE_CODE = 4113;
	static boolean s_bShareComplete = false;
	
	public static void SharePhoto(String szShareLabel, String szShareMsg, String szShareUrl)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/png");
		
		// The picture is not written here; the chooser gets whatever file exists at this fixed
		// path in public Pictures.
		String szPath = "file:///" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/HappyMallStory.png";
		
		String szMessage = szShareMsg + " " + szShareUrl;		
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse(szPath));
		share.putExtra(Intent.EXTRA_TITLE, szMessage);
		share.putExtra(Intent.EXTRA_TEXT, szMessage);
	
		MainActivity cMaster = MainActivity.GetStaticActivity();
		if (null == cMaster)
		{
			HLLog.Log("Error sharing!");
			s_bShareComplete = true;
			return;
		}
		s_bShareComplete = false;
		// Completion is reported once onActivityResult sees PHOTO_SHARE_CODE, whatever the result
		// code.
		cMaster.startActivityForResult(Intent.createChooser(share, szShareLabel), PHOTO_SHARE_CODE);
	}

	public static boolean IsSharePhotoComplete()
	{
		return s_bShareComplete;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PHOTO_SHARE_CODE)
		{
			s_bShareComplete = true;			
		}
	}
}

/*
 * Static bridges from native code to Android actions, all routed through the activity returned by
 * MainActivity.GetStaticActivity. They open URLs or the store page and launch or detect other apps
 * by package name. They also report the device language, a device identifier and a Downloads path,
 * copy text to the clipboard and finish the activity. Work that touches the UI is posted with
 * runOnUiThread, so those calls return before it happens.
 */
package com.obsavik.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import com.obsavik.happymall.MainActivity;

import java.util.Locale;

public class UrlManager {

	/**
	 * Opens the URL with whatever app handles ACTION_VIEW for it; without an activity nothing is
	 * started.
	 */
	public static void GotoURL(String szUrl)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(szUrl));
		MainActivity cMain = MainActivity.GetStaticActivity();

		if ( cMain != null )
			cMain.startActivity(i);
	}

	public static void GotoStore()
	{
		GotoURL(NativeMain.GetAppStoreURL());
	}

	public static void GotoFBPage()
	{
		Intent intent = null;
		MainActivity cMain = MainActivity.GetStaticActivity();

		try
		{
			// getPackageInfo throws when the package is not installed, and so does a failed
			// startActivity; either case drops to the catch, which opens the web profile through
			// GotoURL.
			cMain.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent =new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
			cMain.startActivity(intent);
		}
		catch(Exception e)
		{
			GotoURL( "http://m.facebook.com/100000000000000" );		
		}
	}

	public static void LaunchApp(final String strUrl) 
	{
		HLLog.Log("LaunchApp:" + strUrl);

		if (strUrl != null)
		{
			Uri url = Uri.parse(strUrl);

			final String strScheme = url.getScheme();
			if (strScheme == null)
			{
				HLLog.Log( "scheme is null" );
				return;
			}

			final MainActivity cMain = MainActivity.GetStaticActivity();
			cMain.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					PackageManager manager = cMain.getPackageManager();
					Intent i = manager.getLaunchIntentForPackage(strScheme);

					if (i == null) {
						HLLog.Log( "Unable to get intent by package name" );
					} else {
						i.addCategory( Intent.CATEGORY_LAUNCHER );
						i.putExtra( "url", strUrl );
						cMain.startActivity( i );
						HLLog.Log( "Intent executed:" + strScheme );
					}
				}});
		}
	}

	/**
	 * The argument is a package name, not a URL; the result is true only when getPackageInfo
	 * succeeds.
	 */
	public static boolean CanLaunchApp(String url)
	{
		MainActivity cMain = MainActivity.GetStaticActivity();
		PackageManager pm = cMain.getPackageManager();
		boolean app_installed = false;
		try{
			pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return app_installed;
	}

	public static String GetLocale()
	{
		String code = Locale.getDefault().getLanguage();
		// Country is joined as in Android resource folder names. Language "zh" with country "TW"
		// gives "zh-rTW" and maps to "zh-Hant", while "zh" with any other unlisted country maps to
		// "zh-Hans".
		String szRegionCode = code + "-r" + Locale.getDefault().getCountry();

		return (code.equals("ja"))
				? ("ja")
				: ((szRegionCode.equals("zh-rCN"))
						? ("zh-Hans")
						: ((szRegionCode.equals("zh-rSG"))
								? ("zh-Hans")
								: ((szRegionCode.equals("zh-rHK"))
										? ("zh-Hant")
										: ((szRegionCode.equals("zh-rTW"))
												? ("zh-Hant")
												: (code.equals("zh"))
												? ("zh-Hans")
												: (code.equals("in"))
												? ("id")
												: (code.equals("th"))
												? ("th")
												: "en" )
												)
										)
								)
						;
	}

	/**
	 * Returns the telephony device ID, or the Secure ANDROID_ID when that is null or the lookup
	 * throws. Without an activity it returns null.
	 */
	public static String GetUDID()
	{
		String szUDID;
		MainActivity cMain = MainActivity.GetStaticActivity();

		if (cMain == null)
		{
			szUDID = null;
		}
		else
		{
			try
			{
				TelephonyManager tm = (TelephonyManager) cMain.getSystemService( Context.TELEPHONY_SERVICE );

				szUDID = tm.getDeviceId();
				if (szUDID == null)
				{
					szUDID = Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			} catch (Exception e)
			{
				szUDID = Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}

		return szUDID;
	}

	@SuppressLint("NewApi")
	public static void SendToClipBoard(String szContent)
	{
		final String szContentF = szContent;

		MainActivity cMain = MainActivity.GetStaticActivity();
		cMain.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MainActivity cMain = MainActivity.GetStaticActivity();
				// Before Honeycomb only the older text clipboard exists, so plain text is set
				// directly; newer versions store a labelled ClipData.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) cMain.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(szContentF);
				} else {
					android.content.ClipboardManager clipboard =
							(android.content.ClipboardManager) cMain.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Happy Mall ID", szContentF);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
	}

	/**
	 * No separator is added, so the argument should start with "/": "/save.dat" yields the
	 * Downloads directory followed by "/save.dat".
	 */
	public static String GetSDCardBackupPath( String path )
	{
		String szPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + path;
		return szPath;
	}


	public static void ExitApplication()
	{
		MainActivity cMain = MainActivity.GetStaticActivity();


		if ( cMain == null )
		{
			HLLog.Log( "unable to exit app!" );
		}
		else
		{
			cMain.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The activity is looked up again because the runnable runs later, and it may
					// be gone by then.
					MainActivity cMain = MainActivity.GetStaticActivity();

					if ( cMain == null )
					{
						HLLog.Log( "unable to exit app!" );
					}
					else
					{
						HLLog.Log( "calling finish!" );
						cMain.finish();
					}
					
				}
				
			});
		}
	}
}

/*
 * Hosts the game in one full-screen GLSurfaceView whose renderer draws through NativeMain, while
 * the activity forwards lifecycle, key, touch and launch-URL events to the native side and to the
 * SDK managers. The running instance, renderer and view sit in static fields reached through
 * static getters, and they are cleared in onDestroy. The paused and low-battery flags are static
 * too: they are written here and by the battery receiver, and the renderer reads them each frame
 * to skip drawing or to warn instead of drawing the game.
 */
package com.obsavik.happymall;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.obsavik.util.AnalyticsManager;
import com.obsavik.util.ChartboostManager;
import com.obsavik.util.FontManager;
import com.obsavik.util.GooglePlayBillingManager;
import com.obsavik.util.HLLog;
import com.obsavik.util.MetapsManager;
import com.obsavik.util.NativeAdsMgr;
import com.obsavik.util.NativeMain;
import com.obsavik.util.NotificationsManager;
import com.obsavik.util.ParseManager;
import com.obsavik.util.PhotoManager;
import com.obsavik.util.SoundManager;

public class MainActivity extends Activity
{	
	/**
	 * Set in onCreate and nulled in onDestroy; static helpers such as CheckDimensions and
	 * DisplayDialog do nothing while it is null.
	 */
	static MainActivity s_cActivity 		= null;
	static OpenGLRenderer s_cRenderer		= null;
	static GLSurfaceView s_cView			= null;
	/**
	 * Starts true, so the renderer draws nothing until the first onResume; onPause and onStop set
	 * it back.
	 */
	private static boolean s_bIsPaused		= true;
	private static boolean s_bIsLowBattery	= false;
	
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static MainActivity GetStaticActivity(){
		return s_cActivity;
	}
	
	public static OpenGLRenderer GetRenderer(){
		return s_cRenderer;
	}
	
	public static boolean IsAppPaused(){
		return s_bIsPaused;
	}
	
	public static boolean IsLowBattery(){
		return s_bIsLowBattery;
	}
	
	private BroadcastReceiver m_BatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context c, Intent i) {
            // The raw level extra, 0 when absent, is compared against 10: a level of 9 sets the
            // low-battery flag and 10 clears it.
            int level = i.getIntExtra("level", 0);
            if(10>level){
            	s_bIsLowBattery = true;
            }else{
            	s_bIsLowBattery = false;
            }
        }
    };
	
	/**
	 * Measures the default display and hands width and height to NativeMain; it runs from onCreate
	 * and from the renderer whenever the surface is created or changed. API 13 and later fill a
	 * Point through getSize, while older versions read the display's width and height directly.
	 */
	@SuppressLint("NewApi")
	public static void CheckDimensions()
	{
		if(null!=s_cActivity){
			int Measuredwidth = 0;
			int Measuredheight = 0;
			Point size = new Point();
			
			WindowManager w = s_cActivity.getWindowManager();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
				w.getDefaultDisplay().getSize(size);
				Measuredwidth = size.x;
				Measuredheight = size.y;
			}
			else{
				Display d = w.getDefaultDisplay(); 
				Measuredwidth = d.getWidth();
				Measuredheight = d.getHeight();
			}

			NativeMain.SetScreenResolution(Measuredwidth,Measuredheight);
		}
	}
	
	/**
	 * Stores the instance first so the static helpers called below can reach it, then registers
	 * the battery receiver, sets up the managers and installs the GL view as content. The storage
	 * path and the screen size reach NativeMain before NativeMain.Initialize runs. The launch
	 * intent goes through onNewIntent last, so a URL present at launch is handled like one
	 * delivered later.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		HLLog.Log("MainActivity.onCreate");
		super.onCreate(savedInstanceState);
		s_cActivity = this;
		
		if(null!=m_BatInfoReceiver){
			this.registerReceiver(m_BatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		
		ParseManager.initialize(this);
		
		String szSavePath = this.getFilesDir().getAbsolutePath();
		NativeMain.SetInternalStoragePath(szSavePath);	
		AssetsManager.InitAssets(this);
		FontManager.Initialize(this);
		
		PhotoManager.Reset();
		SoundManager.Initialize(this);
		
		Context cContext = getApplicationContext();
	    s_cView = new GLSurfaceView(cContext);
	    s_cRenderer = new OpenGLRenderer();
	    s_cView.setRenderer(s_cRenderer);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	s_cView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	    setContentView(s_cView);
		
	    NativeAdsMgr.Initialize(cContext);
	    GooglePlayBillingManager.Initialize(this);
		CheckDimensions();
		MetapsManager.Initialize(cContext);
		NativeMain.Initialize();
		ChartboostManager.Initialize(this);
		
		onNewIntent( this.getIntent() );
	}
	
	@Override
	protected void onStart() {
		HLLog.Log("MainActivity.onStart");
		super.onStart();
		
		AnalyticsManager.onStart(this);
	    ChartboostManager.OnStart(this);
	    MetapsManager.OnStart(this);
	}
	
	/**
	 * Acts only on a url extra whose host and path match the values checked below and that carries
	 * the value1, value2 and check query parameters; any other intent is logged and ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    if (intent != null) {
			HLLog.Log("has intent");
	        String url = intent.getStringExtra("url");
	        if (url != null) {
	        	HLLog.Log("url:"+url);
	        	Uri uri = Uri.parse(url);
	        	if(null!=uri){
	        		HLLog.Log("host:"+uri.getHost());
	        		HLLog.Log("path:"+uri.getPath());
	        		if( "quest".equals(uri.getHost()) &&
	        			"/4g1k".equals(uri.getPath())){
	        			final String value1 = uri.getQueryParameter("value1");
	        			final String value2 = uri.getQueryParameter("value2");
	        			final String check = uri.getQueryParameter("check");
	        			if( null!=value1 && null!=value2 && null!=check){
							// run on the GL thread
							s_cView.queueEvent(new Runnable() {	
								@Override
								public void run() 
								{
									NativeMain.CheckHMSDiamonds(value1, value2, check);
								}
							});
	        			}
	        		}
	        	}
	        }
	    }
	}
	
	/**
	 * Clears the paused flag before resuming the GL view so that the next frames render, then
	 * hides the status bar again. An exception from the Facebook event logger is logged and does
	 * not interrupt the resume.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onResume()
	{
		HLLog.Log("MainActivity.onResume");
		super.onResume();
		NotificationsManager.ClearAllNotification();
		NativeMain.OnResume();
		
		s_bIsPaused = false;
		if(null!=s_cView){
			s_cView.onResume();
		}
	    MetapsManager.OnResume();
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	s_cView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	    
	    try{
	    	AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	    }catch(Exception e){
	    	HLLog.Log("err:"+e.getMessage());
	    }
	}
	
	/**
	 * With the paused flag set, onDrawFrame returns before clearing or drawing, and the GL view is
	 * paused as well.
	 */
	@Override
	protected void onPause()
	{
		HLLog.Log("MainActivity.onPause");
		super.onPause();
		//hang up music and sound
		SoundManager.OnPauseApp();
		s_bIsPaused = true;
		if(null!=s_cView){
			s_cView.onPause();
		}
		MetapsManager.OnPause();
	}
	
	/**
	 * NativeMain.OnPause is called here rather than in onPause, so it pairs with
	 * NativeMain.OnResume only when the activity was fully stopped.
	 */
	@Override
	protected void onStop()
	{
		HLLog.Log("MainActivity.onStop");
		super.onStop();
		
		AnalyticsManager.onStop(this);
		ChartboostManager.OnStop(this);
		NativeMain.OnPause();
		s_bIsPaused = true;
	}
	
	/**
	 * The receiver is unregistered and then nulled, so the guard keeps it from being unregistered
	 * twice. The static references are cleared last, so the getters and helpers see null
	 * afterwards.
	 */
	@Override
	protected void onDestroy()
	{
		HLLog.Log("MainActivity.OnDestroying..");
		
		if(null!=m_BatInfoReceiver){
			this.unregisterReceiver(m_BatInfoReceiver);
			m_BatInfoReceiver = null;
		}
		
		NativeMain.Release();
		ChartboostManager.OnDestroy(this);
		ParseManager.release();
		SoundManager.Release();

		PhotoManager.Reset();
		GooglePlayBillingManager.Release();

		s_cActivity = null;
		s_cRenderer = null;
		s_cView = null;
		HLLog.Log("MainActivity.Destroyed");
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The back key is always consumed: with low battery the activity finishes; otherwise
	 * Chartboost gets it first, and NativeMain receives it only when Chartboost returns false.
	 * Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(IsLowBattery()){
				finish();
			}else if(!ChartboostManager.OnBackPressed()){
				NativeMain.OnBackPressed();
			}
		    handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Down and up events pass the index of the pointer that changed, with its coordinates. A move
	 * event carries every active pointer, so each one is reported by index. Every touch is
	 * consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		final int Action = ev.getActionMasked();
		final int PointerIndex = ev.getActionIndex();
		final float fX = ev.getX(PointerIndex);
		final float fY = ev.getY(PointerIndex);
		switch (Action) 
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				NativeMain.OnTouchBegin(PointerIndex, fX, fY);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				NativeMain.OnTouchEnd(PointerIndex, fX, fY);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				NativeMain.OnTouchCancel();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				final int numPointers = ev.getPointerCount();
				for(int i=0; i< numPointers; ++i) 
				{
					NativeMain.OnTouchMove(i, ev.getX(i), ev.getY(i));
				}
				break;
			}
		}
		 
		return true;
	}
	
	/**
	 * Shows a text input dialog on the UI thread and needs s_cActivity to be set. Input is one
	 * line of at most nCharLen characters, and the dialog cannot be cancelled, so only its buttons
	 * close it: OK reports true with the trimmed text, and the other button reports false with an
	 * empty string.
	 */
	static void launchKeyboard(int nCharLen,String szTitle, String szOK, String szNG )
	{
		final String szTitleF = szTitle;
		final String szOKF = szOK;
		final String szNGF = szNG;
		final int nCharLenF = nCharLen;
		s_cActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(s_cActivity);
	        	alertDialogBuilder.setMessage(szTitleF);
	        	final EditText userInput = new EditText(s_cActivity);
	        	alertDialogBuilder.setView(userInput);
	        	userInput.setSingleLine();
	        	
	        	InputFilter[] FilterArray = new InputFilter[1];
	        	FilterArray[0] = new InputFilter.LengthFilter(nCharLenF);
	        	userInput.setFilters(FilterArray);
	        	
	        	alertDialogBuilder
	        		.setCancelable(false)
	        		.setPositiveButton(szOKF,new DialogInterface.OnClickListener() {
	        	    	public void onClick(DialogInterface dialog,int id) {
	        	    		NativeMain.OnUserInput(true, userInput.getText().toString().trim());
	        	    	}
	        	      })
	        	    .setNegativeButton(szNGF,new DialogInterface.OnClickListener() {
	        	    	public void onClick(DialogInterface dialog,int id) {
	        	    		dialog.cancel();
	        	    		NativeMain.OnUserInput(false, "");
	        	    	}
	        	    });

	        	// create alert dialog
	        	AlertDialog alertDialog = alertDialogBuilder.create();
	        	// show it
	        	alertDialog.show();
	        }
	    });
	}
	
	/**
	 * Shows a long Toast rather than a dialog, with title and message joined by a space. The
	 * activity is checked again inside the Runnable because it may be destroyed before the
	 * Runnable runs.
	 */
	static void DisplayDialog(String szTitle, String szMsg ){
        if( null!=s_cActivity){
        	final String szMsgF = szTitle + " " + szMsg;
	        s_cActivity.runOnUiThread(new Runnable() {
	              @Override
	              public void run() {
	                if(null!=s_cActivity){
	                	Toast.makeText(s_cActivity.getApplicationContext(),szMsgF, Toast.LENGTH_LONG).show();
	                }
	              }
	        });
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    PhotoManager.onActivityResult(requestCode, resultCode, data);
	    GooglePlayBillingManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the installed package's version name, or 1.0.0 when no activity is set or the
	 * package lookup throws.
	 */
	public static String GetAppVersionString(){
		String versionName = "1.0.0";
		if( null==s_cActivity){
			versionName = "1.0.0";	
		}else{
			try {
			    PackageInfo packageInfo = s_cActivity.getPackageManager().getPackageInfo(s_cActivity.getPackageName(), 0);
			    versionName = packageInfo.versionName;
			    HLLog.Log("version: " + versionName);
			} catch (Exception e) {
				Log.e("HappyMall","Unable to get package name:"+e.getMessage());
				versionName = "1.0.0";
			}
		}
		return versionName;
	}
}

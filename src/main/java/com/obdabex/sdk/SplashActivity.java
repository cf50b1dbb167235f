/*
 * Shows a full-screen ad view as a launch screen, then opens the app's main activity with the
 * launching intent's extras. onCreate hands this activity to an ad listener and to a timeout task
 * posted five seconds later; mainStarted is set once the main screen starts or the activity is
 * destroyed.
 */
package com.obdabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obdabex.sdk.util.Logger;

public class SplashActivity extends Activity {

    boolean mainStarted = false;
    boolean adEnabled = true;

    final void startMainActivity() {
        try {
            // The target class is looked up by name at run time; if lookup fails, the exception is
            // only logged and the splash stays open.
            Class mainActivityClass = Class.forName("com.obsavik.happymall.MainActivity");
            startActivity(new Intent(this, mainActivityClass).putExtras(getIntent()));
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
            Logger.info("start SplashActivity");
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish();
            mainStarted = true;
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Handler handler = new Handler();
        // This must come before setContentView, because Android rejects window feature requests
        // once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AdView.preLoad(this, "YOUR_APP_ID");
        AdView adView = new AdView(this, AdSize.Initial, "2");
        setContentView(adView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        adView.setListener(new SplashAdListener(this));
        // Fall through to the main screen if the ad does not finish in time
        handler.postDelayed(
                new SplashTimeoutTask(this), 5000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set here too, so a destroyed splash counts as already switched.
        mainStarted = true;
    }
}

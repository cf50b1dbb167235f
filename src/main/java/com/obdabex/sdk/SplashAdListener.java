package com.obdabex.sdk;

/**
 * Moves on from the splash to the main screen once the ad view reports.
 */
class SplashAdListener implements AdListener {

    private final SplashActivity activity;

    SplashAdListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailedToReceiveAd(AdView view) {
        if (!activity.mainStarted) {
            activity.startMainActivity();
        }
    }
}

package com.obdabex.sdk;

/**
 * Starts the main screen when the splash ad has not finished in time.
 */
class SplashTimeoutTask implements Runnable {

    private final SplashActivity activity;

    SplashTimeoutTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.mainStarted) {
            activity.startMainActivity();
        }
    }
}

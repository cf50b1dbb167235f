package com.obsavik.happymall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

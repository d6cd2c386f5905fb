package com.dalravel.alertonfleshlight.callalert;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

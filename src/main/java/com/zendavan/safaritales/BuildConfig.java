package com.zendavan.safaritales;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.zendano;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.syroto.wuweixiong;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

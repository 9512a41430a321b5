package com.syroto.cjlts;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.syroto.yldqw;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

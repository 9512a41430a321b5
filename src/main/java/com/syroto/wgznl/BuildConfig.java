package com.syroto.wgznl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

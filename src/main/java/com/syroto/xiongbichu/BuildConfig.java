package com.syroto.xiongbichu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

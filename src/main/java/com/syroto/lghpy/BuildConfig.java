package com.syroto.lghpy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

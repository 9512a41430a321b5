package com.syroto.mamaliwu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

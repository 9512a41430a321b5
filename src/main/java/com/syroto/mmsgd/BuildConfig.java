package com.syroto.mmsgd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.syroto.lbqdbb;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}

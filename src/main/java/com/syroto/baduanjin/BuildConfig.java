package com.syroto.baduanjin;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

package com.syroto.xiaomaoqiu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.syroto.buwobu;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

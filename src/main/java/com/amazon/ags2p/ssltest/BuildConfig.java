package com.amazon.ags2p.ssltest;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

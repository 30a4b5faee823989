package com.ixlerel.bumpingbear;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

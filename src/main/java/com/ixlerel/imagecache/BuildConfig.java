package com.ixlerel.imagecache;

public class BuildConfig {
    public static boolean DEBUG = true;
}

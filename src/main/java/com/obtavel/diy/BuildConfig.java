package com.obtavel.diy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

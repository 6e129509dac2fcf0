package com.telrivo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

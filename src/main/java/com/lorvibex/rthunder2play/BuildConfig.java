package com.lorvibex.rthunder2play;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

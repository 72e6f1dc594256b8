package com.dalvolia.musicgetter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package com.cynerix.heartrate;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

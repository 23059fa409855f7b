package com.jalnovel.goggle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

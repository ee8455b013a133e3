package com.galsatix.mahjong3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

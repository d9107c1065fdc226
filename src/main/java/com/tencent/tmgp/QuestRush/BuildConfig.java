package com.tencent.tmgp.QuestRush;

/**
 * This is a convenience class that can be used in performance-critical
 * classes to keep all logging disabled in production builds.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}

package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cache settings, read from the "CachePreferences" preferences of the app context. Nothing in
 * the app writes them, so the defaults apply: caching and the check of cached copies on, automatic
 * download of queued items off.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    private static SharedPreferences prefs() {
        return MivorioApplication.getAppContext().getSharedPreferences("CachePreferences", Context.MODE_PRIVATE);
    }

    /**
     * Whether downloads and deletions of cached copies are allowed. The cache sync of Audio275624,
     * Audio275626 and Audio275627 checks the cached copies while it is on, and drops every flag
     * while it is off.
     */
    public static boolean isEnabled() {
        return prefs().getBoolean("enabled", true);
    }

    /**
     * Whether the cache sync of the other screens checks the cached copies: on, it keeps the cached
     * flag of entries whose file still exists and drops only the others; off, it drops every flag.
     */
    public static boolean isAutoCleanupEnabled() {
        return prefs().getBoolean("autoCleanup", true);
    }

    /** Whether the cache sync downloads items left QUEUED again. */
    public static boolean isAutoDownloadEnabled() {
        return prefs().getBoolean("autoDownload", false);
    }
}

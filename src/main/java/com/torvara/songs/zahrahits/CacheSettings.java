/*
 * Fixed cache switches: both methods return constants, so no stored preference can change them.
 */
package com.torvara.songs.zahrahits;

/**
 * This app's audio cache settings: downloads to the cache are on, automatic downloads are off.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}

/*
 * Enumerates the load, expand and save phases of a playlist. Values are stored by name, so
 * renaming a constant breaks saved values, while reordering does not.
 */
package com.torvara.songs.zahrahits;

/**
 * The playlist manager's last status, stored by name in its preferences and sent by name in its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

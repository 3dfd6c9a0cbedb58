package com.mivorio.dev710560.app759813;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE. Stored and broadcast by name(), so the
 * names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

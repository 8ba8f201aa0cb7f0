package com.teldeto.lagusundaniningmeida;

/**
 * The state of a screen's playlist manager (kept in its SharedPreferences and sent with its broadcasts):
 * what it is doing, how its last job ended, and why a load gave no playlist.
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

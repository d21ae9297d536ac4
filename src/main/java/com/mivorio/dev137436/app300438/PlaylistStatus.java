package com.mivorio.dev137436.app300438;

/**
 * Where a playlist manager stands with its LOAD, EXPAND and SAVE requests. The managers store the
 * constant's name in their preferences, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

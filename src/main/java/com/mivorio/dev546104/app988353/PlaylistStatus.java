/*
 * Names the steps a playlist manager goes through (loading, expanding and saving), each with an
 * in-progress, result and error value, a cancelled value for all but saving, and UNKNOWN.
 */
package com.mivorio.dev546104.app988353;

/**
 * What a playlist manager is doing or last did. The managers store the name in their shared
 * preferences and send it in the STATUS extra of their broadcasts.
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

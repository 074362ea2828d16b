/*
 * Values are kept by name, so renaming or removing a constant leaves earlier saved names matching
 * nothing.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * The last state of the playlist manager, stored by name in its preferences.
 */
enum PlaylistManagerStatus {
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

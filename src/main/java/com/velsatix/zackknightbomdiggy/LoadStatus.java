/*
 * Because the stored form is the constant's name, renaming a constant leaves earlier stored values
 * without a match, while adding constants does not.
 */
package com.velsatix.zackknightbomdiggy;

/**
 * The status of the playlist manager's last operation, kept in SharedPreferences by its name.
 */
public enum LoadStatus {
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

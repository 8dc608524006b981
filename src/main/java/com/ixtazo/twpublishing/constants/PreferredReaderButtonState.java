/*
 * Enum.valueOf matches only these exact upper-case constant names.
 */
package com.ixtazo.twpublishing.constants;

/**
 * The reader a cover page offers (names as the page sends them, upper case).
 */
public enum PreferredReaderButtonState {
    NEXTGEN, REPLICA
}

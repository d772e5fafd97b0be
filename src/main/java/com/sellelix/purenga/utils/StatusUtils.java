/*
 * Exposes one static boolean flag through a read-only getter.
 */
package com.sellelix.purenga.utils;

import androidx.annotation.Keep;

public final class StatusUtils {

    /**
     * Kept so code shrinkers don't remove or rename this field.
     */
    @Keep
    private static boolean modelEnabled;

    public static boolean getModelEnabled() { return modelEnabled; }
}

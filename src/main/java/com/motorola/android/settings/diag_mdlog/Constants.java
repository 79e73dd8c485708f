/*
 * Holds the log tag shared across the diag_mdlog settings classes.
 */
package com.motorola.android.settings.diag_mdlog;

public final class Constants {

    public static final String TAG = "DiagMdlogSettings";

    private Constants() {
        throw new AssertionError();
    }

}

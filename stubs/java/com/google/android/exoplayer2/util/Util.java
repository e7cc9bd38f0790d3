/*
 * Stand-in for ExoPlayer 2's Util (not served by the registry): the device's SDK level.
 */
package com.google.android.exoplayer2.util;

public final class Util {
    public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;

    private Util() {
    }
}

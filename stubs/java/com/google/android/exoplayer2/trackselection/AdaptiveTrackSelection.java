/*
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection (not served by the registry): picks the tracks; there is one of each here.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {
    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}

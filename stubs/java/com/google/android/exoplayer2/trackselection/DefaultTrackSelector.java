/*
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (not served by the registry): selects tracks with a selection factory.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}

/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray (not served by the registry): the tracks selected.
 */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}

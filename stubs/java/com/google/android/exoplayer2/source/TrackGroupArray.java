/*
 * Stand-in for ExoPlayer 2's TrackGroupArray (not served by the registry): the media's tracks.
 */
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}

/*
 * Stand-in for ExoPlayer 2's Timeline (not served by the registry): the media's timeline, one window.
 */
package com.google.android.exoplayer2;

public class Timeline {
}

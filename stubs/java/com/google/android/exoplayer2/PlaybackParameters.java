/*
 * Stand-in for ExoPlayer 2's PlaybackParameters (not served by the registry): the speed and pitch, always normal here.
 */
package com.google.android.exoplayer2;

public class PlaybackParameters {
}

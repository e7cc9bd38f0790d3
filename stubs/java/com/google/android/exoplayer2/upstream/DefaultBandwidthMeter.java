/*
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter (not served by the registry): measures the bandwidth; nothing reads it here.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}

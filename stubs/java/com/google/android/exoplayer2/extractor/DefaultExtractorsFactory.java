/*
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory (not served by the registry): the
 * extractors; ExtractorMediaSource's own read the containers it knows.
 */
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}

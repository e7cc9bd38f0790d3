/*
 * Owns one ExoPlayer instance shown in a PlayerView. initializePlayer builds it on demand and
 * releasePlayer tears it down. Above API 23 the lifecycle pairs onStart with onStop; at 23 or
 * below it pairs onResume with onPause. Between a release and the next build, the play-when-ready
 * flag, window index and position stay in fields, so playback resumes where it stopped. A subclass
 * calls setPlayerView, sets videoUri and sets started to true before initializePlayer does
 * anything, then drives playback through the protected helpers.
 */
package com.jalrorix.hfx.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer.lib.PlayerView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jalrorix.commonlib.activity.BaseActivity;

public abstract class BasePlayerActivity extends BaseActivity implements Player.EventListener {

    /**
     * Static, so every instance shares one meter. It is passed both to the adaptive track
     * selection and to the data source factories, so throughput measured while downloading feeds
     * the track choice.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Read on every prepare, including retries, so it must hold the URI to play before
     * initializePlayer runs.
     */
    protected Uri videoUri;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Set by onPlayerError; makes the next initializePlayer call re-prepare the existing player.
     */
    private boolean needsRetry;

    /**
     * Copied from the player by releasePlayer and applied to the next new player, so a paused
     * video stays paused after a rebuild.
     */
    private boolean playWhenReady;
    /**
     * Window to seek to on the next prepare, or -1 when there is no resume point.
     */
    private int resumeWindow;
    private long resumePosition;
    protected int videoWidth;
    protected int videoHeight;
    /**
     * While false, initializePlayer returns at once, so lifecycle callbacks build nothing until a
     * subclass allows it.
     */
    protected boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playWhenReady = false;
        clearResumePosition();
    }

    /**
     * Must run before initializePlayer, which attaches the player and a size listener to this
     * view. The built-in controller is turned off and taps go to onPlayerClick.
     */
    protected void setPlayerView(PlayerView playerView) {
        this.playerView = playerView;
        playerView.setUseController(false);
        playerView.requestFocus();
        playerView.setLockViewVisibility(View.GONE);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayerClick();
            }
        });
    }

    /**
     * 子类覆写，点击播放器时调用
     */
    protected void onPlayerClick() {

    }

    protected void initializePlayer() {
        if (!started) {
            return;
        }
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this, null, 2);
            player = ExoPlayerFactory.newSimpleInstance(rendererFactory, trackSelector);
            player.addListener(this);

            playerView.setPlayer(player);
            playerView.setVideoListener(new PlayerView.VideoSizeListener() {
                @Override
                public void onVideoSizeChanged(int width, int height) {
                    videoHeight = height;
                    videoWidth = width;
                }
            });
            player.setPlayWhenReady(playWhenReady);
        }
        if (needNewPlayer || needsRetry) {
            // Example: a release at window 0, 42000 ms leads the next call to seek to (0, 42000).
            // A cleared resume point (window -1) prepares from the start.
            boolean haveResumePosition = resumeWindow != -1;
            if (haveResumePosition) {
                player.seekTo(resumeWindow, resumePosition);
            }
            // resetPosition is false when a resume point exists, otherwise the preceding seekTo
            // would be discarded.
            player.prepare(buildMediaSource(videoUri), !haveResumePosition, false);
            needsRetry = false;
        }
    }


    /**
     * Nulling player is what makes the next initializePlayer build a new one and what the helpers'
     * null checks test.
     */
    protected void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        // For a non-seekable window only the index is kept, and the position gets the same
        // sentinel clearResumePosition uses; negative positions are clamped to 0.
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition()) : -9223372036854775807L;
    }

    private void clearResumePosition() {
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // DefaultDataSourceFactory serves local schemes itself and hands network URIs to the
        // OkHttp factory.
        OkHttpDataSourceFactory httpDataSourceFactory = new OkHttpDataSourceFactory(getOkHttpClient(), getUserAgent(), bandwidthMeter);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, httpDataSourceFactory);
        return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
    }

    /**
     * Drops the old video's player and resume point so the new intent starts fresh; the following
     * onResume builds a new player because player is now null.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        playWhenReady = false;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check also covers API 24+ when onStart built nothing, such as when started was
        // still false or onNewIntent released the player.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    /**
     * Reports the intent to play, so it is true while buffering.
     */
    protected boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    protected void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    protected void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    protected long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    protected long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    protected void seekTo(long msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing.
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Do nothing.
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Do nothing.
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    /**
     * Only flags the error. The retry happens on the next initializePlayer call: onStart on API
     * 24+, since onResume skips a non-null player there, or onResume at 23 and below.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        needsRetry = true;
    }

}

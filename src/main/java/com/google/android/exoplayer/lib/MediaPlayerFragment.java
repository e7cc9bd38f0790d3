package com.google.android.exoplayer.lib;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * A video player: the video of its address from a start second, a back mark, the hearts the
 * video has earned (when it counts hearts) and its state for the screen (position, playing).
 */
public class MediaPlayerFragment extends AbsPlayerFragment implements Player.EventListener {
    private SimpleExoPlayer player;
    private View.OnClickListener navigationListener;
    private PlayerListener playerListener;
    private boolean success = true;
    private boolean lengthTold;
    private int heartState;
    private boolean[] progressData;
    private View fullScreenView;
    private TextView heartView;
    private TextView errorView;

    public static MediaPlayerFragment newInstance(boolean autoPlay, int resumeTime, int duration, long size, String cover,
                                        String uri, String extra, boolean fullScreenLand, int heartNum, String notifyUrl) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("auto_play", autoPlay);
        args.putInt("resume_time", resumeTime);
        args.putString("uri", uri);
        args.putInt("heart_num", heartNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        FrameLayout root = new FrameLayout(inflater.getContext());
        PlayerView playerView = new PlayerView(inflater.getContext());
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
        TextView back = text(root, "返回", Gravity.TOP | Gravity.START);
        back.setOnClickListener(v -> {
            if (navigationListener != null) {
                navigationListener.onClick(v);
            }
        });
        fullScreenView = text(root, "全屏", Gravity.BOTTOM | Gravity.END);
        heartView = text(root, "", Gravity.TOP | Gravity.END);
        heartState = Math.max(0, args.getInt("heart_num", -1));
        heartView.setVisibility(args.getInt("heart_num", -1) == -1 ? View.GONE : View.VISIBLE);
        showHearts();
        errorView = text(root, "", Gravity.CENTER);

        player = ExoPlayerFactory.newSimpleInstance(inflater.getContext());
        player.addListener(this);
        playerView.setPlayer(player);
        playerView.setPlayClickListener(v -> {
            if (playerListener != null) {
                playerListener.onPlayPauseClicked(player.getPlayWhenReady());
            }
        });
        String uri = args.getString("uri");
        if (!TextUtils.isEmpty(uri)) {
            player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(inflater.getContext(), "jalrorix"))
                    .createMediaSource(Uri.parse(uri)));
            player.seekTo(args.getInt("resume_time") * 1000L);
        }
        player.setPlayWhenReady(args.getBoolean("auto_play"));
        return root;
    }

    private static TextView text(FrameLayout root, String text, int gravity) {
        TextView view = new TextView(root.getContext());
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 16, 16, 16);
        view.setText(text);
        root.addView(view, new FrameLayout.LayoutParams(-2, -2, gravity));
        return view;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playerListener == null) {
            return;
        }
        if (playbackState == Player.STATE_BUFFERING) {
            playerListener.onBufferingChanged(true);
        } else if (playbackState == Player.STATE_READY) {
            if (!lengthTold) {
                lengthTold = true;
                playerListener.onDurationKnown(player.getDuration());
            }
            playerListener.onBufferingChanged(false);
            if (playWhenReady) {
                playerListener.onStarted();
            } else {
                playerListener.onPaused();
            }
        } else if (playbackState == Player.STATE_ENDED) {
            playerListener.onEnded();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        success = false;
        errorView.setText("视频播放出错");
        if (playerListener != null) {
            playerListener.onError(error);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
        if (playerListener != null) {
            playerListener.onClosed();
        }
    }

    /**
     * Starts playing.
     */
    public void start() {
        setPlayWhenReady(true);
    }

    /**
     * The heart state the video has reached (1 to 3); hearts once earned stay.
     */
    public void setHeartState(int state) {
        heartState = Math.max(heartState, state);
        showHearts();
    }

    private void showHearts() {
        if (heartView != null) {
            StringBuilder hearts = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                hearts.append(i <= heartState ? '♥' : '♡');
            }
            heartView.setText(hearts);
        }
    }

    public void setPlayWhenReady(boolean play) {
        if (player != null) {
            player.setPlayWhenReady(play);
        }
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationListener = listener;
    }

    public void changeScreenState(boolean keepOn) {
        if (getView() != null) {
            getView().setKeepScreenOn(keepOn);
        }
    }

    public void setFullScreenViewVisibility(int visibility) {
        if (fullScreenView != null) {
            fullScreenView.setVisibility(visibility);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTime() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * The seconds of the video watched, one flag a second, that the screen keeps up to date.
     */
    public void setProgressData(boolean[] progressData) {
        this.progressData = progressData;
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }
}

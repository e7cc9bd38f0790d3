package com.google.android.exoplayer.lib;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * A video player: the video of its address from a start second, a back mark, and its state for
 * the screen (position, playing, the heart state and the watched seconds the screen sets).
 */
public class MediaPlayerFragment extends AbsPlayerFragment {
    private VideoView videoView;
    private View.OnClickListener navigationListener;
    private a playerListener;
    private boolean success = true;
    private int heartState;
    private boolean[] progressData;
    private View fullScreenView;

    public static MediaPlayerFragment a(boolean autoPlay, int resumeTime, int duration, long size, String cover,
                                        String uri, String extra, boolean fullScreenLand, int heartNum, String notifyUrl) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("auto_play", autoPlay);
        args.putInt("resume_time", resumeTime);
        args.putInt("duration", duration);
        args.putString("uri", uri);
        args.putString("cover", cover);
        args.putInt("heart_num", heartNum);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        videoView = new VideoView(inflater.getContext());
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        TextView back = new TextView(inflater.getContext());
        back.setText("返回");
        back.setOnClickListener(v -> {
            if (navigationListener != null) {
                navigationListener.onClick(v);
            }
        });
        root.addView(back, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        fullScreenView = new TextView(inflater.getContext());
        ((TextView) fullScreenView).setText("全屏");
        root.addView(fullScreenView, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        Bundle args = getArguments();
        String uri = args.getString("uri");
        if (uri != null) {
            videoView.setVideoURI(Uri.parse(uri));
        }
        videoView.setOnPreparedListener(mp -> {
            if (playerListener != null) {
                playerListener.a((long) mp.getDuration());
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            success = false;
            if (playerListener != null) {
                playerListener.a(new Exception("播放出错 " + what));
            }
            return true;
        });
        videoView.setOnCompletionListener(mp -> {
            if (playerListener != null) {
                playerListener.c();
            }
        });
        videoView.seekTo(args.getInt("resume_time") * 1000);
        if (args.getBoolean("auto_play")) {
            videoView.start();
        }
        return root;
    }

    /**
     * Starts playing.
     */
    public void a() {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * The heart state the video has reached (1 to 3).
     */
    public void a(int state) {
        heartState = state;
    }

    public void setPlayWhenReady(boolean play) {
        if (videoView == null) {
            return;
        }
        if (play) {
            videoView.start();
        } else {
            videoView.pause();
        }
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationListener = listener;
    }

    public void changeScreenState(boolean keepOn) {
        if (videoView != null) {
            videoView.setKeepScreenOn(keepOn);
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
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public void setProgressData(boolean[] progressData) {
        this.progressData = progressData;
    }

    public void setPlayerListener(a listener) {
        playerListener = listener;
    }
}

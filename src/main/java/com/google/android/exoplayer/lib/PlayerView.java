package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.Locale;

/**
 * The player's view: the video's place with a control bar (play/pause and the time) and a lock
 * button. It shows the state of the player it is given and tells the video's size.
 */
public class PlayerView extends FrameLayout {

    /**
     * Told the video's width and height.
     */
    public interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height);
    }

    private final LinearLayout controller;
    private final TextView playView;
    private final TextView timeView;
    private final TextView lockView;
    private SimpleExoPlayer player;
    private VideoSizeListener videoListener;
    private View.OnClickListener playClickListener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, 500);
        }
    };

    private final Player.EventListener stateListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update();
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        controller = new LinearLayout(context);
        controller.setGravity(Gravity.CENTER_VERTICAL);
        playView = text(context, "播放");
        playView.setOnClickListener(v -> {
            if (player != null && player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            } else if (player != null) {
                player.setPlayWhenReady(!playing());
            }
            if (playClickListener != null) {
                playClickListener.onClick(v);
            }
        });
        timeView = text(context, "00:00 / 00:00");
        controller.addView(playView);
        controller.addView(timeView);
        addView(controller, new LayoutParams(-1, -2, Gravity.BOTTOM));
        lockView = text(context, "锁定");
        lockView.setOnClickListener(v -> controller.setVisibility(controller.getVisibility() == VISIBLE ? GONE : VISIBLE));
        addView(lockView, new LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.START));
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 8, 16, 8);
        view.setText(text);
        return view;
    }

    public void setPlayer(SimpleExoPlayer player) {
        if (this.player != null) {
            this.player.removeListener(stateListener);
        }
        this.player = player;
        player.addListener(stateListener);
        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                if (videoListener != null) {
                    videoListener.onVideoSizeChanged(width, height);
                }
            }
        });
        update();
    }

    public void setUseController(boolean useController) {
        controller.setVisibility(useController ? VISIBLE : GONE);
    }

    public void setLockViewVisibility(int visibility) {
        lockView.setVisibility(visibility);
    }

    public void setVideoListener(VideoSizeListener listener) {
        videoListener = listener;
    }

    /**
     * Told when the user taps play/pause (after the player is switched).
     */
    void setPlayClickListener(View.OnClickListener listener) {
        playClickListener = listener;
    }

    private static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private boolean playing() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && state != Player.STATE_ENDED && state != Player.STATE_IDLE;
    }

    private void update() {
        if (player == null) {
            return;
        }
        playView.setText(playing() ? "暂停" : "播放");
        timeView.setText(time(player.getCurrentPosition()) + " / " + time(Math.max(0, player.getDuration())));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}

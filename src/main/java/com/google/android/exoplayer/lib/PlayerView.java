package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The player's view: the video's picture (black where nothing is decoded) and its screen lock
 * shown or not; it tells the video's size to its listener.
 */
public class PlayerView extends FrameLayout {
    /** Told the video's size when the player knows it. */
    public interface b {
        void a(int width, int height);
    }

    private final View lockView;
    private b videoListener;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        lockView = new View(context);
        addView(lockView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Nothing is decoded here, so there are no controls to show. */
    public void setUseController(boolean useController) {
    }

    public void setLockViewVisibility(int visibility) {
        lockView.setVisibility(visibility);
    }

    public void setPlayer(SimpleExoPlayer player) {
        player.setVideoListener((width, height) -> {
            if (videoListener != null) {
                videoListener.a(width, height);
            }
        });
    }

    public void setVideoListener(b listener) {
        videoListener = listener;
    }
}

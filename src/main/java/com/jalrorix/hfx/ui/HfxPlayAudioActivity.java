/*
 * Plays the audio at the url extra through the base activity's ExoPlayer helper, whose playUpdate
 * and playStateChange callbacks drive the progress bar, the time text and the play/pause label.
 */
package com.jalrorix.hfx.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.R;
import com.jalrorix.util.Utils;

import butterknife.ButterKnife;

/**
 * Plays an audio work from its address (extra url): play and pause, its
 * progress and time; the menu plays it again from the start.
 */
public class HfxPlayAudioActivity extends AbsFunctionActivity {
    TextView menuText1;
    FrameLayout menu1;
    ImageView menuImg1;

    private TextView time;
    private TextView playPause;
    private ProgressBar progress;
    /**
     * True from a start of play until the player reports the end; while true the button pauses and
     * resumes, otherwise it starts the audio over from the beginning.
     */
    private boolean playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_play_audio);
        ButterKnife.bind(this);
        ((TextView) findViewById(R.id.title)).setText("播放作品");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        time = findViewById(R.id.play_time);
        playPause = findViewById(R.id.play_pause);
        progress = findViewById(R.id.play_progress);
        menuText1.setText("重播");
        menu1.setOnClickListener(v -> play());
        playPause.setOnClickListener(v -> {
            if (playing) {
                getExoUtil().setPlayWhenReady(!getExoUtil().isPlaying());
            } else {
                play();
            }
        });
        play();
    }

    private void play() {
        playing = true;
        progress.setProgress(0);
        time.setText("正在加载...");
        getExoUtil().play(Uri.parse(getIntent().getStringExtra("url")));
    }

    @Override
    public void playUpdate(long pos, long buffered, long duration) {
        if (duration > 0) {
            // Progress is a percentage, e.g. 30000 ms of 120000 ms gives 25; nothing is drawn
            // until the length is known, which also keeps the division off zero.
            progress.setProgress((int) (pos * 100 / duration));
            time.setText(Utils.makeTimeString((int) pos) + " / " + Utils.makeTimeString((int) duration));
        }
    }

    @Override
    public void playStateChange(boolean play, int playState) {
        if (playState == Player.STATE_ENDED) {
            playing = false;
            progress.setProgress(100);
        }
        // The label shows pause only while a play is under way and the player is actually playing.
        playPause.setText(playing && play ? "暂停" : "播放");
    }
}

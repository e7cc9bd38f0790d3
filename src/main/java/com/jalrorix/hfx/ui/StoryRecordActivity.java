/*
 * Records one story file in takes: recordedMs sums finished takes and recordStart times the
 * running one, so recordedNow gives the length at any moment and a ticker pauses recording at ten
 * minutes. A chosen background sound plays looping, during a take, through the same player later
 * used for playback, with the seek bar as its volume. Playback also drives cut mode, where the
 * stop position decides where the file is truncated. Each state change ends in showState, which
 * enables controls from these fields; save stores the length in whole seconds and opens
 * SaveAudioActivity, and onCreate reads that value back while the file still has content.
 */
package com.jalrorix.hfx.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.view.MarqueeTextView;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.view.NewWaveView;
import com.jalrorix.hfx.view.RecordWaveView;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Records a free audio story (workId) over a background sound chosen from the web host's list:
 * record, pause and go on, play back, start again, cut off the end at the place played to, and
 * save: the story's audio is the work's story file, its length in seconds is kept as
 * story_record_time_<workId>, and the work's form (SaveAudioActivity) opens.
 */
public class StoryRecordActivity extends AbsFunctionActivity {
    /**
     * Address of the background-sound list fetched in onCreate.
     */
    static final String SOUNDS_URL = "https://web.app.example/hfx/story_bg.json";
    /** The longest story, in ms. */
    private static final long MAX_MS = 10 * 60 * 1000;

    View statusBarLayout;
    ImageView back;
    MarqueeTextView title;
    RecyclerView voiceBgRecyclerView;
    ImageView enterCutMode;
    RecordWaveView recordWaveView;
    SeekBar seekbar;
    TextView volume;
    NewWaveView waveView;
    ImageView playController;
    TextView playControllerTv;
    TextView recordTimeTv;
    ImageView recImg;
    TextView recText;
    ImageView resetImage;
    ImageView recBtn;
    TextView saveTv;
    ImageView saveImg;
    TextView menuText1;
    FrameLayout menu1;
    ImageView menuImg1;
    LinearLayout recordLayout;
    LinearLayout confirmCutLayout;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Background sounds from the fetched list; each needs name and url entries.
     */
    private final List<JsonObject> sounds = new ArrayList<>();
    private String workId;
    /**
     * Index into sounds of the background sound, -1 for none.
     */
    private int chosen = -1;
    private boolean recording;
    private boolean playing;
    private boolean cutMode;
    /**
     * recordedMs is the length of all finished takes, recordStart the elapsedRealtime at which the
     * running take began, and playedMs the playback position, all in ms.
     */
    private long recordedMs;
    private long recordStart;
    private long playedMs;
    private Disposable disposable;

    /**
     * Every 500 ms refreshes the clock and pauses the take once the total reaches MAX_MS: with
     * 590000 ms already recorded, a take pauses after about 10 seconds.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTime();
            if (recording && recordedMs + SystemClock.elapsedRealtime() - recordStart >= MAX_MS) {
                pauseRecording();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    public static void openStoryRecord(Context context, String workId) {
        context.startActivity(new Intent(context, StoryRecordActivity.class).putExtra("workId", workId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_story_record);
        ButterKnife.bind(this);
        workId = getIntent().getStringExtra("workId");
        title.setText("录制故事");
        back.setOnClickListener(v -> finish());
        menuText1.setText("背景音");
        menu1.setOnClickListener(v -> voiceBgRecyclerView.setVisibility(
                voiceBgRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        seekbar.setMax(100);
        seekbar.setProgress(50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showVolume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        voiceBgRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        voiceBgRecyclerView.setAdapter(new SoundAdapter());
        File story = storyFile();
        // Restores the length from saved whole seconds, 75 becoming 75000 ms, but only while the
        // story file still has content; otherwise it starts at zero.
        recordedMs = story.length() > 0 ? PreferenceUtil.getSharePref(this, "story_record_time_" + workId, 0) * 1000L : 0;
        showVolume();
        showState();
        // The reply must carry a sounds array of objects; the list refreshes when it arrives, and
        // a failure only shows a toast.
        disposable = ApiHandler.getBaseApi(this).commonJsonGet(SOUNDS_URL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    for (JsonElement sound : reply.getAsJsonArray("sounds")) {
                        sounds.add(sound.getAsJsonObject());
                    }
                    voiceBgRecyclerView.getAdapter().notifyDataSetChanged();
                }, error -> toast("背景音加载失败"));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // A take still running is stopped so the recorder does not outlive the screen.
        if (recording) {
            stopAudioRecord();
        }
        disposable.dispose();
        super.onDestroy();
    }

    private File storyFile() {
        return HfxFileUtil.getStoryAudioFile(this, workId);
    }

    private void showVolume() {
        volume.setText("背景音量 " + seekbar.getProgress() + "%");
        // Volume reaches the player only while it plays a background sound for a take; 30 on the
        // bar becomes 0.3.
        if (recording && chosen >= 0) {
            float level = seekbar.getProgress() / 100f;
            getExoUtil().getPlayer().setVolume(level, level);
        }
    }

    private long recordedNow() {
        // Example: 30000 ms recorded before and a take started 5000 ms ago give 35000.
        return recordedMs + (recording ? SystemClock.elapsedRealtime() - recordStart : 0);
    }

    private void showTime() {
        long now = recordedNow();
        // While playing the clock shows the playback position, otherwise the recorded length.
        recordTimeTv.setText(Utils.makeTimeString((int) (playing ? playedMs : now)));
        // Share of the ten-minute limit: 150000 ms gives 0.25.
        recordWaveView.setRecorded((float) now / MAX_MS);
        waveView.setPosition(now > 0 ? (float) playedMs / now : 0);
    }

    private void showState() {
        boolean any = recordedNow() > 0;
        recImg.setImageResource(recording ? R.drawable.hfx_icon_red : R.drawable.hfx_icon_blue);
        recText.setText(recording ? "暂停" : any ? "继续录音" : "开始录音");
        playControllerTv.setText(playing ? "停止" : "播放");
        // Playback, reset, save and cut need something recorded and no take running.
        playController.setEnabled(any && !recording);
        resetImage.setEnabled(any && !recording);
        saveImg.setEnabled(any && !recording);
        enterCutMode.setEnabled(any && !recording);
        recordLayout.setVisibility(cutMode ? View.GONE : View.VISIBLE);
        confirmCutLayout.setVisibility(cutMode ? View.VISIBLE : View.GONE);
        waveView.setVisibility(playing || cutMode ? View.VISIBLE : View.INVISIBLE);
        showTime();
    }

    void enterCutMode() {
        // Cut mode starts playback; the user stops where the story should end and confirms, which
        // calls cut.
        if (recording || recordedNow() == 0) {
            return;
        }
        cutMode = true;
        toast("播放到要剪掉的地方停下，再点确定");
        startPlaying();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recBtn) {
            if (recording) {
                pauseRecording();
            } else {
                startRecording();
            }
        } else if (id == R.id.playController) {
            if (playing) {
                stopPlaying();
            } else if (!recording && recordedNow() > 0) {
                startPlaying();
            }
        } else if (id == R.id.resetImage) {
            if (!recording && recordedNow() > 0) {
                // Reset asks for confirmation first because it deletes the story file.
                showDialog("重新录制", "录好的故事会被删除，确定重新录制吗？", "确定", view -> reset(), "取消", null);
            }
        } else if (id == R.id.saveImg) {
            save();
        } else if (id == R.id.confirmCutBtn) {
            cut();
        } else if (id == R.id.cancelCatBtn) {
            stopPlaying();
            cutMode = false;
            showState();
        }
    }

    private void startRecording() {
        // No new take while cutting.
        if (cutMode) {
            return;
        }
        PermissionUtil.requestPermission(this, () -> {
            stopPlaying();
            try {
                // The flag given to startMp3 is whether earlier takes exist; reset zeroes
                // recordedMs, making it false again.
                startMp3(storyFile(), recordedMs > 0);
            } catch (FileNotFoundException e) {
                toast("无法录音，请检查麦克风");
                return;
            }
            // The background sound starts with the take and loops until pauseRecording stops the
            // player.
            if (chosen >= 0) {
                getExoUtil().play(Uri.parse(sounds.get(chosen).get("url").getAsString()));
                getExoUtil().getPlayer().setLooping(true);
            }
            recording = true;
            // recordStart is taken only after the recorder started, so a failed start leaves the
            // times untouched.
            recordStart = SystemClock.elapsedRealtime();
            handler.post(ticker);
            showVolume();
            showState();
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void pauseRecording() {
        stopAudioRecord();
        if (chosen >= 0) {
            getExoUtil().stop();
        }
        // recordedNow must be read while recording is still true, or the running take would be
        // left out of the total.
        recordedMs = recordedNow();
        recording = false;
        handler.removeCallbacks(ticker);
        showState();
    }

    private void startPlaying() {
        // playedMs restarts at zero for each playback, which also resets the cut position.
        playing = true;
        playedMs = 0;
        getExoUtil().play(Uri.fromFile(storyFile()));
        // Looping is switched off because the shared player may still be set to loop from a
        // background sound.
        getExoUtil().getPlayer().setLooping(false);
        showState();
    }

    private void stopPlaying() {
        if (playing) {
            playing = false;
            getExoUtil().stop();
            showState();
        }
    }

    @Override
    public void playUpdate(long pos, long buffered, long duration) {
        if (playing) {
            playedMs = pos;
            showTime();
        }
    }

    @Override
    public void playStateChange(boolean play, int playState) {
        if (playing && playState == Player.STATE_ENDED) {
            // At the natural end the position is set to the full length, so a cut confirmed after
            // that is refused as reaching recordedMs.
            playedMs = recordedMs;
            stopPlaying();
        }
    }

    private void reset() {
        storyFile().delete();
        recordedMs = 0;
        playedMs = 0;
        // The saved length is zeroed too, so reopening does not restore the old length.
        PreferenceUtil.setSharePref(this, "story_record_time_" + workId, 0);
        showState();
    }

    /** Keeps the story up to the place played to: the file is cut at the same share of its length. */
    private void cut() {
        // Uses the live position if still playing, else the position where playback stopped.
        long at = playing ? getExoUtil().getPlayer().getCurrentPosition() : playedMs;
        stopPlaying();
        cutMode = false;
        // A cut at the very start or at or past the end is rejected.
        if (at <= 0 || at >= recordedMs) {
            toast("请先播放到要剪掉的地方");
        } else {
            File story = storyFile();
            try (RandomAccessFile file = new RandomAccessFile(story, "rw")) {
                // Truncates bytes in proportion to time: a 1200000-byte file of 60000 ms cut at
                // 45000 ms keeps 900000 bytes. Multiplying before dividing, in long, keeps the
                // precision.
                file.setLength(story.length() * at / recordedMs);
                recordedMs = at;
                playedMs = 0;
            } catch (IOException e) {
                toast("剪辑失败");
            }
        }
        showState();
    }

    private void save() {
        if (recording || recordedNow() == 0) {
            return;
        }
        stopPlaying();
        // Rounds the length up to whole seconds: 61001 ms saves 62, 60000 ms saves 60. The value
        // feeds SaveAudioActivity's direct upload and the restore in onCreate.
        PreferenceUtil.setSharePref(this, "story_record_time_" + workId, (int) ((recordedMs + 999) / 1000));
        startActivity(new Intent(this, SaveAudioActivity.class).putExtra("workId", workId));
    }

    /**
     * Shows a no-background entry at position 0 and sound i at position i + 1; the red entry is
     * the chosen one.
     */
    private class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            text.setPadding(24, 16, 24, 16);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            int sound = position - 1;
            text.setText(sound < 0 ? "无背景音" : sounds.get(sound).get("name").getAsString());
            text.setTextColor(sound == chosen ? Color.RED : Color.DKGRAY);
            text.setOnClickListener(v -> {
                // The choice is locked during a take, since the background sound starts with it.
                if (!recording) {
                    chosen = sound;
                    // Rebinding all rows moves the red highlight to the new choice.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return sounds.size() + 1;
        }
    }
}

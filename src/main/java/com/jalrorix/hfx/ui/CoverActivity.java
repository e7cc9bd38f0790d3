/*
 * Lets the user pick a video work's cover frame from its MP4. Moving the slider updates the shown
 * time; releasing it has ffmpeg write the frame at that time into the work's cover file and show
 * it, and the done button takes the frame once more and answers its path and time. Only the latest
 * frame request counts: a new one, or closing the screen, drops the earlier one's result.
 */
package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrorix.ffmpeg.FfmpegUtil;
import com.jalrorix.hfx.bean.VideoInfo;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.util.Utils;
import com.valletix.student.R;

import java.io.File;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Picks a video work's cover: the user slides to a time of the video ("videoId"), sees its frame
 * and takes it; the frame is the work's cover file, answered as RESULT_IMGPATH with the time in
 * ms as RESULT_TIME.
 */
public class CoverActivity extends AppCompatActivity {
    private File video;
    private File cover;
    private ImageView coverImage;
    private TextView timeView;
    private SeekBar seekBar;
    private Disposable frameDisposable;

    /**
     * The caller gets RESULT_OK with the cover path and time when the frame was written, or
     * RESULT_FIRST_USER with the same extras when ffmpeg failed.
     */
    public static void startForResult(Activity activity, String videoId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CoverActivity.class).putExtra("videoId", videoId), requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("videoId");
        VideoInfo info = HfxUtil.getVideoInfo(this, videoId);
        // Without a known work or its MP4 the screen closes before any view is set up, so no later
        // step runs on null views.
        if (info == null || !info.getMp4File(this).exists()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_cover);
        video = info.getMp4File(this);
        cover = HfxFileUtil.getCoverFile(this, videoId);
        coverImage = findViewById(R.id.cover_image);
        timeView = findViewById(R.id.cover_time);
        seekBar = findViewById(R.id.cover_seek);
        // The slider is in ms and stops 100 ms short of the length, e.g. 5000 ms gives 0 to 4900;
        // a length under 100 gives a range of 0.
        seekBar.setMax(Math.max(0, info.duration - 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTime();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                grabFrame(false);
            }
        });
        // The work's saved time is restored, clamped by the slider to its range; showTime is also
        // called directly because setProgress fires no listener when the value is unchanged, as
        // for 0.
        seekBar.setProgress(HfxPreferenceUtil.getVideoCoverTime(this, videoId));
        showTime();
        findViewById(R.id.cover_done).setOnClickListener(v -> grabFrame(true));
        grabFrame(false);
    }

    private void showTime() {
        timeView.setText(getString(R.string.cover_time, Utils.formatFloatString(seekBar.getProgress() / 1000f)));
    }

    /** Takes the frame at the chosen time into the cover file and shows it; done answers it. */
    private void grabFrame(boolean done) {
        // Read once, so the answer carries the time of the frame actually taken even if the slider
        // moves while ffmpeg runs.
        int time = seekBar.getProgress();
        if (frameDisposable != null) {
            frameDisposable.dispose();
        }
        // ffmpeg seeks in seconds with three decimals in US format, e.g. 1234 ms gives "1.234",
        // and writes one video frame as an image over any earlier cover (-y); exit code 0 counts
        // as success.
        frameDisposable = Single.fromCallable(() -> new FfmpegUtil().ffmpegRun(new String[]{"ffmpeg", "-y", "-ss",
                String.format(Locale.US, "%.3f", time / 1000f), "-i", video.getAbsolutePath(), "-frames:v", "1", "-f", "image2",
                cover.getAbsolutePath()}))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                    coverImage.setImageBitmap(code == 0 ? BitmapFactory.decodeFile(cover.getAbsolutePath()) : null);
                    if (done) {
                        setResult(code == 0 ? RESULT_OK : RESULT_FIRST_USER,
                                new Intent().putExtra("RESULT_IMGPATH", cover.getAbsolutePath()).putExtra("RESULT_TIME", time));
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a frame request still running so its result never reaches this finished screen.
        if (frameDisposable != null) {
            frameDisposable.dispose();
        }
    }
}

/*
 * Reads the chosen video's length and size, lets the user set a start and an end mark in ms on two
 * sliders, and has FFmpegCmd cut that span into the work's MP4. Only after the cut succeeds are
 * the work's details written as JSON to video_info.json and the work's form opened, closing this
 * screen. A failed read of the video, or a failed cut, leaves the user here with a message.
 */
package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.bean.VideoInfo;
import com.jalrorix.hfx.utils.FFmpegCallBack;
import com.jalrorix.hfx.utils.FFmpegCmd;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Cuts a chosen video (path) for a work (workId): the part kept runs from the start mark to the
 * end mark; it becomes the work's video, with its details (video_info.json), and the work's form
 * (SaveVideoActivity) opens.
 */
public class CutVideoActivity extends AbsFunctionActivity {
    /**
     * Filled in steps: the id at create, width and height from the source video, the duration only
     * when a cut is asked for; it is written as the work's JSON after success.
     */
    private final VideoInfo info = new VideoInfo();
    private SeekBar start;
    private SeekBar end;
    private TextView range;
    private int length;

    public static void start(Activity activity, Uri uri, String path, String workId) {
        activity.startActivity(new Intent(activity, CutVideoActivity.class).setData(uri).putExtra("path", path).putExtra("workId", workId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_cut_video);
        info.videoId = getIntent().getStringExtra("workId");
        // A missing or unreadable source, or a key with no value (parseInt of null throws
        // NumberFormatException), ends in the RuntimeException branch; the finally block releases
        // the retriever either way.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getIntent().getStringExtra("path"));
            length = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            showErrorDialog("解析视频失败,请重新选择或拍摄", true);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        range = findViewById(R.id.cut_range);
        start = findViewById(R.id.cut_start);
        end = findViewById(R.id.cut_end);
        // Both marks run from 0 to the length in ms, and the end starts at the length so the whole
        // video is kept unless the user moves it.
        start.setMax(length);
        end.setMax(length);
        end.setProgress(length);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        start.setOnSeekBarChangeListener(listener);
        end.setOnSeekBarChangeListener(listener);
        findViewById(R.id.cut_next).setOnClickListener(v -> cut());
        showRange();
    }

    private void showRange() {
        // The kept length is shown in whole seconds, rounded down by integer division, e.g. 1999
        // ms shows 1秒.
        range.setText(Utils.makeTimeString(start.getProgress()) + " - " + Utils.makeTimeString(end.getProgress())
                + "（" + (end.getProgress() - start.getProgress()) / 1000 + "秒）");
    }

    private void cut() {
        // Nothing stops the end mark from sitting before the start; any span under 1000 ms is
        // refused, including a negative one, e.g. start 5000 and end 3000 gives -2000.
        if (end.getProgress() - start.getProgress() < 1000) {
            toast("请至少保留1秒");
            return;
        }
        // Set before the cut so the JSON written on success holds the kept span rather than the
        // source's length.
        info.duration = end.getProgress() - start.getProgress();
        showProgress("正在剪辑...");
        new FFmpegCmd().cutVideo(start.getProgress(), end.getProgress(), getIntent().getStringExtra("path"),
                info.getMp4File(this).getAbsolutePath(), new FFmpegCallBack() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess() {
                        hideProgress();
                        // If the details can't be written the form is not opened and this screen
                        // stays, so the work never goes on without its video_info.json.
                        try {
                            FileUtil.StringToFile(new Gson().toJson(info),
                                    new File(HfxFileUtil.getUserWorkDir(CutVideoActivity.this, info.videoId), "video_info.json"), "UTF-8");
                        } catch (IOException e) {
                            toast("保存视频信息失败");
                            return;
                        }
                        startActivity(new Intent(CutVideoActivity.this, SaveVideoActivity.class).putExtra("workId", info.videoId));
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        hideProgress();
                        toast("剪辑失败");
                    }
                });
    }
}

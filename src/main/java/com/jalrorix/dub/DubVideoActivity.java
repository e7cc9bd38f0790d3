/*
 * Loads a dubbing description from json_url, copies it into a new work folder as dub.json, and
 * lists its cards as rows with record and listen buttons. Recording a card seeks the player to the
 * card's start, mutes it, plays, and records into that card's file until a timer fires after the
 * card's length; then the player is restored. recordingCard is the one piece of state that blocks
 * the play button and a second recording while one runs. done moves on only once every card has a
 * non-empty file.
 */
package com.jalrorix.dub;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.ui.BasePlayerActivity;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Dubs a video (json_url: the dubbing's title, its video and its cards, each a line with its start
 * and end in ms): the video plays and pauses with its progress; each card's line is recorded while
 * its part of the video plays without sound, and can be listened to. The dubbing's JSON and its
 * lines are kept in a new work's folder (line_<n>.mp3), which DubSaveVideoActivity hands in.
 */
public class DubVideoActivity extends BasePlayerActivity {
    ImageView playpause;
    RecyclerView cardRecyclerView;
    ProgressBar videoProgress;
    ImageView back;
    RelativeLayout videoLayout;

    /**
     * Runs on the main thread and carries both the 200 ms ticker and the line-end timer; onDestroy
     * clears everything it holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JsonArray cards = new JsonArray();
    private String workId;
    /**
     * Index of the card being recorded, or -1 when none is; every recording and playback path
     * checks it.
     */
    private int recordingCard = -1;
    private Disposable disposable;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long duration = getDuration();
            // Shows progress as a percentage; the duration check avoids dividing by zero before
            // the video has loaded. At 15000 ms of 60000 ms this sets 25.
            videoProgress.setProgress(duration > 0 ? (int) (getCurrentPosition() * 100 / duration) : 0);
            playpause.setImageResource(isPlaying() ? R.drawable.hfx_icon_red : R.drawable.hfx_icon_blue);
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Held as a field so that stopLine can remove this same Runnable from the handler.
     */
    private final Runnable lineEnd = this::stopLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dub_activity_video);
        ButterKnife.bind(this);
        setPlayerView(findViewById(R.id.player_view));
        back.setOnClickListener(v -> finish());
        playpause.setOnClickListener(v -> onPlayerClick());
        findViewById(R.id.dub_done).setOnClickListener(v -> done());
        // Login user id plus a timestamp down to the second; Locale.US keeps the digits ASCII
        // whatever the device language.
        workId = Utils.getLoginUserId(this) + "_videodub_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        cardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        cardRecyclerView.setAdapter(new CardAdapter());
        disposable = ApiHandler.getBaseApi(this).commonJsonGet(getIntent().getStringExtra("json_url"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dub -> {
                    // Saved before anything else so DubSaveVideoActivity can later read the title
                    // and cards from the work folder.
                    FileUtil.StringToFile(dub.toString(), new File(HfxFileUtil.getUserWorkDir(this, workId), "dub.json"), "UTF-8");
                    cards = dub.getAsJsonArray("cards");
                    cardRecyclerView.getAdapter().notifyDataSetChanged();
                    // Set before initializePlayer is called; both videoUri and started are
                    // inherited from BasePlayerActivity.
                    videoUri = Uri.parse(dub.get("video").getAsString());
                    started = true;
                    initializePlayer();
                }, error -> showErrorDialog("配音加载失败，请稍后再试", true));
        handler.post(ticker);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker and any pending line end so neither touches views after destruction,
        // and ends an unfinished recording.
        handler.removeCallbacksAndMessages(null);
        if (recordingCard >= 0) {
            stopAudioRecord();
        }
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPlayerClick() {
        // While a line records, the recording drives the player, so the button does nothing.
        if (recordingCard >= 0) {
            return;
        }
        if (isPlaying()) {
            pause();
        } else {
            setVolume(1f);
            play();
        }
    }

    /**
     * Card indexes are zero-based but file names are one-based: card 0 is line_1.mp3.
     */
    private File lineFile(int card) {
        return new File(HfxFileUtil.getUserWorkDir(this, workId), "line_" + (card + 1) + ".mp3");
    }

    private void recordLine(int card) {
        if (recordingCard >= 0) {
            return;
        }
        PermissionUtil.requestPermission(this, () -> {
            JsonObject line = cards.get(card).getAsJsonObject();
            try {
                // Started before recordingCard is set, so a failed start leaves the screen idle.
                startMp3(lineFile(card), false);
            } catch (FileNotFoundException e) {
                toast("无法录音，请检查麦克风");
                return;
            }
            recordingCard = card;
            seekTo(line.get("start").getAsLong());
            setVolume(0f);
            play();
            // For example, a card with start 12000 and end 15500 stops after 3500 ms.
            handler.postDelayed(lineEnd, line.get("end").getAsLong() - line.get("start").getAsLong());
            cardRecyclerView.getAdapter().notifyDataSetChanged();
        }, Manifest.permission.RECORD_AUDIO);
    }

    private void stopLine() {
        // Returns early when nothing is recording, so a second call does nothing.
        if (recordingCard < 0) {
            return;
        }
        handler.removeCallbacks(lineEnd);
        stopAudioRecord();
        pause();
        setVolume(1f);
        recordingCard = -1;
        cardRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void done() {
        for (int i = 0; i < cards.size(); i++) {
            if (lineFile(i).length() == 0) {
                toast("第" + (i + 1) + "句还没有配音");
                return;
            }
        }
        pause();
        startActivity(new Intent(this, DubSaveVideoActivity.class).putExtra("workId", workId));
    }

    private class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setPadding(24, 16, 24, 16);
            // Three cells: the text takes all free width through zero width and weight 1, while
            // the record and listen labels wrap their content.
            for (int i = 0; i < 3; i++) {
                TextView text = new TextView(parent.getContext());
                text.setPadding(16, 0, 16, 0);
                row.addView(text, new LinearLayout.LayoutParams(i == 0 ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 1 : 0));
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            JsonObject line = cards.get(position).getAsJsonObject();
            // The recorded state is read from the file on each bind, so notifyDataSetChanged after
            // a recording refreshes the colours and labels.
            boolean recorded = lineFile(position).length() > 0;
            TextView text = (TextView) row.getChildAt(0);
            text.setText(line.get("text").getAsString());
            text.setTextColor(recorded ? 0xFF4CAF50 : Color.DKGRAY);
            TextView record = (TextView) row.getChildAt(1);
            record.setText(recordingCard == position ? "配音中" : recorded ? "重配" : "配音");
            record.setOnClickListener(v -> recordLine(position));
            TextView listen = (TextView) row.getChildAt(2);
            listen.setText("试听");
            listen.setVisibility(recorded ? View.VISIBLE : View.INVISIBLE);
            listen.setOnClickListener(v -> getExoUtil().play(Uri.fromFile(lineFile(position))));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }
}

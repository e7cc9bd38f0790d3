/*
 * Drives page-by-page recording of a book loaded through the base BookActivity: onBook stores the
 * book's JSON, and each page index maps to its own mp3 in the work's folder, whose size decides
 * whether the page counts as recorded. The recording and listening flags, the one-second ticker
 * and the player callbacks all end in showState, which recomputes every control from the files on
 * disk. A take starts through recordCurrentPage and ends through stopRecording, which the ticker
 * also calls at the time limit, and turning pages is refused while a take runs. Submitting
 * requires every page recorded and then hands the work folder to the works upload.
 */
package com.jalrorix.hfx.ui;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonObject;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.utils.HFXWorksUtil;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.hfx.view.RoundProgressBar;
import com.jalrorix.hfx.view.SectionProgressBar;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import butterknife.ButterKnife;

/**
 * Records a picture book page by page: the book's pages come from record_url (a JSON of its
 * title and pages); each page's reading is recorded, listened to or deleted, and kept in the
 * work's folder (workId) as page_<n>.mp3 beside the book's JSON, where the works upload zips
 * them from when the book is submitted.
 */
public class RecordActivity extends BookActivity {
    /** The longest reading of one page, in seconds. */
    private static final int MAX_SECONDS = 60;

    View pageLayout;
    View recordingLayout;
    ImageView recordingVolume;
    TextView recordingTime;
    View listeningLayout;
    RoundProgressBar listeningProgress;
    View controlBar;
    SectionProgressBar pageProgress;
    View controlLayout;
    RoundProgressBar recordProgress;
    TextView recordProgressText;
    TextView recordBtn;
    TextView listenBtn;
    TextView deleteBtn;
    TextView submitBtn;

    /**
     * Main-thread handler that runs recordTicker; onDestroy clears everything posted on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String workId;
    /**
     * recording and listening are never both set, because recordCurrentPage stops listening and
     * listenCurrentPage refuses during a take; showState uses them to choose which overlay covers
     * the controls.
     */
    private boolean recording;
    private boolean listening;
    /**
     * Whole seconds of the current take, counted by recordTicker and reset to zero at each start.
     */
    private int recordSeconds;

    /**
     * Ticks once a second after a take starts and reposts itself; after the 60th tick the take is
     * stopped instead, so with MAX_SECONDS 60 a page's reading ends after about one minute.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            showRecordTime();
            if (recordSeconds >= MAX_SECONDS) {
                stopRecording();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_record);
        ButterKnife.bind(this);
        // workId is read before the book is loaded because bookFile and pageFile build their paths
        // from it.
        workId = getIntent().getStringExtra("workId");
        loadBook(getIntent().getStringExtra("record_url"));
    }

    @Override
    protected void onDestroy() {
        // Drops a pending recordTicker so it cannot fire on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    void onBook(JsonObject book) throws IOException {
        // Writes the loaded book as UTF-8 book.json into the work folder, replacing any earlier
        // copy; a write failure propagates as IOException to the caller.
        FileUtil.StringToFile(book.toString(), bookFile(), "UTF-8");
    }

    private File bookFile() {
        return new File(HfxFileUtil.getUserWorkDir(this, workId), "book.json");
    }

    File pageFile(int page) {
        // Page indexes are zero-based but file names one-based: page 0 is page_1.mp3, page 4 is
        // page_5.mp3.
        return new File(HfxFileUtil.getUserWorkDir(this, workId), "page_" + (page + 1) + ".mp3");
    }

    boolean isRecorded(int page) {
        // File.length() is 0 for a missing file, so both a never-recorded page and an empty file
        // count as not recorded.
        return pageFile(page).length() > 0;
    }

    @Override
    void showPage(int page) {
        super.showPage(page);
        // Refreshes the controls for the newly shown page after the base class has shown it.
        showState();
    }

    private void showState() {
        // Rescans every page file on each call, so new takes and deletions show without separate
        // bookkeeping. Example: five pages with pages 0 and 2 recorded give count 2, the text 2/5
        // and a disabled submit.
        boolean[] done = new boolean[pages.size()];
        int count = 0;
        for (int i = 0; i < done.length; i++) {
            done[i] = isRecorded(i);
            count += done[i] ? 1 : 0;
        }
        pageProgress.setSections(done, current);
        recordProgress.setMax(done.length);
        recordProgress.setProgress(count);
        recordProgressText.setText(count + "/" + done.length);
        // The length check keeps an empty book from indexing done[current].
        boolean recorded = done.length > 0 && done[current];
        recordBtn.setText(recorded ? "重录" : "录音");
        listenBtn.setEnabled(recorded);
        deleteBtn.setEnabled(recorded);
        // Submit is enabled only when the book has pages and all of them are recorded, the same
        // condition submit() checks.
        submitBtn.setEnabled(count > 0 && count == done.length);
        recordingLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
        listeningLayout.setVisibility(listening ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the control row's space while an overlay shows.
        controlLayout.setVisibility(recording || listening ? View.INVISIBLE : View.VISIBLE);
    }

    private void showRecordTime() {
        recordingTime.setText(Utils.makeTimeString(recordSeconds * 1000));
    }

    /** A tap on the page shows or hides the controls. */
    void toggleIdle() {
        int visibility = controlBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        controlBar.setVisibility(visibility);
        pageLayout.setVisibility(visibility);
    }

    @Override
    void turnPage(int page) {
        // Turning is ignored mid-take so the open recording stays tied to the current page;
        // playback of the old page is stopped before turning.
        if (!recording) {
            stopListening();
            super.turnPage(page);
        }
    }

    void recordCurrentPage() {
        // Ignored for an empty book or while a take is already running.
        if (pages.isEmpty() || recording) {
            return;
        }
        // Everything in this callback runs only once RECORD_AUDIO is granted.
        PermissionUtil.requestPermission(this, () -> {
            stopListening();
            try {
                // If the recorder cannot open the page file, the flags stay unchanged and no
                // ticker is posted.
                startPageRecording();
            } catch (FileNotFoundException e) {
                toast("无法录音，请检查麦克风");
                return;
            }
            recording = true;
            recordSeconds = 0;
            showRecordTime();
            // The first tick comes one second after the start, so the clock first shows zero
            // seconds.
            handler.postDelayed(recordTicker, 1000);
            showState();
        }, Manifest.permission.RECORD_AUDIO);
    }

    void stopRecording() {
        // Returns early when no take runs, so a tap and the ticker's limit cannot stop the same
        // take twice.
        if (!recording) {
            return;
        }
        // The ticker is removed before the recorder stops so no late tick touches a finished take.
        handler.removeCallbacks(recordTicker);
        stopPageRecording();
        recording = false;
        showState();
    }

    /** Records the current page's reading into its file. */
    void startPageRecording() throws FileNotFoundException {
        startMp3(pageFile(current), false);
    }

    void stopPageRecording() {
        stopAudioRecord();
    }

    void listenCurrentPage() {
        // Listening needs a non-empty file for the current page and is refused during a take.
        if (pages.isEmpty() || recording || !isRecorded(current)) {
            return;
        }
        listening = true;
        // The progress ring restarts at zero; playUpdate fills it in percent.
        listeningProgress.setProgress(0);
        getExoUtil().play(Uri.fromFile(pageFile(current)));
        showState();
    }

    void stopListening() {
        // Does nothing unless listening, so recording, turning and deleting call it
        // unconditionally.
        if (listening) {
            listening = false;
            getExoUtil().stop();
            showState();
        }
    }

    @Override
    public void playUpdate(long pos, long buffered, long duration) {
        if (listening && duration > 0) {
            // Percent of the clip played: pos 15000 of duration 60000 gives 25. The duration check
            // avoids dividing by zero before the player knows the length.
            listeningProgress.setProgress((int) (pos * 100 / duration));
        }
    }

    @Override
    public void playStateChange(boolean play, int playState) {
        // Reaching the end closes the listening overlay just as a manual stop does.
        if (playState == Player.STATE_ENDED) {
            stopListening();
        }
    }

    void deleteCurrentPage() {
        // Nothing to delete when the page has no file or a take is in progress.
        if (recording || !isRecorded(current)) {
            return;
        }
        stopListening();
        // Deleting the file is what un-records the page; showState then relabels the record button
        // and disables listen, delete and submit.
        pageFile(current).delete();
        showState();
    }

    /** Hands the book in once every page is recorded. */
    void submit() {
        // Counts pages without a file: ten pages with three unrecorded give missing 3, and the
        // toast names 3.
        int missing = 0;
        for (int i = 0; i < pages.size(); i++) {
            missing += isRecorded(i) ? 0 : 1;
        }
        if (pages.isEmpty() || missing > 0) {
            toast("还有" + missing + "页没有录音");
            return;
        }
        // The cancel button disposes the upload subscription held in disposable.
        showDeterminateProgress("提交作品", "正在上传...", "取消", v -> disposable.dispose());
        // The work id's underscore-separated parts and evaluation()'s flag go with the zip upload;
        // handedIn runs as the completion action given to WorkUploadCallback.
        disposable = HFXWorksUtil.startZipAndUploadToOss(this, workId, "huiben_work", null, null, "audiobook",
                workId.split("_"), null, null, null, evaluation(), new WorkUploadCallback(this, this::handedIn));
    }

    /** Whether the book is handed in as an oral evaluation, its pages scored. */
    boolean evaluation() {
        // Always false here; a subclass changes the flag sent with the upload by overriding this
        // method.
        return false;
    }

    /** The book was handed in: it counts among the user's works. */
    void handedIn() {
        // Marks this book as part of the logged-in user's works, keyed by user id and work id.
        HfxPreferenceUtil.setRecordBookInWork(this, Utils.getLoginUserId(this), workId, true);
    }
}

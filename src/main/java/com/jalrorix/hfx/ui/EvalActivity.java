package com.jalrorix.hfx.ui;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.event.EvalEvent;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.util.FileUtil;
import com.uraroji.garage.android.lame.SimpleLame;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * A picture book recorded page by page as in RecordActivity, each page's reading scored by the
 * scoring engine (oral_engine) against the page's text: the engine's recording becomes the page's
 * MP3 and its result is kept beside it (page_<n>.json), so the page shows its score. The book is
 * handed in as an evaluation; then the page that opened this screen is told (EvalEvent).
 */
public class EvalActivity extends RecordActivity {

    @Override
    void onBook(JsonObject book) throws IOException {
        super.onBook(book);
        initScoring(getIntent().getStringExtra("oral_engine"));
    }

    private File scoreFile(int page) {
        return new File(pageFile(page).getParentFile(), "page_" + (page + 1) + ".json");
    }

    @Override
    Integer score(int page) {
        try {
            return isRecorded(page) && scoreFile(page).exists() ? new JsonParser().parse(FileUtil.FileToString(scoreFile(page), "UTF-8"))
                    .getAsJsonObject().get("overall").getAsInt() : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    void startPageRecording() {
        startScoring();
    }

    @Override
    void stopPageRecording() {
        stopEngine();
    }

    @Override
    void onScored(int page, EvalResult result) {
        stopRecording();
        if (result == null) {
            return;
        }
        showProgress("正在保存录音...");
        disposable = Completable.fromAction(() -> {
            SimpleLame.init(16000, 1, 16000, 32, 5);
            try {
                SimpleLame.convert(Uri.parse(result.localpath).getPath(), pageFile(page).getPath(), progress -> {
                });
            } finally {
                SimpleLame.close();
            }
            FileUtil.StringToFile(result.result.toString(), scoreFile(page), "UTF-8");
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    hideProgress();
                    showPage(current);
                }, error -> {
                    hideProgress();
                    toast("录音保存失败");
                });
    }

    @Override
    boolean evaluation() {
        return true;
    }

    @Override
    void handedIn() {
        super.handedIn();
        EventBus.getDefault().post(new EvalEvent());
    }
}

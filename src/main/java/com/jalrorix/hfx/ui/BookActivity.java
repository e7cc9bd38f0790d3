package com.jalrorix.hfx.ui;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.hfx.view.PageImageView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A picture book shown page by page: the book (a JSON of its title and pages, each a picture and
 * its text) is loaded from its address; previous and next turn the pages, and the page shows its
 * number, its text and its score where it has one. A page's reading may be scored by the scoring
 * engine against the page's text.
 */
abstract class BookActivity extends AbsFunctionActivity {
    PageImageView imageView;
    View pagePrev;
    View pageNext;
    TextView countdownText;

    final List<JsonObject> pages = new ArrayList<>();
    int current;
    Disposable disposable;
    private int scoredPage;

    @Override
    protected void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    /** Loads the book at the address, then shows its first page. */
    void loadBook(String url) {
        showProgress("正在加载绘本...");
        disposable = ApiHandler.getBaseApi(this).commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(book -> {
                    hideProgress();
                    for (JsonElement page : book.getAsJsonArray("pages")) {
                        pages.add(page.getAsJsonObject());
                    }
                    onBook(book);
                    showPage(0);
                }, error -> {
                    hideProgress();
                    showErrorDialog("绘本加载失败，请稍后再试", true);
                });
    }

    /** The book has come, its pages read, before its first page shows. */
    void onBook(JsonObject book) throws IOException {
    }

    String text(int page) {
        return pages.get(page).get("text").getAsString();
    }

    void showPage(int page) {
        current = page;
        GlideUtil.loadImage(this, pages.get(page).get("image").getAsString(), imageView);
        Integer score = score(page);
        countdownText.setText(String.format(Locale.CHINA, "%d/%d  %s", page + 1, pages.size(), text(page))
                + (score == null ? "" : "  得分：" + score));
        pagePrev.setEnabled(page > 0);
        pageNext.setEnabled(page < pages.size() - 1);
    }

    /** The page's score, or null when it has none. */
    Integer score(int page) {
        return null;
    }

    void pagePrev() {
        if (current > 0) {
            turnPage(current - 1);
        }
    }

    void pageNext() {
        if (current < pages.size() - 1) {
            turnPage(current + 1);
        }
    }

    void turnPage(int page) {
        showPage(page);
    }

    /** Opens the scoring engine (engineType may be null); each result reaches onScored. */
    void initScoring(String engineType) {
        initEngineNoUI(evalType(0), engineType, Utils.getLoginUserId(this), new AIEngineCallback() {
            @Override
            public void initResult(boolean success, int errCode, String errInfo) {
                if (!success) {
                    showErrorDialog("评测引擎启动失败：" + errInfo, true);
                }
            }

            @Override
            public void onVolume(int volume) {
            }

            @Override
            public void onResult(EvalResult evalResult) {
                onScored(scoredPage, evalResult);
            }

            @Override
            public void onEvalErr(int retCode, String retMsg) {
                toast("评测失败：" + retMsg);
                onScored(scoredPage, null);
            }

            @Override
            public void onCanceled() {
            }
        }, false);
    }

    /** The engine's kind of text for the page: Chinese or English sentences. */
    private String evalType(int page) {
        return text(page).matches("(?s).*\\p{IsHan}.*") ? "phrases_cn" : "phrases";
    }

    /** Starts scoring the reading of the current page; stopEngine ends it and has it scored. */
    void startScoring() {
        scoredPage = current;
        setEvalType(evalType(current));
        startEngine(text(current));
    }

    /** The page's reading was scored (result null: the engine failed). */
    void onScored(int page, EvalResult result) {
    }
}

package com.jalrorix.hfx.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.hfx.R;
import com.jalrorix.tools.PermissionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a picture book aloud (json_url, as ReadBookActivity): each page's reading is scored by
 * the scoring engine against its text and its score shown; once the last page is scored, the
 * book's average (a page not read counts 0).
 */
public class ReadBookEvalActivity extends ReadBookActivity {
    private final Map<Integer, Integer> scores = new HashMap<>();
    private TextView readBtn;
    private boolean reading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readBtn = findViewById(R.id.read_btn);
        readBtn.setVisibility(View.VISIBLE);
        readBtn.setOnClickListener(v -> read());
    }

    @Override
    void onBook(JsonObject book) {
        initScoring(null);
    }

    /** Starts reading the page aloud, or ends it and has it scored. */
    void read() {
        if (pages.isEmpty()) {
            return;
        }
        if (reading) {
            stopEngine();
            return;
        }
        PermissionUtil.requestPermission(this, () -> {
            reading = true;
            readBtn.setText("停止朗读");
            startScoring();
        }, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    void turnPage(int page) {
        if (!reading) {
            super.turnPage(page);
        }
    }

    @Override
    Integer score(int page) {
        return scores.get(page);
    }

    @Override
    void onScored(int page, EvalResult result) {
        reading = false;
        readBtn.setText("朗读");
        if (result == null) {
            return;
        }
        scores.put(page, result.result.get("overall").getAsInt());
        showPage(current);
        if (page == pages.size() - 1) {
            int sum = 0;
            for (int score : scores.values()) {
                sum += score;
            }
            showTipsDialog("读完了", "全书平均分：" + Math.round((float) sum / pages.size()));
        }
    }
}

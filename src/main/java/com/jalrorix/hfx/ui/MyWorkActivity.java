/*
 * Lists the titles of the picture books the logged-in user has handed in, taking each work id from
 * HfxPreferenceUtil and the title from that work's book.json.
 */
package com.jalrorix.hfx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxPreferenceUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's works on this pad: the picture books handed in (HfxPreferenceUtil), each
 * by its book's title (the work's book.json; its id where the work has none); with none, a line
 * that says so.
 */
public class MyWorkActivity extends AbsFunctionActivity {
    public static void start(Activity activity, int from) {
        activity.startActivity(new Intent(activity, MyWorkActivity.class).putExtra("from", from));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_my_work);
        ((TextView) findViewById(R.id.title)).setText("我的作品");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        List<String> titles = new ArrayList<>();
        for (String workId : HfxPreferenceUtil.getRecordBooksInWork(this, Utils.getLoginUserId(this))) {
            File book = new File(HfxFileUtil.getUserWorkDir(this, workId), "book.json");
            // A book.json that can't be read (IOException) still gets a row, showing the work id
            // instead of a title, so there is one row per stored id.
            try {
                titles.add(new JsonParser().parse(FileUtil.FileToString(book, "UTF-8")).getAsJsonObject().get("title").getAsString());
            } catch (IOException e) {
                titles.add(workId);
            }
        }
        ListView list = findViewById(R.id.work_list);
        // The ListView shows this view in place of rows whenever the adapter is empty, that is
        // when no work id is stored.
        list.setEmptyView(findViewById(R.id.work_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}

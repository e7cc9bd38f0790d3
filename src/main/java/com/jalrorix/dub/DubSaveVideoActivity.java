/*
 * Shows a finished dubbing before hand-in. It reads dub.json from the work's folder to get the
 * title and the number of recorded lines, then lets the user leave, save the intro, or save and
 * upload. Save and submit both store the same commit info first, so the stored details match the
 * form at upload time.
 */
package com.jalrorix.dub;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.ui.WorkUploadCallback;
import com.jalrorix.hfx.utils.HFXWorksUtil;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.util.FileUtil;

import java.io.File;
import java.io.IOException;

import butterknife.ButterKnife;

/**
 * The form of a dubbing (workId, from DubVideoActivity): its title and lines, and an intro. Save
 * keeps its details (HfxUtil.saveCommitInfo); submit also hands the work's folder in, zipped.
 */
public class DubSaveVideoActivity extends AbsFunctionActivity {
    FrameLayout videoLayout;
    EditText introEt;
    TextView videoTitle;

    private String workId;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dub_activity_save_video);
        ButterKnife.bind(this);
        workId = getIntent().getStringExtra("workId");
        File dir = HfxFileUtil.getUserWorkDir(this, workId);
        try {
            // Any failure lands in the catch. An unreadable file throws IOException, while bad
            // JSON or a missing title or cards field throws a RuntimeException such as
            // NullPointerException.
            JsonObject dub = new JsonParser().parse(FileUtil.FileToString(new File(dir, "dub.json"), "UTF-8")).getAsJsonObject();
            title = dub.get("title").getAsString();
            ((TextView) findViewById(R.id.dub_lines)).setText("已配音 " + dub.getAsJsonArray("cards").size() + " 句");
        } catch (IOException | RuntimeException e) {
            showErrorDialog("配音文件丢失", true);
        }
        // If reading failed, title is still the empty string and the heading shows nothing.
        videoTitle.setText(title);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.saveBtn) {
            save();
            toast("已保存");
        } else if (id == R.id.submitBtn) {
            save();
            showDeterminateProgress("提交作品", "正在上传...");
            // workId has the form user id, "_videodub_", timestamp (set by DubVideoActivity), so
            // split("_") yields those parts in that order when the user id has no underscore.
            HFXWorksUtil.startZipAndUploadToOss(this, workId, "dub_work", null, null, "video_dub", workId.split("_"),
                    "", null, null, false, new WorkUploadCallback(this, () -> {
                    }));
        }
    }

    private void save() {
        HfxUtil.saveCommitInfo(this, workId, "配音", title, introEt.getText().toString().trim(), "");
    }
}

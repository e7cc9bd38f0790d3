/*
 * Builds the shared submission form for a work and leaves the media-specific parts to subclasses
 * through layoutId, chooseCover and upload. onCreate refills title, intro, cover and subtype from
 * the work's saved commit details and decides from its class details which submit button shows.
 * submit checks the title and subtype, saves the details, shows progress and calls upload;
 * subclasses hide that progress when their upload fails. Subclasses set cover and call showCover
 * when a new cover is picked.
 */
package com.jalrorix.hfx.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.utils.HfxFileUtil;
import com.jalrorix.hfx.utils.HfxUtil;
import com.jalrorix.util.FileUtil;

import java.io.File;
import java.io.IOException;

import butterknife.ButterKnife;

/**
 * A work's form before it is handed in (workId): its cover, title, subtype and intro, filled
 * from its commit details; with a class to hand it to (the work's class details), the class
 * row asks whether it goes to the class too. Submitting saves the details with
 * HfxUtil.saveCommitInfo and uploads the work.
 */
abstract class SaveWorkActivity extends AbsFunctionActivity {
    CircleImageView photoView;
    TextView subtypeTv;
    RecyclerView recyclerview;
    EditText titleEt;
    EditText introEt;
    Button submitBtn;
    LinearLayout categoryLayout;
    LinearLayout subTypeLayout;
    CheckBox classCheckBox;
    Button classubmitBtn;
    LinearLayout classLayout;

    protected String workId;
    /**
     * Absolute path of the cover image; empty means none yet.
     */
    protected String cover = "";
    /**
     * Selected subtype; null until one is chosen or restored, and submit refuses null.
     */
    private String subtype;

    abstract int layoutId();

    abstract void chooseCover();

    /** Uploads the work; classInfo "" leaves the class out, null takes the work's class details. */
    abstract void upload(String classInfo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding, and workId read before details() builds paths
        // from it.
        setContentView(layoutId());
        ButterKnife.bind(this);
        workId = getIntent().getStringExtra("workId");
        String[] subtypes = getResources().getStringArray(R.array.hfx_subtypes);
        JsonObject commit = details("commit_info.json");
        if (commit != null) {
            titleEt.setText(text(commit, "work_name"));
            introEt.setText(text(commit, "introduce"));
            cover = text(commit, "icon");
            String saved = text(commit, "subtype");
            // A saved empty subtype is treated as unchosen so the user is asked again.
            subtype = saved.isEmpty() ? null : saved;
        }
        JsonObject classInfo = details("class_info.json");
        JsonElement classCheck = classInfo == null ? null : classInfo.get("classcheck");
        // The class row appears only when class_info.json has a non-null classcheck, and the plain
        // submit button is then hidden, so only one submit path shows.
        boolean toClass = classCheck != null && !classCheck.isJsonNull();
        classLayout.setVisibility(toClass ? View.VISIBLE : View.GONE);
        submitBtn.setVisibility(toClass ? View.GONE : View.VISIBLE);
        showSubtype();
        showCover();
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        // Subtype list: the chosen entry is red, and tapping one selects it, closes the list and
        // updates the label.
        recyclerview.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView text = new TextView(parent.getContext());
                text.setPadding(32, 24, 32, 24);
                return new RecyclerView.ViewHolder(text) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TextView text = (TextView) holder.itemView;
                text.setText(subtypes[position]);
                text.setTextColor(subtypes[position].equals(subtype) ? Color.RED : Color.DKGRAY);
                text.setOnClickListener(v -> {
                    subtype = subtypes[position];
                    subTypeLayout.setVisibility(View.GONE);
                    showSubtype();
                });
            }

            @Override
            public int getItemCount() {
                return subtypes.length;
            }
        });
    }

    private JsonObject details(String name) {
        File file = new File(HfxFileUtil.getUserWorkDir(this, workId), name);
        try {
            // Returns null when the file is missing, unreadable, not valid JSON or not a JSON
            // object; Gson signals the last two with runtime exceptions, which the catch covers.
            return file.exists() ? new JsonParser().parse(FileUtil.FileToString(file, "UTF-8")).getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key or JSON null reads as an empty string.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void showSubtype() {
        subtypeTv.setText(subtype == null ? "选择分类" : subtype);
    }

    protected void showCover() {
        // Nothing changes when there is no cover or its file is gone, so the current image stays.
        if (!TextUtils.isEmpty(cover) && new File(cover).exists()) {
            // Clearing first forces a reload, since ImageView skips a URI equal to the one it
            // shows and the cover file may have been replaced under the same path.
            photoView.setImageURI(null);
            photoView.setImageURI(android.net.Uri.fromFile(new File(cover)));
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.photo_view || id == R.id.photoView) {
            chooseCover();
        } else if (id == R.id.subtypeTv) {
            subTypeLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.blankSubTypeView) {
            subTypeLayout.setVisibility(View.GONE);
        } else if (id == R.id.submitBtn) {
            // The plain button always leaves the class out.
            submit("");
        } else if (id == R.id.classubmitBtn) {
            // A checked box sends null so the upload uses the saved class details; unchecked sends
            // an empty string to leave the class out.
            submit(classCheckBox.isChecked() ? null : "");
        }
    }

    private void submit(String classInfo) {
        String title = titleEt.getText().toString().trim();
        if (title.isEmpty()) {
            toast("请输入作品名称");
            return;
        }
        if (subtype == null) {
            toast("请选择作品分类");
            return;
        }
        // The trimmed details are saved before upload is called, whatever the upload's later
        // outcome.
        HfxUtil.saveCommitInfo(this, workId, subtype, title, introEt.getText().toString().trim(), cover);
        showDeterminateProgress("提交作品", "正在上传...");
        upload(classInfo);
    }
}

/*
 * Takes an audio id from the launching intent and offers two tabs that both open the story record
 * screen for that id, plus a back button. Every choice closes this screen.
 */
package com.jalrorix.hfx.ui;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.hfx.R;
import com.jalrorix.hfx.R2;

public class LinkPageAudioActivity extends AbsFunctionActivity {
    private String audioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hfx_activity_link_page);
        // The id is null if the intent has no "audioId" extra, and it is passed on unchanged.
        audioId = getIntent().getStringExtra("audioId");
        // Binding must follow setContentView so the clickable ids can be found.
        ButterKnife.bind(this);
    }

    @OnClick({R2.id.tab_item_tips2, R2.id.tab_item_text2, R2.id.back_btn})
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_item_tips2 || id == R.id.tab_item_text2) {
            // The activity finishes after the next screen starts, so it does not stay behind on
            // the back stack.
            StoryRecordActivity.openStoryRecord(this, audioId);
            finish();
        } else if (id == R.id.back_btn) {
            finish();
        }
    }
}

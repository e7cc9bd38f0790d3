/*
 * Plays a class replay in a VideoView with standard media controls, in fullscreen when
 * forceFullscreen is set. The URL comes from the video_url extra; if that is empty, it comes from
 * a video_url field in the JSON of the data extra. With neither, the layout shows but nothing
 * plays.
 */
package com.jalrorix.wangxiao;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The class replay (route /jalrorixWangXiao/reviewClass): plays video_url, or the video_url of
 * the "data" the page sends.
 */
public class ReviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("forceFullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_wx_review);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        String videoUrl = getIntent().getStringExtra("video_url");
        String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(data)) {
            // data must be a JSON object: unparsable text or other JSON throws here, and the
            // activity fails to start.
            JsonObject dataObj = new JsonParser().parse(data).getAsJsonObject();
            videoUrl = dataObj.has("video_url") ? dataObj.get("video_url").getAsString() : null;
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            VideoView videoView = findViewById(R.id.vv_review);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
        }
    }
}

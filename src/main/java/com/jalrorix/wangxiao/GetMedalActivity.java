/*
 * Shows a medal offer laid out in code: the medal image, the user's head image, a line with the
 * user's name and a take button. Both images load through GlideUtil after the layout is set.
 * Pressing the button posts a MedalEvent on the default EventBus and closes the screen.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.commonlib.event.MedalEvent;
import com.jalrorix.tools.GlideUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * A medal offered to the user ("user_name", "user_headimg", "medal_img", "url" of the medal's
 * page): taking it tells the page that offered it (MedalEvent) and closes.
 */
public class GetMedalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView medal = new ImageView(this);
        ImageView head = new ImageView(this);
        TextView name = new TextView(this);
        // A missing user_name extra shows as the word "null" here, because string joining turns a
        // null into that text.
        name.setText(getIntent().getStringExtra("user_name") + " 获得了一枚勋章");
        Button receive = new Button(this);
        receive.setText("领取勋章");
        receive.setOnClickListener(v -> {
            EventBus.getDefault().post(new MedalEvent());
            finish();
        });
        // The sizes are raw pixels, so the images look smaller on denser screens.
        root.addView(medal, new LinearLayout.LayoutParams(240, 240));
        root.addView(head, new LinearLayout.LayoutParams(96, 96));
        root.addView(name);
        root.addView(receive);
        setContentView(root);
        GlideUtil.loadImage(this, getIntent().getStringExtra("medal_img"), medal);
        GlideUtil.loadImage(this, getIntent().getStringExtra("user_headimg"), head);
    }
}

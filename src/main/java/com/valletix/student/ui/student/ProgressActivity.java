/*
 * Shows a device alias and an assignment progress percentage, first from the launching Intent and
 * then from AssignStatus events delivered on the main thread. Both paths write the same three
 * fields and call refreshUi. refreshUi switches between an idle light-blue state (assignState -1,
 * progress hidden, brightness handed back to the system) and an active light-yellow state that
 * shows the bar and percentage and dims the window. EventBus registration happens once the views
 * exist and is undone in onDestroy.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.AssignStatus;
import com.valletix.student.view.RoundProgressBar;
import com.jalrorix.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgressActivity extends BlinkingActivity {

    private TextView aliasView;
    private RoundProgressBar progressBar;
    private TextView progressText;
    private View rootView;

    private String alias;
    private int progress;
    private int assignState;
    /**
     * True once dimScreen has lowered the window brightness; cleared when the state returns to -1,
     * so the next active phase dims again.
     */
    private boolean brightnessSet;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        initViews();
        // Must follow initViews, because refreshUi dereferences every view field.
        readIntent(getIntent());
        // Registered only after the views are bound, so an event reaching onProgress never finds
        // null views.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        aliasView = findViewById(R.id.stu_device_alias_preparing);
        progressBar = findViewById(R.id.stu_device_progress);
        progressText = findViewById(R.id.stu_device_text_progress);
    }

    private void readIntent(Intent intent) {
        alias = intent.getStringExtra("alias");
        progress = intent.getIntExtra("progress", 0);
        // A missing extra defaults to -1, which refreshUi shows as the idle state.
        assignState = intent.getIntExtra("assignState", -1);
        refreshUi();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(AssignStatus status) {
        alias = status.getAlias();
        progress = status.getProgress();
        assignState = status.getAssignState();
        refreshUi();
    }

    private void refreshUi() {
        aliasView.setText(alias);
        if (assignState == -1) {
            brightnessSet = false;
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE drops this window's override, so the system brightness
            // setting applies again.
            attr.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(attr);
            aliasView.setTextColor(getResources().getColor(R.color.colorLightBlue));
            rootView.setBackgroundColor(getResources().getColor(R.color.colorLightBlue));
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        } else {
            aliasView.setTextColor(getResources().getColor(R.color.colorLightYellow));
            rootView.setBackgroundColor(getResources().getColor(R.color.colorLightYellow));
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            // For example, progress 45 renders as "45%"; the %% emits a literal percent sign.
            progressText.setText(Utils.format("%d%%", progress));
            // Keeps repeated progress events from rewriting the window attributes every time.
            if (!brightnessSet) {
                dimScreen();
            }
        }
    }

    private void dimScreen() {
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Brightness is on Android's 0 to 1 scale, so this is 40 percent.
        attr.screenBrightness = 0.4f;
        window.setAttributes(attr);
        brightnessSet = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}

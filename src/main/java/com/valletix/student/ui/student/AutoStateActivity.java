/*
 * Shows an error tip chosen from the "errorState" extra and starts the inherited red blink on the
 * root view; the only button closes the screen. onNewIntent routes a new intent through the same
 * handling, so an instance already running switches its message.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valletix.student.R;

public class AutoStateActivity extends BlinkingActivity {

    private View rootView;
    private TextView errorTip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_state);
        initViews();
        handleIntent(getIntent());
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        errorTip = findViewById(R.id.stu_today_tip_error);
        Button retryButton = findViewById(R.id.stu_today_button);
        retryButton.setOnClickListener(this::onRetryClick);
    }

    private void onRetryClick(View v) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra counts as state 1, the space tip.
        int errorState = intent.getIntExtra("errorState", 1);
        showError(errorState);
    }

    public void showError(int errorState) {
        // Values other than 1 and 2 leave the previous tip text in place, but the blink still
        // starts.
        if (errorState == 1) {
            errorTip.setText(getString(R.string.stu_error_space_tip));
        } else if (errorState == 2) {
            errorTip.setText(getString(R.string.stu_error_network_tip));
        }
        startRedBlink(rootView);
    }
}

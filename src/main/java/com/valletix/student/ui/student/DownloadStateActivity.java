/*
 * Shows the outcome of a device assignment from two sources: the intent that starts the activity,
 * and AssignResult events posted later on the default EventBus. Both sources write assignState and
 * alias, then call showState, so the newest source decides what is shown. Code 1 shows the
 * prepared layout. Codes 3 and 4 share the error layout, differ only in the tip text, and start
 * the red blink on it. The activity registers for events in onCreate and unregisters in onDestroy.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.AssignResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadStateActivity extends BlinkingActivity {

    private ConstraintLayout preparedLayout;
    private TextView preparedAliasView;
    private ConstraintLayout errorLayout;
    private TextView errorAliasView;
    private TextView errorTipView;
    /**
     * Last received state code; showState reads it, and both handleIntent and onState overwrite
     * it.
     */
    private int assignState;
    private String alias;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state);
        initViews();
        handleIntent(getIntent());
        // Registration comes after handleIntent, so the intent's state is drawn first and any
        // later event replaces it.
        EventBus.getDefault().register(this);
    }


    private void initViews() {
        preparedLayout = findViewById(R.id.stu_device_prepared);
        errorLayout = findViewById(R.id.stu_device_error);
        preparedAliasView = findViewById(R.id.stu_device_alias_prepared);
        Button preparedConfirmButton = findViewById(R.id.stu_device_button_prepared);
        errorAliasView = findViewById(R.id.stu_device_alias_error);
        errorTipView = findViewById(R.id.stu_device_tip_error);

        // The confirm button on the prepared layout only closes the activity.
        preparedConfirmButton.setOnClickListener(v -> onButtonClick(v));
    }


    private void onButtonClick(View v) {
        finish();
    }


    private void handleIntent(Intent intent) {
        // A missing extra gives 0. That matches no case in showState, so the layouts keep the
        // visibility set in the layout file.
        assignState = intent.getIntExtra("assignState", 0);
        alias = intent.getStringExtra("alias");
        showState();
    }

    /**
     * MAIN delivery lets the handler change views even when the event is posted from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onState(AssignResult assignResult) {
        assignState = assignResult.getAssignState();
        alias = assignResult.getAlias();
        showState();
    }

    /**
     * A code outside 1, 3 and 4 leaves the current display untouched rather than hiding both
     * layouts.
     */
    public void showState() {
        // 1: prepared, 3: not enough space, 4: network error
        switch (assignState) {
            case 1:
                showPreparedState(alias);
                break;
            case 3:
                showSpaceErrorState(alias);
                break;
            case 4:
                showNetworkErrorState(alias);
                break;
        }
    }

    private void showPreparedState(String alias) {
        // Hiding both layouts first means only the chosen one is visible, even when a new state
        // replaces an earlier one.
        hideAllStates();
        preparedLayout.setVisibility(View.VISIBLE);
        preparedAliasView.setText(alias);
    }

    /**
     * Space and network errors reuse the same layout and views; only the tip string passed to
     * errorTipView differs.
     */
    private void showSpaceErrorState(String alias) {
        hideAllStates();
        errorLayout.setVisibility(View.VISIBLE);
        errorAliasView.setText(alias);
        errorTipView.setText(getString(R.string.stu_error_space_tip));
        startRedBlink(errorLayout);
    }

    private void showNetworkErrorState(String alias) {
        hideAllStates();
        errorLayout.setVisibility(View.VISIBLE);
        errorAliasView.setText(alias);
        errorTipView.setText(getString(R.string.stu_error_network_tip));
        startRedBlink(errorLayout);
    }

    private void hideAllStates() {
        preparedLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching a destroyed activity whose views are gone.
        EventBus.getDefault().unregister(this);
    }
}

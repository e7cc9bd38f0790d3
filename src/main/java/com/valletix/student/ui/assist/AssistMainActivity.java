/*
 * Assistant home screen showing the avatar, name, rating and app version taken from the launching
 * intent, with a two-page pager switched by menu taps. The lesson menu instead asks to confirm
 * leaving, which overwrites the stored login and closes the screen. A long press on the version
 * asks before uploading logs. requestCameraPermission opens a landscape QR scanner whose result is
 * posted on EventBus as a QrCode.
 */
package com.valletix.student.ui.assist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.QrCode;
import com.valletix.student.util.StatusBarUtil;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.willy.ratingbar.ScaleRatingBar;

import org.greenrobot.eventbus.EventBus;

public class AssistMainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView avatar;
    private TextView nameView;
    private ScaleRatingBar ratingBar;
    private View deviceMenu;
    private View lessonMenu;
    private View networkMenu;
    private Group deviceIndicator;
    private Group lessonIndicator;
    private Group networkIndicator;
    private HackyViewPager pager;
    private TextView versionView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止息屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_assit_main);
        // Light status-bar icons need API 23, so newer devices get a transparent bar with dark
        // icons, while older ones get a light gray bar and padding on the root view.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarUtil.setStatusBarTransparent(this);
            StatusBarUtil.setLightStatusBar(this, true);
        } else {
            StatusBarUtil.setStatusBarColor(this, Color.LTGRAY);
            StatusBarUtil.setStatusBarPadding(findViewById(R.id.root_view));
        }
        // Views must be bound before listeners and data are set, since both steps use these
        // fields.
        bindViews();
        setupClickListeners();
        loadUserInfo();
    }

    private void bindViews() {
        avatar = findViewById(R.id.assist_avatar);
        nameView = findViewById(R.id.assist_name);
        ratingBar = findViewById(R.id.assist_rating);
        deviceMenu = findViewById(R.id.assist_device_menu);
        lessonMenu = findViewById(R.id.assist_lesson_menu);
        networkMenu = findViewById(R.id.assist_network_menu);
        deviceIndicator = findViewById(R.id.assist_device_indicator);
        lessonIndicator = findViewById(R.id.assist_lesson_indicator);
        networkIndicator = findViewById(R.id.assist_network_indicator);
        pager = findViewById(R.id.assist_pager);
        versionView = findViewById(R.id.assist_version);
    }

    private void setupClickListeners() {
        deviceMenu.setOnClickListener(this);
        lessonMenu.setOnClickListener(this);
        networkMenu.setOnClickListener(this);
        versionView.setOnLongClickListener(this::onVersionLongClick);
    }

    /**
     * 版本长按监听事件
     */
    private boolean onVersionLongClick(View view) {
        showUploadLogDialog();
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * 加载数据
     */
    private void loadUserInfo() {
        Intent intent = getIntent();
        String headImg = intent.getStringExtra("head_img");
        String userName = intent.getStringExtra("name");
        // user_rate defaults to 0 when absent and is divided by ten for the bar, so 45 shows as
        // 4.5.
        float userRate = intent.getFloatExtra("user_rate", 0);
        GlideUtil.loadImage(this, headImg, avatar);
        nameView.setText(userName);
        ratingBar.setRating(userRate / 10);
        versionView.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
        // Page switches come from onClick through setCurrentItem, with no animation.
        pager.setLocked(true);
        pager.setAdapter(new AssistPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * 菜单按钮点击
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each tab shows its own indicator and hides the other, then jumps to page 0 or 1 without
        // smooth scrolling; the lesson menu leaves the page and indicators unchanged.
        if (id == R.id.assist_device_menu) {
            deviceIndicator.setVisibility(View.VISIBLE);
            networkIndicator.setVisibility(View.GONE);
            pager.setCurrentItem(0, false);
        } else if (id == R.id.assist_lesson_menu) {
            showLogoutDialog();
        } else if (id == R.id.assist_network_menu) {
            networkIndicator.setVisibility(View.VISIBLE);
            deviceIndicator.setVisibility(View.GONE);
            pager.setCurrentItem(1, false);
        }
    }

    /**
     * 上传日志
     */
    private void showUploadLogDialog() {
        // The confirm action runs uploadLog; both actions are DialogUtil.Action label and listener
        // pairs.
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "取消";
        cancelAction.listener = AssistMainActivity::dismissUploadDialog;
        DialogUtil.Action confirmAction = new DialogUtil.Action();
        confirmAction.action = "确定";
        confirmAction.listener = this::uploadLog;
        DialogUtil.showImageDialog(this, null, "发送日志",
                "是否发送日志", null,
                null, cancelAction, confirmAction, null);
    }

    private static void dismissUploadDialog(View view) {

    }

    private void uploadLog(View view) {
        UploadLogUtil.uploadLog(this, true, true,true);
    }

    /**
     * 退出
     */
    private void showLogoutDialog() {
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "取消";
        cancelAction.listener = AssistMainActivity::dismissLogoutDialog;
        DialogUtil.Action confirmAction = new DialogUtil.Action();
        confirmAction.action = "确认";
        confirmAction.listener = this::confirmLogout;
        DialogUtil.showImageDialog(this, null, "温馨提示",
                "即将退出当前页面，请确保所有设备已准备完成！", null,
                null, cancelAction, confirmAction, null);
    }

    private static void dismissLogoutDialog(View view) {

    }

    private void confirmLogout(View view) {
        logout();
    }

    /**
     * Overwrites the saved login user id with -1 and the session id with an empty string, then
     * closes this screen.
     */
    private void logout() {
        PreferenceUtil.setLongLoginUserId(this, -1);
        PreferenceUtil.setSessionId(this, "");
        finish();
    }

    /**
     * Opens the scanner from the callback that PermissionUtil runs for the camera permission.
     */
    void requestCameraPermission() {
        PermissionUtil.requestPermission(this, this::openScanner, new String[]{Manifest.permission.CAMERA});
    }

    private void openScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        // Request code 100 ties the scanner result to onActivityResult; the extra asks the scanner
        // for landscape.
        intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan from request 100 is handled; the string under result is wrapped
        // in QrCode and posted on the default EventBus for its subscribers.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            EventBus.getDefault().post(new QrCode(result));
        }
    }
}

/*
 * Shows the signed-in user's name, avatar and stored username, and signs the user out after they
 * confirm in a dialog. On create, the profile is read from the cached userJson file on an io
 * thread and bound on the main thread. Confirming sends a GET to the logout endpoint while a
 * loading dialog shows. A SUCC reply clears the login flag, cached profile, user id and session
 * id, then starts TodaySchedulesActivity; other replies and failures appear as toasts. Both
 * subscriptions go into one CompositeDisposable that is disposed in onDestroy.
 */
package com.valletix.student.ui.assist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valletix.student.R;
import com.valletix.student.model.UserProfile;
import com.valletix.student.ui.student.TodaySchedulesActivity;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LogoutActivity extends AppCompatActivity {
    private CircleImageView headerImage;
    private TextView nameText;
    private TextView phoneText;

    private DialogUtil.LoadingDialog loadingDialog;
    /**
     * Holds the profile load and the logout call, so onDestroy can cancel whichever is still
     * running.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        initViews();
        loadUserInfo();
    }

    private void initViews() {
        headerImage = findViewById(R.id.iv_header);
        nameText = findViewById(R.id.tv_name);
        phoneText = findViewById(R.id.tv_phone);

        ImageView logoutView = findViewById(R.id.iv_logout);

        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        logoutView.setOnClickListener(this::onLogoutClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onLogoutClick(View view) {
        showLogoutDialog();
    }

    /**
     * 加载用户个人信息
     */
    private void loadUserInfo() {
        // Observable.create routes anything readUserCache throws, such as a read or parse failure,
        // to logError instead of crashing the activity.
        Disposable disposable = Observable.create(this::readUserCache)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindUserInfo,
                        LogoutActivity::logError);

        disposables.add(disposable);
    }

    private void readUserCache(ObservableEmitter<UserProfile> emitter) throws Exception {
        String userCacheJson = FileUtil.FileToString(FileUtil.getCachedFile(this, "userJson"), "utf-8");
        UserProfile user = new Gson().fromJson(userCacheJson, UserProfile.class);
        emitter.onNext(user);
    }

    private void bindUserInfo(UserProfile user) throws Exception {
        nameText.setText(user.name);
        GlideUtil.loadImage(this,
                user.head_img,
                R.drawable.wx_default_icon, R.drawable.wx_default_icon, false,
                1,
                headerImage);

        // The phone line shows the username saved in preferences rather than a profile field, and
        // it is empty when none is stored.
        String username = PreferenceUtil.getSharePref(this, "username", "");
        phoneText.setText(username);
    }

    private static void logError(Throwable t) throws Exception {
        LoggerUtil.e(t, t.toString());
    }

    /**
     * 显示退出登录弹框
     */
    private void showLogoutDialog() {
        DialogUtil.Action leftAction = new DialogUtil.Action();
        leftAction.action = "取消";
        // The cancel listener is empty, so tapping it runs no code in this class.
        leftAction.listener = LogoutActivity::onCancelClick;

        DialogUtil.Action rightAction = new DialogUtil.Action();
        rightAction.action = "确认退出";
        rightAction.listener = this::onConfirmLogout;

        String info = "退出登录后将无法查看个人账号全部课程表，重新登录后才可查看并上课，确认退出登录吗？";
        DialogUtil.showImageDialog(LogoutActivity.this, null, "温馨提示", info,
                null, null, leftAction, rightAction, null);
    }

    private static void onCancelClick(View view) {
    }

    private void onConfirmLogout(View view) {
        logout();
    }

    /**
     * 调用退出登录接口
     */
    private void logout() {
        String url = AppHelper.getBaseUrl() + "logout";
        // doOnSubscribe sits after subscribeOn, so the loading dialog is shown on the thread that
        // calls subscribe (the main thread) before the request moves to io.
        Disposable disposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::onLogoutStart)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::handleLogoutResult)
                .subscribe(this::handleLogoutResponse,
                        this::handleLogoutError);
        disposables.add(disposable);
    }

    private void onLogoutStart(Disposable disposable) throws Exception {
        showLoadingDialog();
    }

    private void handleLogoutResult(JsonObject result) throws Exception {
        dismissLoadingDialog();
        // Only a SUCC retcode clears local login data; any other reply leaves the user signed in
        // and is reported by handleLogoutResponse.
        if (TextUtils.equals(result.get("retcode").getAsString(), "SUCC")) {
            PreferenceUtil.setSharePref(this, "user_login", false);
            FileUtil.getCachedFile(this, "userJson").delete();
            // -1L and an empty session id are stored as the signed-out values.
            PreferenceUtil.setLongLoginUserId(this, -1L);
            PreferenceUtil.setSessionId(this, "");
        }
    }

    private void handleLogoutResponse(JsonObject response) throws Exception {
        if (TextUtils.equals(response.get("retcode").getAsString(), "SUCC")) {
            Intent intent = new Intent(this, TodaySchedulesActivity.class);
            // Launches the next screen with a logout flag set to true, for the receiving activity
            // to read.
            intent.putExtra("logout", true);
            startActivity(intent);
        } else {
            // description carries the server's message for a failed logout and is shown unchanged.
            Utils.toast(this, response.get("description").getAsString());
        }
    }

    private void handleLogoutError(Throwable t) throws Exception {
        // An exception thrown in handleLogoutResult, such as a missing retcode making get return
        // null, also arrives here, so the dialog is dismissed on that path too.
        dismissLoadingDialog();
        LoggerUtil.e(t, t.toString());
        Utils.toast(this, "网络连接异常");
    }

    /**
     * 显示加载窗口
     */
    private void showLoadingDialog() {
        loadingDialog = DialogUtil.showLoadingDialog(this, "退出登录中…", false, null);
    }

    /**
     * 停止加载窗口
     */
    private void dismissLoadingDialog() {
        // loadingDialog stays null until the first logout request is subscribed.
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending profile load or logout, so no callback touches the views of a
        // destroyed activity.
        disposables.dispose();
    }
}

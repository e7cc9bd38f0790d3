/*
 * Signs a user in by phone number, using either an SMS code or a password, then picks the next
 * screen from the returned profile. Both tabs share one input field: switching tabs saves that
 * field's text for the mode being left, restores the other mode's text, and stores the chosen mode
 * in preferences for the next start. A code request first gets a user key, cached in userKey, then
 * sends it with the username, device id and any image captcha; the server's msg decides whether to
 * show an image-captcha dialog, reset the button or start a countdown. Login checks the input,
 * posts signed form fields and saves session data off the main thread, then routes on the main
 * thread. Every Rx subscription goes into one CompositeDisposable, which is disposed in onDestroy.
 */
package com.valletix.student.ui.assist;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.valletix.student.R;
import com.valletix.student.bean.DemoProfile;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.model.UserProfile;
import com.valletix.student.ui.student.TodaySchedulesActivity;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.LoginResult;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RxTimerUtil;
import com.jalrorix.util.DeviceUuidFactory;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.MD5Util;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录页面
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewGroup rootView;
    private ImageView backView;
    private TextView codeLabel;
    private TextView passwordLabel;
    private View codeTab;
    private View passwordTab;
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView getCodeButton;
    private ImageView loginView;
    private ImageView modeIcon;
    /**
     * Password and code are kept apart here because one EditText serves both modes. Each value is
     * saved when its tab is left and restored when its tab is picked again.
     */
    private String savedPassword;
    private String savedCode;

    private BaseNiceDialog loadingDialog;
    private RxTimerUtil mRxTimerUtil;
    private BaseNiceDialog imageCaptchaDialog;
    /**
     * Text from the image-captcha dialog, sent with the next code request. It is null until the
     * dialog is confirmed and is reset to null after a code is sent.
     */
    private String imageCaptcha;
    /**
     * Key returned by get_cap_uk and reused by later code requests until a BREAK reply clears it.
     */
    private String userKey;
    private int loginType;//1 验证码登录 0 密码登录
    private View passwordBackground;

    /**
     * Upward scroll applied to rootView so that the keyboard does not cover the chosen view. It is
     * recomputed on every global layout pass.
     */
    private int scrollOffset = 0;
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        setupListeners();
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        backView = findViewById(R.id.iv_back);
        codeTab = findViewById(R.id.tab1);
        passwordTab = findViewById(R.id.tab2);
        codeLabel = findViewById(R.id.tv_code);
        passwordLabel = findViewById(R.id.tv_password);
        passwordBackground = findViewById(R.id.bg_pwd);
        modeIcon = findViewById(R.id.iv_pwd);
        usernameInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_pwd);
        getCodeButton = findViewById(R.id.tv_get_code);
        loginView = findViewById(R.id.iv_login);
        // The username is filled in before setupListeners subscribes, so the text watcher sees
        // this saved value at once and can enable the code button on start.
        String username = PreferenceUtil.getSharePref(this, "username", "");
        usernameInput.setText(username);
        // The stored mode defaults to 1, code login. Either switch method runs here while the
        // field is still empty, so both saved strings start as empty text.
        if (PreferenceUtil.getSharePref(this, "login_type", 1) == 1) {
            switchToCodeLogin();
        } else {
            switchToPasswordLogin();
        }
    }

    private void setupListeners() {
        backView.setOnClickListener(this);
        codeLabel.setOnClickListener(this);
        passwordLabel.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        loginView.setOnClickListener(this);
        // Tablets keep the login button above the keyboard. Other devices keep only the password
        // field's background above it.
        if (Utils.isTablet(this)) {
            adjustForKeyboard(loginView);
        } else {
            adjustForKeyboard(passwordBackground);
        }

        // RxBinding emits the current text on subscribe and then every change. A number of fewer
        // than 11 characters greys out the code button. At 11 or more the button is enabled and
        // focus moves to the end of the second field.
        Disposable usernameDisposable = RxTextView.textChanges(usernameInput)
                .subscribe(charSequence -> {
                    if (charSequence.length() < 11) {
                        getCodeButton.setEnabled(false);
                        getCodeButton.setTextColor(getResources().getColor(R.color.colorLightGray4));
                    } else {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setTextColor(getResources().getColor(R.color.colorLightBlue));
                        passwordInput.requestFocus();
                        passwordInput.setSelection(passwordInput.length());
                    }
                });
        disposables.add(usernameDisposable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_get_code:
                requestCode();
                break;
            case R.id.tv_code:
                switchToCodeLogin();
                break;
            case R.id.tv_password:
                switchToPasswordLogin();
                break;
            case R.id.iv_login:
                login();
                break;
        }
    }

    /**
     * The active tab's label is disabled, and disabled views get no clicks, so tapping the current
     * tab cannot run this again and overwrite savedPassword with the field's code text.
     */
    private void switchToCodeLogin() {
        resetTabs();
        loginType = 1;
        codeLabel.setEnabled(false);
        codeLabel.setTextColor(getResources().getColor(R.color.colorLightBlack));
        codeTab.setVisibility(View.VISIBLE);
        modeIcon.setImageResource(R.drawable.assist_icon_code);
        passwordInput.setHint(R.string.assist_login_hint3);
        getCodeButton.setVisibility(View.VISIBLE);
        // Stash the password before the field is reused for the code. On the first call savedCode
        // is null, which leaves the field empty.
        savedPassword = passwordInput.getText().toString();
        passwordInput.setText(savedCode);
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordInput.setSelection(passwordInput.length());
        // The code cap of 6 is set after restoring savedCode. That text was entered under the same
        // cap, so it is never cut.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // Stored so that initViews opens the same tab next time.
        PreferenceUtil.setSharePref(this, "login_type", loginType);
    }

    private void switchToPasswordLogin() {
        resetTabs();
        loginType = 0;
        passwordLabel.setEnabled(false);
        passwordLabel.setTextColor(getResources().getColor(R.color.colorLightBlack));
        passwordTab.setVisibility(View.VISIBLE);
        modeIcon.setImageResource(R.drawable.assist_icon_password);
        passwordInput.setHint(R.string.assist_login_hint2);
        // Password mode hides the get-code button, so requestCode can only be reached from the
        // code tab.
        getCodeButton.setVisibility(View.GONE);
        // Mirrors switchToCodeLogin: the code typed so far is kept for when the user returns to
        // the code tab.
        savedCode = passwordInput.getText().toString();
        // Passwords are capped at 20 characters. validateInput requires at least 6. The cap is set
        // before the saved password is restored, so the code's cap of 6 does not cut it.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        passwordInput.setText(savedPassword);
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordInput.setSelection(passwordInput.length());
        PreferenceUtil.setSharePref(this, "login_type", loginType);
    }

    private void resetTabs() {
        codeLabel.setEnabled(true);
        passwordLabel.setEnabled(true);
        codeLabel.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        passwordLabel.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        codeTab.setVisibility(View.INVISIBLE);
        passwordTab.setVisibility(View.INVISIBLE);
    }

    /**
     * The listener is never removed, so it runs on every layout pass of rootView, including
     * keyboard show and hide.
     */
    private void adjustForKeyboard(View focusView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            adjustScroll(focusView);
        });
    }

    /**
     * Gets the keyboard height as the window's full height minus the visible frame's bottom. A
     * difference over 100 px counts as keyboard open.
     */
    private void adjustScroll(View target) {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = rootView.getRootView().getHeight();
        int visibleHeight = visibleFrame.bottom;
        int heightDiff = screenHeight - visibleHeight;

        if (heightDiff > 100) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            // Example: window height 1920, visible bottom 1100, so the difference is 820. If the
            // target's bottom is at 1300 the overlap is 200 and the view scrolls up 200. On the
            // next pass the target sits at 1100, so the overlap is 0 and the offset stays.
            int bottom = location[1] + target.getHeight();
            int overlap = bottom - visibleFrame.bottom;
            scrollOffset += overlap;
        } else {
            // Keyboard closed, or a difference of 100 px or less such as a system bar: undo any
            // scroll.
            scrollOffset = 0;
        }

        rootView.scrollTo(0, scrollOffset);
    }

    private String getDeviceUuid() {
        DeviceUuidFactory factory = new DeviceUuidFactory(getApplicationContext());
        return factory.getDeviceUuid().toString();
    }

    /**
     * Disables the button at once so taps cannot start overlapping requests. Every failure path
     * below calls updateCodeButtonState(0), which enables it again. Success starts the countdown
     * instead.
     */
    private void requestCode() {
        if (!NetworkUtil.isNetworkConnected(this)) {
            Utils.toast(this, "网络异常，请检查网络后重试");
            return;
        }
        showLoading("正在获取验证码");
        getCodeButton.setEnabled(false);
        Observable request;
        // A cached key skips the get_cap_uk call. After a BREAK reply the next request fetches a
        // fresh key.
        if (!TextUtils.isEmpty(userKey)) {
            request = Observable.just(userKey);
        } else {
            request = ApiHandler.getBaseApi().get_cap_uk()
                    .map(result -> extractUserKey(result));
        }
        // The key lookup and the captcha send both run on the IO scheduler. Results and errors
        // come back on the main thread, where they may touch views.
        Disposable requestDisposable = request
                .flatMap((Function<String, ObservableSource>) token -> sendCaptchaRequest(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCodeResponse((LoginResult) result),
                        e -> onCodeError((Throwable) e));
        disposables.add(requestDisposable);
    }

    /**
     * A retcode other than SUCC is thrown as an error. The stream then ends in onCodeError, which
     * shows a toast and resets the button. On success the key is both cached and passed on to the
     * send step.
     */
    private String extractUserKey(BaseNetResult result) throws Exception {
        if (!"SUCC".equals(result.retcode)) {
            throw new IllegalStateException("get_cap_uk fail: " + result.description);
        }
        userKey = result.description;
        return result.description;
    }

    private ObservableSource sendCaptchaRequest(String token) throws Exception {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("username", usernameInput.getText().toString());
        dataMap.put("user_key", token);
        dataMap.put("dev_id", getDeviceUuid());
        // imageCaptcha is null unless the image dialog has just been confirmed.
        dataMap.put("imgcaptcha", imageCaptcha);
        return ApiHandler.getBaseApi().sendcaptcha("captcha_login", dataMap, null, null);
    }

    private void onCodeResponse(LoginResult result) throws Exception {
        hideLoading();
        handleCodeResult(result);
    }

    private void onCodeError(Throwable e) throws Exception {
        hideLoading();
        LoggerUtil.e(e, e.toString());
        Utils.toast(this, "请求失败,请重试");
        updateCodeButtonState(0);
    }

    /**
     * Only the latest dialog is kept in the field, so hideLoading closes only the one shown last.
     */
    private void showLoading(String message) {
        loadingDialog = DialogUtil.showLoadingDialog(this, message, false, null);
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    private void handleCodeResult(LoginResult result) {
        LoggerUtil.d(result.toString());
        // Checks run in order: transport failure, expired key, image captcha, IP limit, already
        // sent. Only a SUCC reply with none of these msg values counts as a sent code.
        if (!"SUCC".equals(result.retcode)) {
            Utils.toast(this, "验证码请求失败");
            updateCodeButtonState(0);
            return;
        }
        if ("BREAK".equals(result.msg)) {
            userKey = null;
            Utils.toast(this, "验证码已过期，请重试");
            updateCodeButtonState(0);
            return;
        }
        // A server request for an image captcha (NEED) and a wrong image captcha both reopen the
        // dialog. Only the wrong-entry case also shows a toast. The button stays disabled while
        // the dialog is up, and its two buttons decide what happens next.
        if ("IMGCAPTCHA_ERROR".equals(result.msg)) {
            if ("NEED".equals(result.img_code)) {
                showImageCaptchaDialog();
            } else {
                Utils.toast(this, "图片验证码输入错误");
                showImageCaptchaDialog();
            }
            return;
        }
        if ("SMS_IP_MAXTIMES".equals(result.msg)) {
            Utils.toast(this, "操作已达上限");
            updateCodeButtonState(0);
            return;
        }
        if ("HAS_SEND".equals(result.msg)) {
            Utils.toast(this, "60秒内已发送过验证码，请注意查收");
            updateCodeButtonState(0);
            return;
        }
        // The image answer is single-use, so it is dropped once a code is sent.
        imageCaptcha = null;
        Utils.toast(this, "验证码发送成功");
        updateCodeButtonState(1);
    }

    /**
     * State 0 restores the default label and enables the button. State 1 starts the countdown,
     * whose finish returns to state 0. Other values do nothing.
     */
    private void updateCodeButtonState(int state) {
        switch (state) {
            case 0:
                getCodeButton.setText(getResources().getText(R.string.assist_login_code));
                getCodeButton.setEnabled(true);
                break;
            case 1:
                startCountdown();
                break;
        }
    }

    private void startCountdown() {
        // A new timer is created for each successful send. Only the latest one is kept for
        // onDestroy to cancel.
        mRxTimerUtil = new RxTimerUtil();
        mRxTimerUtil.interval(60000L, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {
                // Each tick writes the number handed over by the timer into the label, for example
                // 42 gives "重新发送(42s)". The button stays disabled until onFinish.
                String resend = Utils.format("重新发送(%ds)", number);
                getCodeButton.setText(resend);
            }

            @Override
            public void onFinish() {
                updateCodeButtonState(0);
            }
        });
    }

    private void showImageCaptchaDialog() {
        // Closes any earlier dialog first, so the field always refers to the one on screen.
        dismissImageCaptchaDialog();
        imageCaptchaDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_login_image_dialog)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        EditText editText = holder.getView(R.id.edit);
                        View confirmButton = holder.getView(R.id.btn1);
                        editText.requestFocus();
                        Window window = imageCaptchaDialog.getDialog().getWindow();
                        if (window != null) {
                            // Keeps the keyboard open so the user can type the image code at once.
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }

                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The confirm button is enabled only once at least 4 characters
                                // are typed.
                                confirmButton.setEnabled(editable != null && editable.length() >= 4);
                            }
                        });

                        ImageView imageView = holder.getView(R.id.image_code);
                        String imageUrl;
                        // The captcha image address depends on the environment stored in
                        // preferences.
                        if (TextUtils.equals("jalrorix.com", PreferenceUtil.getEnv(LoginActivity.this))) {
                            imageUrl = "http://app.example/auth/check_codeimage";
                        } else {
                            imageUrl = "http://web.app.example/auth/check_codeimage";
                        }
                        GlideUtil.loadImage(LoginActivity.this, imageUrl, 0, 0, true, 2, imageView);
                        confirmButton.setOnClickListener(view -> confirmImageCaptcha(editText, view));
                        holder.getView(R.id.btn2).setOnClickListener(view -> cancelImageCaptcha(view));
                    }

                    // Stores the answer, closes the dialog and repeats the whole code request. The
                    // cached userKey is reused and the answer is sent this time.
                    private void confirmImageCaptcha(EditText editText, View view) {
                        imageCaptcha = editText.getText().toString();
                        dismissImageCaptchaDialog();
                        requestCode();
                    }

                    // Cancelling enables the get-code button again, because handleCodeResult left
                    // it disabled.
                    private void cancelImageCaptcha(View view) {
                        dismissImageCaptchaDialog();
                        updateCodeButtonState(0);
                    }
                })
                .setOutCancel(false)
                .setWidth(312)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    private void dismissImageCaptchaDialog() {
        if (imageCaptchaDialog != null) {
            imageCaptchaDialog.dismissAllowingStateLoss();
            imageCaptchaDialog = null;
        }
    }

    /**
     * Only the username's presence is checked here. The 6-character minimum covers both modes. In
     * code mode the filter also caps input at 6, so a valid code is exactly 6 characters.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(usernameInput.getText())) {
            Utils.toast(this, "请输入您的手机号");
            return false;
        }

        if (TextUtils.isEmpty(passwordInput.getText())) {
            Utils.toast(this, loginType == 1 ? "请输入验证码" : "请输入您的密码");
            return false;
        }

        if (passwordInput.getText().length() < 6) {
            Utils.toast(this, loginType == 1 ? "请输入6位验证码" : "登录密码要在6到20位之间");
            return false;
        }

        return true;
    }

    private void login() {
        if (!validateInput()) return;
        String loginUrl = AppHelper.getBaseUrl() + "login";
        HashMap<String, String> params = new HashMap<>();
        params.put("login_type", loginType == 1 ? "captcha_login" : "normal_login");
        params.put("username", usernameInput.getText().toString());
        // The secret is sent as captcha or password depending on the active tab.
        params.put(loginType == 1 ? "captcha" : "password", passwordInput.getText().toString());
        String devid = getDeviceUuid();
        params.put("dev_id", devid);
        // The time is in whole seconds, and the signature is derived from the device id and that
        // time.
        long currentTime = System.currentTimeMillis() / 1000L;
        params.put("time", String.valueOf(currentTime));
        params.put("sign", MD5Util.md5(devid + (currentTime + 1)));
        // Parsing and the preference and file writes in parseLoginResult run on the IO thread.
        // doOnSubscribe sits after subscribeOn, so the loading dialog is shown on the subscribing
        // main thread.
        Disposable loginDisposable = ApiHandler.getBaseApi().commonFieldPost(loginUrl, params)
                .flatMap(jsonObject -> parseLoginResult(loginUrl, jsonObject))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading("登录中…"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(profile -> onLoginSuccess((UserProfile) profile),
                        e -> onLoginError((Throwable) e));
        disposables.add(loginDisposable);
    }

    /**
     * Turns a non-SUCC reply into a CustomException carrying the server's description, which
     * onLoginError then shows to the user.
     */
    private ObservableSource parseLoginResult(String loginUrl, JsonObject jsonObject) throws Exception {
        // 日志中不输出会话 id
        JsonObject logObject = new JsonParser().parse(jsonObject.toString()).getAsJsonObject();
        if (logObject.has("data") && logObject.get("data").isJsonObject()) {
            logObject.getAsJsonObject("data").remove("sessionid");
        }
        LoggerUtil.d("用户信息: " + logObject.toString());
        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
            JsonObject dataObj = jsonObject.get("data").getAsJsonObject();
            Gson gson = new Gson();
            UserProfile userProfile = gson.fromJson(dataObj, UserProfile.class);
            // Only real student accounts get the user_login flag and the raw data object cached to
            // the userJson file. Demo and other accounts skip both.
            if (TextUtils.equals(userProfile.type, "学生") && !isDemoProfile(userProfile)) {
                PreferenceUtil.setSharePref(LoginActivity.this, "user_login", true);
                File userJsonFile = FileUtil.getCachedFile(LoginActivity.this, "userJson");
                FileUtil.StringToFile(dataObj.toString(), userJsonFile, "utf-8");
            }
            // For every successful login, the username is saved for the next start, along with the
            // user id and session id, and cookies for the login URL are synced.
            PreferenceUtil.setSharePref(LoginActivity.this, "username", usernameInput.getText().toString());
            PreferenceUtil.setLongLoginUserId(LoginActivity.this, Long.valueOf(userProfile.user_id));
            PreferenceUtil.setSessionId(LoginActivity.this, userProfile.sessionid);
            NetworkUtil.syncCookie(LoginActivity.this, loginUrl);
            return Observable.just(userProfile);
        } else {
            return Observable.error(new CustomException(jsonObject.get("description").getAsString()));
        }
    }

    /**
     * Runs on the main thread. Students and demo profiles go to today's schedules. Other accounts
     * open the assistant main screen, unless DeviceManager reports online, in which case the user
     * is first asked to confirm.
     */
    private void onLoginSuccess(UserProfile userProfile) throws Exception {
        hideLoading();
        postDemoEvent(userProfile);
        // With `type` set to "学生" or a demo profile, the schedules screen opens even if
        // DeviceManager reports online.
        if (TextUtils.equals(userProfile.type, "学生") || isDemoProfile(userProfile)) {
            navigateToSchedules(userProfile);
        } else {
            if (DeviceManager.getInstance().isOnline()) {
                showOverrideDialog(userProfile);
            } else {
                navigateToAssistMain(userProfile);
            }
        }
    }

    private void onLoginError(Throwable e) throws Exception {
        hideLoading();
        LoggerUtil.e(e, e.toString());
        // Server rejections come through parseLoginResult as CustomException and show the server's
        // own text. Any other failure shows a generic network message.
        if (e instanceof CustomException) {
            Utils.toast(this, e.getMessage());
        } else {
            Utils.toast(this, "网络连接异常");
        }
    }

    /**
     * A profile without demo_data posts nothing, and neither does an empty demo_class_id array.
     * The event is posted before this activity navigates away.
     */
    private void postDemoEvent(UserProfile userProfile) {
        if (userProfile.demo_data == null) return;
        JsonArray jsonArray = userProfile.demo_data.get("demo_class_id").getAsJsonArray();
        if (jsonArray.size() > 0) {
            boolean isDemoProfile = userProfile.demo_data.get("is_demo_profile").getAsBoolean();
            EventBus.getDefault().post(new DemoProfile(jsonArray, isDemoProfile));
        }
    }

    private boolean isDemoProfile(UserProfile userProfile) {
        return userProfile.demo_data != null && userProfile.demo_data.get("is_demo_profile").getAsBoolean();
    }

    private void navigateToAssistMain(UserProfile userProfile) {
        // The target is named by class string rather than by class reference. The profile's
        // avatar, name and rate travel as extras.
        Intent intent = new Intent().setClassName(this, "com.valletix.student.ui.assist.AssistMainActivity");
        intent.putExtra("head_img", userProfile.head_img);
        intent.putExtra("name", userProfile.name);
        intent.putExtra("user_rate", userProfile.user_rate);
        startActivity(intent);
        // Finishing keeps Back from returning to the login screen after navigation.
        finish();
    }

    private void navigateToSchedules(UserProfile userProfile) {
        Intent intent = new Intent(this, TodaySchedulesActivity.class);
        // The schedules screen gets the demo flag, since demo profiles also reach it.
        intent.putExtra("isDemoProfile", isDemoProfile(userProfile));
        startActivity(intent);
        finish();
    }

    private void showOverrideDialog(UserProfile userProfile) {
        DialogUtil.Action cancelAction = new DialogUtil.Action();
        cancelAction.action = "取消";
        cancelAction.listener = view -> clearLoginAndExit(view);
        DialogUtil.Action confirmAction = new DialogUtil.Action();
        confirmAction.action = "确认";
        confirmAction.listener = view -> onOverrideConfirmed(userProfile, view);
        DialogUtil.showImageDialog(this, null, "登录提醒",
                "当前WIFI下已有助教登录,确认要登录踢掉其他已登录助教吗?", null, null, cancelAction, confirmAction, null);
    }

    /**
     * Declining the takeover clears the stored user id (set to -1) and session id that
     * parseLoginResult had saved, then closes this screen.
     */
    private void clearLoginAndExit(View view) {
        PreferenceUtil.setLongLoginUserId(LoginActivity.this, -1L);
        PreferenceUtil.setSessionId(LoginActivity.this, "");
        finish();
    }

    private void onOverrideConfirmed(UserProfile userProfile, View view) {
        navigateToAssistMain(userProfile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops pending requests and the text watcher from calling into views after
        // destruction. The countdown timer is cancelled on its own because it sits outside the
        // disposable set.
        disposables.dispose();
        if (mRxTimerUtil != null) {
            mRxTimerUtil.cancel();
        }
    }
}

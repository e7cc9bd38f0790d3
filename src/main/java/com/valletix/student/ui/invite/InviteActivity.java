/*
 * Collects a five-digit invitation code from an on-screen keypad. Once the fifth digit is entered,
 * it runs one RxJava chain that exchanges the code for class information and routes the student.
 * The chain posts the code with a device identifier, saves the returned session and class details
 * into fields, loads the class links, and then either fetches the figure options or builds an
 * already-registered result. That final result opens the classroom directly or starts
 * FigureActivity with the options, start time, class name and links as extras. Typed digits live
 * in a list mirrored by five placeholder views, and the input is cleared whenever the activity
 * stops.
 */
package com.valletix.student.ui.invite;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valletix.student.R;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.DeviceUuidFactory;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class InviteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Five slots that display the code; slot i shows digits.get(i) and the remaining slots show
     * the placeholder string.
     */
    private TextView[] holderViews = new TextView[5];
    /**
     * Source of truth for the typed code, holding 0 to 5 digits in entry order.
     */
    private List<Integer> digits = new ArrayList<>();
    /**
     * Set in requestWsInfo and reused by onWsInfo for cookie syncing, so that step depends on this
     * one running first.
     */
    private String wsInfoUrl;

    private String startAt;
    private String milessonName;
    /**
     * Links object from the class info response, used to enter the class or handed on to figure
     * selection.
     */
    private JsonObject linksObject;

    private DialogUtil.LoadingDialog loadingDialog;

    /**
     * Only the latest submission is held here and disposed in onDestroy.
     */
    private Disposable subscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_invite);
        bindViews();
    }

    private void bindViews() {
        holderViews[0] = findViewById(R.id.tv_holder1);
        holderViews[1] = findViewById(R.id.tv_holder2);
        holderViews[2] = findViewById(R.id.tv_holder3);
        holderViews[3] = findViewById(R.id.tv_holder4);
        holderViews[4] = findViewById(R.id.tv_holder5);

        Button button0 = findViewById(R.id.bt_key0);
        Button button1 = findViewById(R.id.bt_key1);
        Button button2 = findViewById(R.id.bt_key2);
        Button button3 = findViewById(R.id.bt_key3);
        Button button4 = findViewById(R.id.bt_key4);
        Button button5 = findViewById(R.id.bt_key5);
        Button button6 = findViewById(R.id.bt_key6);
        Button button7 = findViewById(R.id.bt_key7);
        Button button8 = findViewById(R.id.bt_key8);
        Button button9 = findViewById(R.id.bt_key9);
        Button[] buttons = {button0, button1, button2, button3, button4, button5, button6, button7, button8, button9};

        ImageButton deleteAll = findViewById(R.id.bt_delete_all);
        ImageButton deleteItem = findViewById(R.id.bt_delete_item);
        
        deleteAll.setOnClickListener(this);
        deleteItem.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // Every key shares this activity as listener; onClick tells them apart by view id.
        for (Button button: buttons) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.bt_key0:
                appendDigit(0);
                break;
            case R.id.bt_key1:
                appendDigit(1);
                break;
            case R.id.bt_key2:
                appendDigit(2);
                break;
            case R.id.bt_key3:
                appendDigit(3);
                break;
            case R.id.bt_key4:
                appendDigit(4);
                break;
            case R.id.bt_key5:
                appendDigit(5);
                break;
            case R.id.bt_key6:
                appendDigit(6);
                break;
            case R.id.bt_key7:
                appendDigit(7);
                break;
            case R.id.bt_key8:
                appendDigit(8);
                break;
            case R.id.bt_key9:
                appendDigit(9);
                break;
            case R.id.bt_delete_item:
                deleteLastDigit();
                break;
            case R.id.bt_delete_all:
                clearInput();
                break;
        }
    }

    /**
     * 按键输入
     */
    private void appendDigit(int digit) {
        // Extra key presses are ignored once five digits exist, including while a submitted
        // request is running, until a delete, a clear or onStop frees a slot.
        if (digits.size() >= 5) {
            return;
        }
        // The current size is the index of the next free slot, so the view is written before the
        // digit is added; for example, with 3 and 7 typed, pressing 5 writes slot 2.
        holderViews[digits.size()].setText(String.valueOf(digit));
        digits.add(digit);
        // 提交
        if (digits.size() == 5) {
            // Submission fires only on reaching exactly five digits, so deleting one and typing it
            // again resubmits.
            submitCode();
        }
    }

    /**
     * 清空已输入
     */
    private void clearInput() {
        digits.clear();
        for (TextView tv: holderViews) {
            tv.setText(R.string.invite_key_placeholder);
        }
    }

    /**
     * 删除最后一个
     */
    private void deleteLastDigit() {
        if (digits.size() == 0) {
            return;
        }
        // After removal the size equals the index of the removed digit; for example, going from 3
        // digits to 2 resets slot 2.
        digits.remove(digits.size() - 1);
        holderViews[digits.size()].setText(R.string.invite_key_placeholder);
    }

    /**
     * 提交邀请码获取 ws 链接
     */
    private void submitCode() {
        // Each step feeds the next: code parameters, class info request, links request, then the
        // register response or the built result. Observable.create and the requests run on the io
        // scheduler. Because doOnSubscribe sits below subscribeOn, the loading dialog is shown on
        // the main thread that subscribes, and results and errors are delivered on the main
        // thread.
        subscription = Observable.create(this::buildCodeRequest)
                .flatMap(this::requestWsInfo)
                .flatMap(this::onWsInfo)
                .flatMap(this::onLinksLoaded)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showFetchingLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEnterResult, this::onSubmitError);
    }

    /**
     * 请求参数构造
     */
    private void buildCodeRequest(ObservableEmitter<Map<String, String>> emitter) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Digits are joined as text so leading zeros survive; for example, 0,4,2,1,9 becomes
        // 04219.
        for (int digit: digits) {
            builder.append(digit);
        }
        Map<String, String> params = new HashMap<>();
        params.put("invitation_code", builder.toString());
        // identity_id ties the request to this device's UUID.
        params.put("identity_id", new DeviceUuidFactory(this).getDeviceUuid().toString());
        LoggerUtil.e("邀请码： " + builder.toString());
        // Emits a single parameter map for requestWsInfo.
        emitter.onNext(params);
    }

    /**
     * 显示获取班级信息 loading
     */
    private void showFetchingLoading(Disposable disposable) throws Exception {
        loadingDialog = DialogUtil.showLoadingDialog(InviteActivity.this, "正在获取班级信息", false, null);
    }

    /**
     * 请求班级信息
     */
    private ObservableSource<JsonObject> requestWsInfo(Map<String, String> params) throws Exception {
        String env = PreferenceUtil.getEnv(this);
        // The endpoint is one of two fixed URLs, chosen by comparing the stored environment name
        // with a fixed value.
        wsInfoUrl = TextUtils.equals("school.example", env) ? "https://c.school.example/api/get_ws_info" : "https://cw.school.example/api/get_ws_info";
        return ApiHandler.getBaseApi().commonFieldPost(wsInfoUrl, params);
    }

    /**
     * 班级信息请求回调处理
     */
    private ObservableSource<JsonObject> onWsInfo(JsonObject response) throws Exception {
        String retCode = response.get("retcode").getAsString();
        // Only a retcode of SUCC continues the chain; any other value becomes an InviteException
        // carrying the response's msg, which onSubmitError shows as a toast.
        boolean success = TextUtils.equals("SUCC", retCode);
        if (success) {
            JsonObject dataObj = response.get("data").getAsJsonObject();
            String jsonUrl = dataObj.get("api_url").getAsString();

            // 旺校班课时间
            startAt = dataObj.get("start_at").getAsString();
            // 旺校班课名
            milessonName = dataObj.get("milesson_name").getAsString();

            // 提前更新 sessionId 和 cookie
            String sessionId = dataObj.get("sessionid").getAsString();
            PreferenceUtil.setSessionId(this, sessionId);
            NetworkUtil.syncCookie(this, wsInfoUrl);

            // The response of this GET must contain a links object and a welcome entry, both read
            // by onLinksLoaded.
            return ApiHandler.getBaseApi().commonJsonGet(jsonUrl);
        }
        String msg = response.get("msg").getAsString();
        return Observable.error(new InviteException(msg, 0));
    }

    /**
     * 获取链接信息后的处理
     */
    private ObservableSource<JsonObject> onLinksLoaded(JsonObject response) throws Exception {
        linksObject = response.get("links").getAsJsonObject();
        // welcome 为 null 则请求注册信息（选人），否则直接进入教室
        if (response.get("welcome") instanceof JsonNull) {
            String registerUrl = linksObject.get("register").getAsString();
            return ApiHandler.getBaseApi().commonJsonGet(registerUrl);
        } else {
            // The built result lets onEnterResult treat this case like a register response that
            // reports an existing registration.
            JsonObject fakeRegisterObj = new JsonObject();
            fakeRegisterObj.add("register", new JsonPrimitive(true));
            return Observable.just(fakeRegisterObj);
        }
    }

    private void onEnterResult(JsonObject result) throws Exception {
        // Entry needs register to be present and true; otherwise the result must hold an options
        // array for figure selection.
        loadingDialog.dismissAllowingStateLoss();
        // 加入过旺校直接进入教室
        if (result.get("register") != null && result.get("register").getAsBoolean()) {
            enterClass();
        } else { // 选择虚拟人
            JsonArray optionsArray = result.get("options").getAsJsonArray();
            openFigureSelection(optionsArray);
        }
    }

    private void onSubmitError(Throwable t) throws Exception {
        LoggerUtil.e(t, t.toString());
        loadingDialog.dismissAllowingStateLoss();
        // HTTP status errors are described by code, InviteException carries the server's msg, and
        // any other failure is reported as a connection problem.
        if (t instanceof HttpException) {
            handleHttpError((HttpException) t);
        } else if (t instanceof InviteException) {
            Utils.toast(InviteActivity.this, t.getMessage());
        } else {
            Utils.toast(InviteActivity.this, "网络连接异常");
        }
    }

    /**
     * Only 404, 499 and 500 produce a toast here; other status codes are only logged in
     * onSubmitError. description stays empty when the body is missing, unreadable or has no
     * description field, and the generic text is used instead.
     */
    private void handleHttpError(HttpException throwable) {
        String description = "";
        try {
            ResponseBody body = throwable.response().errorBody();
            if (body != null) {
                String errorContent = body.string();
                JsonObject jsonObject = new JsonParser().parse(errorContent).getAsJsonObject();
                description = jsonObject.get("description").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        switch (throwable.code()) {
            case 404:
                Utils.toast(InviteActivity.this, TextUtils.isEmpty(description) ? "教室不存在" : description);
                break;
            case 499:
                Utils.toast(InviteActivity.this, TextUtils.isEmpty(description) ? "教室满了，暂不接受加入" : description);
                break;
            case 500:
                Utils.toast(InviteActivity.this, "系统错误");
                break;
        }
    }

    /**
     * 进入教室
     */
    private void enterClass() {
        String wsUrl = linksObject.get("living").getAsString();
        // The links object is serialized again to pass as http_urls; this screen is not finished,
        // so onStop clears its input instead.
        ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                .withString("start_at", startAt)
                .withBoolean("hasCamera", false)
                .withBoolean("hasIM", false)
                .withBoolean("forceFullscreen", true)
                .withBoolean("hide_share", true)
                .withString("ws_url", wsUrl)
                .withString("video_url", "")
                .withString("http_urls", linksObject.toString())
                .withBoolean("hasVideo", false)
                .withBoolean("hasScreenCut", false)
                .withBoolean("interruptCut", false)
                .withBoolean("isBigClass", true)
                .withBoolean("isInvite", true)
                .withBoolean("hasLockView", false)
                .withBoolean("hasFastEvaluation", false)
                .withBoolean("zjkt", true)
                .navigation();
    }

    private void openFigureSelection(JsonArray optionsArray) {
        // Extras use the keys that FigureActivity.loadIntentData reads; links and options travel
        // as JSON strings and are parsed again there.
        Intent intent = new Intent(InviteActivity.this, FigureActivity.class);
        intent.putExtra("start_at", startAt);
        intent.putExtra("milesson_name", milessonName);
        intent.putExtra("links", linksObject.toString());
        intent.putExtra("options", optionsArray.toString());
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing on stop means a return to this screen starts with empty slots and a working
        // keypad, since a full code would otherwise block input.
        clearInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until a first code is submitted.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}

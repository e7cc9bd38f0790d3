/*
 * Lets an invited student take the virtual figure offered by the previous screen and register with
 * it, then opens the classroom. The intent extras are parsed once in onCreate into shared fields
 * (start time, links object and register URL), and the first offered figure is shown. A tap on the
 * figure card posts that figure's name and avatar to the register URL. Success routes to the
 * classroom and finishes this screen; a 409 disables the card and, after a pause, fetches a fresh
 * option list from the same URL. Every request joins one CompositeDisposable that is disposed with
 * the activity, together with pending handler callbacks.
 */
package com.valletix.student.ui.invite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.model.FigureOption;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.view.StrokeTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class FigureActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Raw links JSON from the intent, forwarded unchanged to the classroom as http_urls;
     * linksObject is its parsed form, read for the register and living URLs.
     */
    private String linksJson;
    private JsonObject linksObject;
    private String registerUrl;
    private String startAt;

    private TextView tvClass;

    private ConstraintLayout figureLayout;
    private ImageView figureImage;
    private StrokeTextView nameLabel;
    private StrokeTextView tipLabel;
    private TextView contentText;

    private Handler handler = new Handler();
    private DialogUtil.LoadingDialog loadingDialog;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Figure currently shown; set by showFigure and read by registerUser, so a reassignment
     * changes what the next tap registers.
     */
    private FigureOption selectedFigure;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_figure);
        // Views must be bound before loadIntentData, which writes into tvClass and, through
        // showFigure, into the figure views.
        initViews();
        loadIntentData();
        handler = new Handler();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        ImageView ivBack = findViewById(R.id.iv_back);
        figureLayout = findViewById(R.id.cl_figure);
        tvClass = findViewById(R.id.tv_class);
        figureImage = findViewById(R.id.iv_figure);
        nameLabel = findViewById(R.id.lb_name);
        tipLabel = findViewById(R.id.lb_tip);
        contentText = findViewById(R.id.tv_content);
        ivBack.setOnClickListener(this);
        figureLayout.setOnClickListener(this);

        int blue = getResources().getColor(R.color.colorLightBlue6);
        int yellow = getResources().getColor(R.color.colorLightYellow4);
        // Returns false so the touch still reaches the click listener; it only recolours the
        // stroke of both labels, yellow while pressed and blue again on release, on cancel, or
        // once the view stops being pressed.
        figureLayout.setOnTouchListener((view, event) -> {
            // 顶部标签描边背景色切换
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                nameLabel.setStrokeColor(yellow);
                tipLabel.setStrokeColor(yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || !view.isPressed()){
                nameLabel.setStrokeColor(blue);
                tipLabel.setStrokeColor(blue);
            }
            return false;
        });
    }

    private void loadIntentData() {
        Intent intent = getIntent();

        // 开课时间
        this.startAt = intent.getStringExtra("start_at");

        // 旺校班课名
        String classname = intent.getStringExtra("milesson_name");
        tvClass.setText(classname);
        // 虚拟人
        String optionsJson = intent.getStringExtra("options");
        // The options extra must hold a non-empty JSON array of figures, since showFigure reads
        // its first element.
        List<FigureOption> options = new Gson().fromJson(optionsJson, new TypeToken<List<FigureOption>>() {
        }.getType());
        showFigure(options);

        // 链接数据
        this.linksJson = intent.getStringExtra("links");
        // The links extra must be a JSON object with a register entry; its living entry is read
        // later in enterClass.
        this.linksObject = new JsonParser().parse(linksJson).getAsJsonObject();
        this.registerUrl = linksObject.get("register").getAsString();
    }

    /**
     * 选择虚拟人界面
     */
    private void showFigure(List<FigureOption> options) {
        // 取第一个
        this.selectedFigure = options.get(0);
        GlideUtil.loadImage(FigureActivity.this, selectedFigure.getHead_img(), R.drawable.default_icon, R.drawable.default_icon, false, 1, figureImage);
        nameLabel.setText(selectedFigure.getName());
        contentText.setText(selectedFigure.getSign());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.cl_figure:
                // 用户注册
                registerUser();
                break;
        }
    }

    /**
     * 选中虚拟人后进行注册用户
     */
    private void registerUser() {
        // Form fields for the register URL: the chosen figure's name and avatar, so the user is
        // registered under that figure.
        Map<String, String> map = new HashMap<>();
        map.put("name", selectedFigure.getName());
        map.put("head_img", selectedFigure.getHead_img());

        // doOnSubscribe sits below subscribeOn, so the loading dialog is created on the
        // subscribing main thread before the POST moves to the io scheduler; both callbacks run on
        // the main thread.
        Disposable disposable = ApiHandler.getBaseApi().commonFieldPost(registerUrl, map)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showRegisterLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRegisterSuccess, this::onRegisterError);
        // Held in the composite so onDestroy can cancel an in-flight request before its callbacks
        // touch a destroyed activity.
        disposables.add(disposable);
    }

    /**
     * 显示注册中 loading
     */
    private void showRegisterLoading(Disposable disposable) throws Exception {
        loadingDialog = DialogUtil.showLoadingDialog(FigureActivity.this, "正在注册用户信息", false, null);
    }

    /**
     * 注册请求成功
     */
    private void onRegisterSuccess(JsonObject response) throws Exception {
        // loadingDialog is overwritten by each request's loading callback, so this dismisses the
        // dialog opened for this registration.
        loadingDialog.dismissAllowingStateLoss();
        enterClass();
    }

    private void onRegisterError(Throwable e) throws Exception {
        loadingDialog.dismissAllowingStateLoss();
        LoggerUtil.e(e, e.toString());
        // HTTP status errors get code-specific messages; any other failure, such as an I/O error,
        // shows a generic network message.
        if (e instanceof HttpException) {
            handleHttpError((HttpException) e);
        } else {
            Utils.toast(FigureActivity.this, "网络连接异常");
        }
    }

    /**
     * description is taken from the JSON error body. It stays empty when there is no body, or no
     * JSON object with a description in it. Only 404, 409, 499 and 500 show a toast, and any other
     * code is logged only.
     */
    private void handleHttpError(HttpException throwable) {
        String description = "";
        try {
            ResponseBody body = throwable.response().errorBody();
            if (body != null) {
                // An OkHttp response body can be consumed only once, so it is read into a string
                // before parsing.
                String errorContent = body.string();
                JsonObject jsonObject = new JsonParser().parse(errorContent).getAsJsonObject();
                description = jsonObject.get("description").getAsString();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        switch (throwable.code()) {
            case 404:
                Utils.toast(FigureActivity.this, TextUtils.isEmpty(description) ? "教室不存在" : description);
                break;
            case 409: /* 虚拟人已经存在 */
                Utils.toast(FigureActivity.this, "手慢了哦！该人物已经被选择");
                // The card is disabled so further taps cannot resend the rejected registration;
                // either reassign callback enables it again.
                figureLayout.setEnabled(false);
                // 重新数据加载
                handler.postDelayed(this::reassignFigure, 2000);
                break;
            case 499:
                Utils.toast(FigureActivity.this, TextUtils.isEmpty(description) ? "教室满了，暂不接受加入" : description);
                break;
            case 500:
                Utils.toast(FigureActivity.this, "系统错误");
                break;
        }
    }

    /**
     * 重新分配虚拟人
     */
    private void reassignFigure() {
        // A GET on the same register URL returns a fresh options list. The loading dialog opens
        // when the delayed runnable subscribes, and because delay holds back only the success
        // value, it stays up at least two seconds on success while errors arrive at once.
        Disposable disposable = ApiHandler.getBaseApi().commonJsonGet(registerUrl)
                .delay(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showReassignLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onReassignSuccess, this::onReassignError);
        disposables.add(disposable);
    }

    /**
     * 显示重新分配中 loading
     */
    private void showReassignLoading(Disposable disposable) throws Exception {
        loadingDialog = DialogUtil.showLoadingDialog(FigureActivity.this, "重新分配人物中", false, null);
    }

    /**
     * 重新分配请求成功
     */
    private void onReassignSuccess(JsonObject response) throws Exception {
        loadingDialog.dismissAllowingStateLoss();
        figureLayout.setEnabled(true);
        // The response must carry an options array; parsing mirrors loadIntentData, and showFigure
        // again picks its first entry.
        JsonArray optionsJson = response.get("options").getAsJsonArray();
        List<FigureOption> options = new Gson().fromJson(optionsJson, new TypeToken<List<FigureOption>>() {
        }.getType());
        showFigure(options);
    }

    private void onReassignError(Throwable e) throws Exception {
        loadingDialog.dismissAllowingStateLoss();
        // The card is re-enabled on failure as well; selectedFigure is unchanged, so a tap
        // registers the previously shown figure again.
        figureLayout.setEnabled(true);
        LoggerUtil.e(e, e.toString());
        if (e instanceof HttpException) {
            // A 409 here disables the card again and schedules another reassignment.
            handleHttpError((HttpException) e);
        } else {
            Utils.toast(FigureActivity.this, "网络连接异常");
        }
    }

    /**
     * 进入教室
     */
    private void enterClass() {
        // The classroom socket URL comes from the links object, while the whole raw links string
        // is passed as http_urls.
        String wsUrl = linksObject.get("living").getAsString();
        ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                .withString("start_at", startAt)
                .withBoolean("hasCamera", false)
                .withBoolean("hasIM", false)
                .withBoolean("forceFullscreen", true)
                .withBoolean("hide_share", true)
                .withString("ws_url", wsUrl)
                .withString("video_url", "")
                .withString("http_urls", linksJson)
                .withBoolean("hasVideo", false)
                .withBoolean("hasScreenCut", false)
                .withBoolean("interruptCut", false)
                .withBoolean("isBigClass", true)
                .withBoolean("isInvite", true)
                .withBoolean("hasLockView", false)
                .withBoolean("hasFastEvaluation", false)
                .withBoolean("zjkt", true)
                .navigation();
        // Finishing removes this screen from the back stack, so leaving the classroom does not
        // return to figure selection.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running register or reassign request and drops a pending delayed
        // reassignment, so no callback reaches the destroyed activity.
        disposables.dispose();
        handler.removeCallbacksAndMessages(null);
    }
}

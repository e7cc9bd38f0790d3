/*
 * Lets the user pick which figure to join a class as, then registers that choice and opens the
 * class. Everything comes from intent extras: a JSON list of FigureOption fills a five-column
 * grid, and a JSON object of links supplies the register and live URLs. Tapping a tile marks it
 * selected and opens a confirm dialog; cancel unmarks it, and confirm posts the option's name and
 * head image to the register link. Success routes to the class screen and finishes this one, while
 * failure unmarks the tile and shows a toast. The options list is the same object the adapter
 * draws, so selection flags set here show in the grid after each notifyItemChanged.
 */
package com.valletix.student.ui.invite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.model.FigureOption;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Utils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.HttpException;

public class OptionsActivity extends AppCompatActivity implements OptionsAdapter.OnOptionClickListener {

    private TextView classNameView;
    private OptionsAdapter optionsAdapter;

    /**
     * Parsed from the "options" extra and handed to the adapter as the same list object, so
     * toggling a FigureOption's selected flag here changes what the adapter draws once that item
     * is notified.
     */
    private ArrayList<FigureOption> options;
    private String startAt;
    /**
     * linksJson is kept as the raw string because enterClass forwards it unchanged as "http_urls";
     * links is the parsed form used to look up the "register" and "living" URLs.
     */
    private String linksJson;
    private JsonObject links;
    /**
     * The option whose dialog is open or whose registration is in flight; the dialog, registerUser
     * and the error path all read it rather than a passed position.
     */
    private FigureOption selectedOption;
    private int selectedColor;

    /**
     * Held so onDestroy can dispose a registration still running when the screen closes.
     */
    private Disposable registerDisposable;
    private DialogUtil.LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        initViews();
        loadData();
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        classNameView = findViewById(R.id.tv_class);
        RecyclerView actorList = findViewById(R.id.rv_header);
        // Five columns stacked vertically, so option tiles wrap into rows of five.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5, RecyclerView.VERTICAL, false);
        actorList.setLayoutManager(layoutManager);
        optionsAdapter = new OptionsAdapter();
        optionsAdapter.setListener(this);
        actorList.setAdapter(optionsAdapter);
        // Read once here and reused for the name highlight in every confirm dialog.
        selectedColor = getResources().getColor(R.color.colorLightYellow2);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void loadData() {
        Intent intent = getIntent();
        // start_at is only stored here and passed along unchanged to the class screen in
        // enterClass.
        startAt = intent.getStringExtra("start_at");
        String milessonName = intent.getStringExtra("milesson_name");
        classNameView.setText(milessonName);
        String optionsJson = intent.getStringExtra("options");
        // The same list is what onOptionClick indexes by adapter position, so grid order and list
        // order must match.
        options = new Gson().fromJson(optionsJson, new TypeToken<List<FigureOption>>(){}.getType());
        optionsAdapter.setOptions(options);
        linksJson = intent.getStringExtra("links");
        // Parsed once at start so later lookups only call get on the object.
        links = new JsonParser().parse(linksJson).getAsJsonObject();
    }

    @Override
    public void onOptionClick(int position) {
        // The item is marked selected before the dialog opens, so its tile is highlighted while
        // the user decides. Cancel clears the mark, and so does a failed registration after
        // confirm.
        selectedOption = options.get(position);
        selectedOption.setSelected(true);
        optionsAdapter.notifyItemChanged(position);

        JalrorixNiceDialog.init()
                .setLayoutId(R.layout.dialog_options_confirm)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        TextView textView = holder.getView(R.id.tv_tip);
                        ImageView imageView = holder.getView(R.id.iv_header);
                        // position is captured so cancel can notify the same tile it marked;
                        // confirm does not need it because a failed registration finds the tile
                        // with indexOf instead.
                        holder.getView(R.id.bt_cancel).setOnClickListener(v -> onCancelClick(position, dialog, v));
                        holder.getView(R.id.bt_confirm).setOnClickListener(v -> onConfirmClick(dialog, v));
                        String string = Utils.format("确认以%s身份开始上课吗？", selectedOption.getName());
                        SpannableString spannableString = new SpannableString(string);
                        // highlight the name, which follows the three-character prefix
                        spannableString.setSpan(new ForegroundColorSpan(selectedColor),
                                3, 3 + selectedOption.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(spannableString);
                        Context context = imageView.getContext();
                        String header = selectedOption.getHead_img();
                        // Loads the chosen figure's head image into the dialog, with default_icon
                        // given for both of GlideUtil's fallback images, as the grid tile does.
                        GlideUtil.loadImage(context, header, R.drawable.default_icon, R.drawable.default_icon, false, 1, imageView);
                    }

                    private void onCancelClick(int position, BaseNiceDialog dialog, View v) {
                        selectedOption.setSelected(false);
                        optionsAdapter.notifyItemChanged(position);
                        // dismissAllowingStateLoss lets the dismiss go through even if the
                        // activity's state has already been saved.
                        dialog.dismissAllowingStateLoss();
                    }

                    private void onConfirmClick(BaseNiceDialog dialog, View v) {
                        // The selection is left set on confirm; it is cleared only if registration
                        // fails, and on success the activity finishes.
                        registerUser();
                        dialog.dismissAllowingStateLoss();
                    }
                })
                .setOutCancel(false)
                .setWidth(290)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    private void registerUser() {
        // Both request fields come from selectedOption as it stands when confirm is tapped.
        String registerUrl = links.get("register").getAsString();
        HashMap<String, String> map = new HashMap<>();
        map.put("name", selectedOption.getName());
        map.put("head_img", selectedOption.getHead_img());
        registerDisposable = ApiHandler.getBaseApi().commonFieldPost(registerUrl, map)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showRegisterLoading)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onRegisterSuccess(response), error -> onRegisterError(error));
    }

    private void showRegisterLoading(Disposable disposable) {
        // Stored so the success and error handlers can dismiss it; doOnSubscribe runs before any
        // result is delivered, so it is set by then.
        loadingDialog = DialogUtil.showLoadingDialog(this, "正在注册用户信息", false, null);
    }

    private void onRegisterSuccess(JsonObject response) {
        loadingDialog.dismissAllowingStateLoss();
        // The response body is not read; a completed request is enough to enter the class.
        enterClass();
    }

    private void onRegisterError(Throwable throwable) {
        loadingDialog.dismissAllowingStateLoss();
        selectedOption.setSelected(false);
        // indexOf finds the tile's position again, since the click position was not kept past the
        // dialog.
        optionsAdapter.notifyItemChanged(options.indexOf(selectedOption));
        LoggerUtil.e(throwable, throwable.toString());
        // HTTP status errors get a status-specific toast; anything else, such as a connection
        // failure, gets the generic network message.
        if (throwable instanceof HttpException) {
            showHttpError((HttpException) throwable);
        } else {
            Utils.toast(this, "网络连接异常");
        }
    }

    private void showHttpError(HttpException exception) {
        // Only 404 and 500 have a message; any other status code shows no toast, though the caller
        // has already logged the error.
        switch (exception.code()) {
            case 404:
                Utils.toast(this, "教室不存在");
                break;
            case 500:
                Utils.toast(this, "系统错误");
                break;
        }
    }

    private void enterClass() {
        // The "living" link becomes the class screen's socket URL, while the full links JSON
        // travels along as http_urls.
        String url = links.get("living").getAsString();

        ARouter.getInstance().build("/jalrorixWangXiao/openClass")
                .withString("start_at", startAt)
                .withBoolean("hasCamera", false)
                .withBoolean("hasIM", false)
                .withBoolean("forceFullscreen", true)
                .withBoolean("hide_share", true)
                .withString("ws_url", url)
                .withString("video_url", "")
                .withString("http_urls", linksJson)
                .withBoolean("hasVideo", false)
                .withBoolean("hasScreenCut", false)
                .withBoolean("interruptCut", false)
                .withBoolean("isBigClass", true)
                .withBoolean("hasLockView", false)
                .withBoolean("hasFastEvaluation", false)
                .navigation();
        // Finishing here means backing out of the class does not return to this picker.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null until a registration has been started.
        if (registerDisposable != null) {
            registerDisposable.dispose();
        }
    }
}

/*
 * Lets a student pick their own card from a class roster and log in on this device. onCreate reads
 * the schedule extra, requests the class members and shows a progress overlay that a timer hides
 * after three seconds. The members are parsed into users and drawn in a five-column grid by
 * UserAdapter. LoginState events reaching onLoginEvent mark entries as logged in and refresh one
 * item through a payload. Tapping a card highlights it, using selectedPosition and the itemViews
 * cache, and then asks for confirmation. Confirming posts a signed login request; on success the
 * session is stored, DeviceManager is told, and LessonStartActivity opens with the user, the
 * schedule and the full roster.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.bean.LoginState;
import com.valletix.student.cache.VsCacheEntity;
import com.valletix.student.device.DeviceManager;
import com.valletix.student.model.User;
import com.valletix.student.util.AppHelper;
import com.valletix.student.util.DeviceUtil;
import com.valletix.student.view.SpaceItemDecoration;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RxTimerUtil;
import com.jalrorix.util.MD5Util;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimpleLoginActivity extends AbsFunctionActivity {

    /**
     * Null until the class_member response arrives; getItemCount turns null into an empty grid.
     */
    private List<User> users;
    private TextView classNameView;
    private RecyclerView userListView;
    private UserAdapter adapter;
    /**
     * Set once a login request has started and cleared by both result handlers; while true, card
     * taps are ignored.
     */
    private boolean loggingIn;
    private Disposable loginDisposable;
    /**
     * Adapter position of the highlighted card, or -1 when none is highlighted.
     */
    private int selectedPosition = -1;
    private VsCacheEntity schedule;
    /**
     * Holders indexed by adapter position and filled in onBindViewHolder, so a click can restyle
     * the previously selected card directly without rebinding it.
     */
    private UserViewHolder[] itemViews;
    private Disposable loadDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_login);
        initViews();
        loadClassMembers();
        showProgress("正在同步学员信息...");
        // The overlay is hidden after 3000 ms whether or not the member request has finished;
        // onTick does nothing.
        new RxTimerUtil().timer(3000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {

            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        });
    }

    private void loadClassMembers() {
        schedule = getIntent().getParcelableExtra("schedule");
        // With no schedule, or with class id -1, no request is made, so users stays null and the
        // grid stays empty.
        if (schedule == null) {
            return;
        }
        long classId = schedule.vs_class_id;
        if (classId == -1) {
            return;
        }
        String url = AppHelper.getBaseUrl() + "class_member?vs_class_id=" + classId;
        // The request runs on the IO scheduler and results come back on the main thread, where
        // views may be touched; the disposable is kept so onDestroy can cancel it.
        loadDisposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleMembers, this::handleLoadError);
    }

    private void handleMembers(JsonObject jsonObject) throws Exception {
        // A retcode of "SUCC" means success; any other value shows the server's description as a
        // toast.
        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
            showMembers(jsonObject);
        } else {
            Utils.toast(SimpleLoginActivity.this, jsonObject.get("description").getAsString());
        }
    }

    private void handleLoadError(Throwable throwable) throws Exception {
        LoggerUtil.e("登录页获取学员信息失败：" + throwable.toString());
        // Connection, timeout and host-lookup failures get a network message; any other error gets
        // a generic load-failure message.
        if (throwable instanceof ConnectException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof UnknownHostException) {
            Utils.toast(this, "网络连接异常");
        } else {
            Utils.toast(this, "获取学员信息失败");
        }
    }

    private void showMembers(JsonObject jsonObject) {
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        int classId = data.get("vs_class_id").getAsInt();
        String className = data.get("vs_class_name").getAsString();
        // For class name A and id 12 this shows "A（班级ID：12）".
        classNameView.setText(Utils.format("%s（班级ID：%d）", className, classId));

        JsonArray list = data.get("list").getAsJsonArray();
        // The TypeToken keeps the List<User> element type, so Gson builds User objects rather than
        // untyped maps.
        users = new Gson().fromJson(list, new TypeToken<List<User>>() {
        }.getType());

        adapter = new UserAdapter();
        userListView.setAdapter(adapter);
        userListView.setLayoutManager(new GridLayoutManager(this, 5));
        // The 5 dp spacing is converted to pixels before it reaches the decoration.
        userListView.addItemDecoration(new SpaceItemDecoration(Utils.dp2px(this, 5), 2, true));
    }

    private void initViews() {
        classNameView = findViewById(R.id.tvClass);
        userListView = findViewById(R.id.userList);
        findViewById(R.id.ivBack).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginState loginState) {
        // Events that arrive before the roster has loaded are dropped.
        if (users == null || adapter == null) {
            return;
        }
        boolean login = loginState.isLogin();
        String userId = loginState.getUserId();
        int position;
        // Linear search by user_id; only the first match is updated, and an unknown id changes
        // nothing.
        for (position = 0; position < users.size(); position++) {
            User user = users.get(position);
            if (TextUtils.equals(userId, user.user_id)) {
                user.isLogin = login;
                // Passing the user as a payload routes the update to the three-argument
                // onBindViewHolder, which changes only the login-state views and leaves the
                // selection styling alone.
                adapter.notifyItemChanged(position, user);
                break;
            }
        }
    }

    private void login(User loginUser) {
        String url = AppHelper.getBaseUrl() + "login";
        DialogUtil.LoadingDialog dialog = DialogUtil.showLoadingDialog(this, "登录中…", false, null);
        Map<String, String> args = new HashMap<>();
        args.put("type", "学生");
        args.put("user_id", loginUser.user_id);
        final String devUuid = DeviceUtil.getDeviceUuid();
        args.put("dev_id", devUuid);
        // Unix time in seconds.
        long time = System.currentTimeMillis() / 1000;
        args.put("time", String.valueOf(time));
        // The signature is the MD5 of the device UUID followed by the decimal text of time plus
        // one; for time 1000 it hashes the UUID followed by "1001".
        args.put("sign", MD5Util.md5(devUuid + (time + 1)));
        loginDisposable = ApiHandler.getBaseApi().commonFieldPost(url, args)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> handleLoginSuccess(dialog, url, jsonObject),
                        throwable -> handleLoginError(dialog, throwable));
    }

    private void handleLoginSuccess(DialogUtil.LoadingDialog dialog, String url, JsonObject jsonObject) throws Exception {
        // Dismissing with state loss allowed keeps this from failing if the activity's state has
        // already been saved.
        dialog.dismissAllowingStateLoss();
        if (TextUtils.equals(jsonObject.get("retcode").getAsString(), "SUCC")) {
            JsonObject data = jsonObject.get("data").getAsJsonObject();
            User user = new Gson().fromJson(data, User.class);
            PreferenceUtil.setSessionId(this, user.sessionid);
            // user_id must be numeric text, because Long.parseLong throws NumberFormatException
            // otherwise.
            PreferenceUtil.setLongLoginUserId(this, Long.parseLong(user.user_id));
            // Copies cookies for the login URL once the session id has been stored.
            NetworkUtil.syncCookie(this, url);
            enterLesson(user);
        } else {
            Utils.toast(this, jsonObject.get("description").getAsString());
        }
        // Cleared after either branch, so another card can be tapped again.
        loggingIn = false;
    }

    private void handleLoginError(DialogUtil.LoadingDialog dialog, Throwable throwable) throws Exception {
        loggingIn = false;
        LoggerUtil.e(throwable.toString());
        dialog.dismissAllowingStateLoss();
        if (throwable instanceof ConnectException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof UnknownHostException) {
            Utils.toast(SimpleLoginActivity.this, "网络连接异常");
        } else {
            Utils.toast(SimpleLoginActivity.this, "登录失败");
        }
    }

    private void enterLesson(User user) {
        // DeviceManager is told about the login before navigating; finish removes this screen from
        // the back stack.
        DeviceManager.getInstance().login(user.user_id);
        Intent intent = new Intent(this, LessonStartActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("schedule", schedule);
        // The cast is needed for the Serializable putExtra overload; the list Gson builds for a
        // List type is an ArrayList, which is Serializable.
        intent.putExtra("user_list", (Serializable) users);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending requests, so their handlers do not run against a destroyed
        // activity.
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /**
     * Holds one roster card; a tap on its background image starts the select-and-confirm flow.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView headerView;
        ImageView ivUserBg;
        LabelView nameView;
        LabelView loginLabel;
        ImageView lockView;
        View maskView;

        UserViewHolder(View v) {
            super(v);
            ivUserBg = v.findViewById(R.id.ivUserBg);
            headerView = v.findViewById(R.id.header);
            lockView = v.findViewById(R.id.ivLock);
            nameView = v.findViewById(R.id.tvName);
            loginLabel = v.findViewById(R.id.tvLogin);
            maskView = v.findViewById(R.id.mask);
            ivUserBg.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // Taps are ignored while a login is pending or when the tapped user is already logged
            // in.
            if (loggingIn || users.get(getAdapterPosition()).isLogin) return;
            // The previous card is reset to unselected styling only if its cached holder is still
            // bound to that position; a holder that has been recycled is skipped and gets correct
            // styling when rebound, because selectedPosition has already moved.
            if (selectedPosition != -1 && selectedPosition != position) {
                if (itemViews != null && itemViews[selectedPosition] != null
                        && itemViews[selectedPosition].getAdapterPosition() == selectedPosition) {
                    itemViews[selectedPosition].ivUserBg.setImageResource(R.drawable.stu_not_login_bg);
                    itemViews[selectedPosition].nameView.setStrokeColor(0xFF0085FF);
                    itemViews[selectedPosition].loginLabel.setStrokeColor(0xFF0085FF);
                    itemViews[selectedPosition].lockView.setImageResource(R.drawable.stu_login_unlock);
                    itemViews[selectedPosition].loginLabel.setText("未登录");
                }
            }
            // The tapped card is styled as selected at once, with the same look onBindViewHolder
            // gives the selected position.
            if (itemViews != null && itemViews[position] != null) {
                itemViews[position].ivUserBg.setImageResource(R.drawable.stu_login_bg);
                itemViews[position].nameView.setStrokeColor(0xFFD5A000);
                itemViews[position].loginLabel.setStrokeColor(0xFFD5A000);
                itemViews[position].loginLabel.setText("已选中");
                itemViews[position].lockView.setImageResource(R.drawable.stu_login_select);
            }
            selectedPosition = position;

            DialogUtil.Action cancelAction = new DialogUtil.Action();
            cancelAction.action = "取消";
            cancelAction.listener = this::onCancelClick;
            DialogUtil.Action confirmAction = new DialogUtil.Action();
            confirmAction.action = "确认";
            confirmAction.listener = this::onConfirmClick;
            // Shows a dialog with cancel and confirm actions; cancelling leaves the card
            // highlighted.
            showImageDialog(SimpleLoginActivity.this, "温馨提示", "是否确认登录？", null, null, cancelAction, confirmAction, null);
        }

        private void onConfirmClick(View view) {
            User user = users.get(getAdapterPosition());
            // Checked again because a LoginState event may have arrived while the dialog was open.
            if (user.isLogin) {
                toast("该用户已被锁定");
                return;
            }
            login(user);
            // Set after the request has been subscribed; the result handlers always run later on
            // the main thread, so they clear it afterwards.
            loggingIn = true;
        }

        /**
         * Does nothing, so the selection and its styling stay in place.
         */
        private void onCancelClick(View view) {

        }

    }

    /**
     * Binds users to UserViewHolder cards and records each bound holder in itemViews by position.
     */
    class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.layout_user_item, parent, false);
            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            // Allocated once, at the first bind, with the item count at that moment.
            if (itemViews == null) {
                itemViews = new UserViewHolder[getItemCount()];
            }
            itemViews[position] = holder;
            User user = users.get(position);
            // Selection styling takes precedence over login state, and the mask stays hidden on
            // the selected card.
            if (selectedPosition == position) {
                holder.ivUserBg.setImageResource(R.drawable.stu_login_bg);
                holder.nameView.setStrokeColor(0xFFD5A000);
                holder.loginLabel.setStrokeColor(0xFFD5A000);
                holder.loginLabel.setText("已选中");
                holder.maskView.setVisibility(View.GONE);
                holder.lockView.setImageResource(R.drawable.stu_login_select);
            } else {
                holder.ivUserBg.setImageResource(R.drawable.stu_not_login_bg);
                holder.nameView.setStrokeColor(0xFF0085FF);
                holder.loginLabel.setStrokeColor(0xFF0085FF);
                // A logged-in user gets the lock icon and a visible mask over the card.
                if (user.isLogin) {
                    holder.maskView.setVisibility(View.VISIBLE);
                    holder.lockView.setImageResource(R.drawable.stu_login_lock);
                    holder.loginLabel.setText("已登录");
                    holder.maskView.setVisibility(View.VISIBLE);
                } else {
                    holder.maskView.setVisibility(View.GONE);
                    holder.lockView.setImageResource(R.drawable.stu_login_unlock);
                    holder.loginLabel.setText("未登录");
                    holder.maskView.setVisibility(View.GONE);
                }
            }
            // default_icon serves as both the placeholder and the error image for the head image.
            GlideUtil.loadImage(holder.headerView.getContext(), user.head_img, R.drawable.default_icon, R.drawable.default_icon, false, 1, holder.headerView);
            holder.nameView.setText(user.name);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Only the first payload is read; onLoginEvent passes the User there, and only the
            // mask, lock icon and label change.
            if (!payloads.isEmpty()) {
                User user = (User) payloads.get(0);
                if (user.isLogin) {
                    holder.maskView.setVisibility(View.VISIBLE);
                    holder.lockView.setImageResource(R.drawable.stu_login_lock);
                    holder.loginLabel.setText("已登录");
                    holder.maskView.setVisibility(View.VISIBLE);
                } else {
                    holder.maskView.setVisibility(View.GONE);
                    holder.lockView.setImageResource(R.drawable.stu_login_unlock);
                    holder.loginLabel.setText("未登录");
                    holder.maskView.setVisibility(View.GONE);
                }
            } else {
                // With no payload, the base implementation falls back to the full two-argument
                // bind.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            // Zero items until the roster has been parsed.
            return users == null ? 0 : users.size();
        }

    }
}

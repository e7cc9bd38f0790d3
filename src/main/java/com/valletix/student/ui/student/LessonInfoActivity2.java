/*
 * Shows the same lesson header as the expandable-list screen, but lays the menus out as one flat
 * RecyclerView driven by a MultiTypeAdapter. The class of each item picks its binder: MenuItem is
 * a section heading, LessonMenu is a menu row, and an Integer is a divider. initData builds this
 * list once from the menus extra, in three fixed sections. onResume reloads the user's score from
 * class_member every time, including the first resume.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.model.LessonMenu;
import com.valletix.student.model.User;
import com.valletix.student.ui.info.ContentAdapter;
import com.valletix.student.ui.info.DividerAdapter;
import com.valletix.student.ui.info.MenuAdapter;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class LessonInfoActivity2 extends AppCompatActivity {

    private TextView titleView;
    private CircleImageView headerView;
    private TextView nameView;
    private TextView scoreView;
    private RecyclerView menuList;

    private long classId;
    private Disposable requestDisposable;
    private User user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_info2);
        initViews();
        initData();
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.tv_title);
        headerView = findViewById(R.id.iv_header);
        nameView = findViewById(R.id.tv_name);
        scoreView = findViewById(R.id.tv_score);
        menuList = findViewById(R.id.rv_menu);
    }


    private void initData() {
        Intent intent = getIntent();
        String lessonName = intent.getStringExtra("lesson_name");
        // -1 marks a missing class id, and loadClassMembers then sends no request.
        classId = intent.getLongExtra("vs_class_id", -1L);
        user = (User) intent.getSerializableExtra("user");
        titleView.setText(lessonName);

        if (user != null) {
            nameView.setText(user.name);
            scoreView.setText(String.valueOf(user.class_score));
            GlideUtil.loadImage(this, user.head_img, headerView);
        }

        List<LessonMenu> menus = (List<LessonMenu>) intent.getSerializableExtra("menus");
        // Unlike a finish, this return leaves the activity open, with the header filled but no
        // list adapter set.
        if (menus == null || menus.size() == 0) {
            Utils.toast(this, "暂无菜单信息");
            return;
        }

        MultiTypeAdapter adapter = new MultiTypeAdapter();
        // Each registered class gets its own binder. Items of a class not registered here could
        // not be shown, so only these three types are added below.
        adapter.register(LessonMenu.MenuItem.class, new MenuAdapter());
        adapter.register(LessonMenu.class, new ContentAdapter());
        adapter.register(Integer.class, new DividerAdapter());
        Items items = new Items();

        List<LessonMenu> beforeMenus = new ArrayList<>();
        List<LessonMenu> afterMenus = new ArrayList<>();
        List<LessonMenu> studyMenus = new ArrayList<>();

        // Menus are sorted into three buckets by exact group name; a menu whose group matches none
        // of them is left out.
        for (LessonMenu menu : menus) {
            if (TextUtils.equals(menu.group, "课前作业")) {
                beforeMenus.add(menu);
            } else if (TextUtils.equals(menu.group, "课后作业")) {
                afterMenus.add(menu);
            } else if (TextUtils.equals(menu.group, "学习情况")) {
                studyMenus.add(menu);
            }
        }

        // The "课前作业" heading is always added, even when that section has no menus.
        items.add(new LessonMenu.MenuItem(R.drawable.stu_lesson_before_img, "课前作业"));
        items.addAll(beforeMenus);

        // The "课后作业" section and the divider before it appear only when at least one menu belongs
        // to it.
        if (afterMenus.size() > 0) {
            items.add(1);
            items.add(new LessonMenu.MenuItem(R.drawable.stu_lesson_after_img, "课后作业"));
            items.addAll(afterMenus);
        }

        // The "学习情况" section is always added. For example, 2 before-class menus, no after-class
        // menus and 1 study menu give six items: heading, menu, menu, divider, heading, menu.
        items.add(1);
        items.add(new LessonMenu.MenuItem(R.drawable.stu_lesson_study, "学习情况"));
        items.addAll(studyMenus);

        adapter.setItems(items);

        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the score is fetched right after creation and again each time
        // the user comes back.
        loadClassMembers();
    }

    private void loadClassMembers() {
        if (classId == -1 || user == null) {
            return;
        }
        // An unfinished request is cancelled so only the newest response sets the score.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        // Work runs on the io scheduler and results come back on the main thread, because both
        // consumers update views or show toasts.
        requestDisposable = ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "class_member?vs_class_id=" + classId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        handleResponse(jsonObject);
                    }

                    private void handleResponse(JsonObject response) throws Exception {
                        String retcode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retcode, "SUCC")) {
                            updateUserScore(response);
                        } else {
                            String description = response.get("description").getAsString();
                            Utils.toast(LessonInfoActivity2.this, description);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    private void handleError(Throwable throwable) throws Exception {
                        Logger.d("班级主页获取学员信息失败：" + throwable.getMessage());
                        Utils.toast(LessonInfoActivity2.this, "获取学员信息失败");
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Replaces user with the matching server entry by user_id and shows its class_score; with no
     * match, the displayed score does not change.
     */
    private void updateUserScore(JsonObject response) {
        JsonArray list = response.get("data").getAsJsonObject().get("list").getAsJsonArray();
        Gson gson = new Gson();
        List<User> users = gson.fromJson(list, new TypeToken<List<User>>() {
        }.getType());
        for (User member : users) {
            if (TextUtils.equals(member.user_id, user.user_id)) {
                user = member;
                scoreView.setText(String.valueOf(user.class_score));
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
    }
}

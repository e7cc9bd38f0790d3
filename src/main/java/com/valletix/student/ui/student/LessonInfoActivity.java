/*
 * Builds a lesson page from intent extras: a header with the user's name, score and avatar, an
 * expandable menu list on the side, and a HackyViewPager with one page per LessonMenu. initData
 * groups the menus by their group field, picks a starting row from the select_title extra, and
 * sends the pager to that menu's index in menus. groupIndex and childIndex are shared state.
 * initData and the child click listener write them, and the adapter's getChildView reads them to
 * decide which row is highlighted. After the first resume, each return to the activity fetches
 * class_member again and refreshes the score.
 */
package com.valletix.student.ui.student;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.student.R;
import com.valletix.student.model.LessonMenu;
import com.valletix.student.model.User;
import com.valletix.student.ui.web.SimpleWebViewActivity;
import com.valletix.student.util.AppHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LessonInfoActivity extends SimpleWebViewActivity {

    private TextView nameView;
    private TextView scoreView;
    private CircleImageView headerView;
    private ExpandableListView listView;
    private HackyViewPager viewPager;
    private LessonMenuAdapter menuAdapter;
    private List<String> groupNames;
    /**
     * Insertion order is kept, so groupNames lists groups in the order their first menu appears in
     * menus.
     */
    private LinkedHashMap<String, List<LessonMenu>> menuGroups;
    /**
     * Position of the selected group and of the selected child within it; both start at 0, which
     * selects the first child of group 0.
     */
    private int groupIndex;
    private int childIndex;
    private List<LessonMenu> menus;
    private long classId;
    private boolean resumed; // true - 切换界面之后回来，false - 第一次进来
    /**
     * Holds the in-flight class_member request so a newer request or onDestroy can cancel it.
     */
    private Disposable requestDisposable;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_info);
        initViews();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        String selectTitle = intent.getStringExtra("select_title");
        // -1 marks a missing class id; loadClassMembers skips the request in that case.
        classId = intent.getLongExtra("vs_class_id", -1L);
        user = (User) intent.getSerializableExtra("user");
        if (user != null) {
            nameView.setText(user.name);
            scoreView.setText(String.valueOf(user.class_score));
            GlideUtil.loadImage(this, user.head_img, headerView);
        }

        menus = (List<LessonMenu>) intent.getSerializableExtra("menus");
        // The return is needed because finish does not stop this method; without it, the code
        // below would run with a null or empty list.
        if (menus == null || menus.size() == 0) {
            toast("暂无菜单信息");
            finish();
            return;
        }

        viewPager.setLocked(true);
        viewPager.setAdapter(new LessonMenuPagerAdapter(menus, getSupportFragmentManager()));
        // Retains size - 1 pages on each side, so every menu page stays alive once created; with a
        // single menu this is 0, which ViewPager raises to 1.
        viewPager.setOffscreenPageLimit(menus.size() - 1);

        menuGroups = new LinkedHashMap<>();
        String groupName = null;
        // Each menu is appended to its group's list. groupName takes the group of the last menu
        // whose name or group equals selectTitle; for example, selectTitle "B" matching a menu in
        // "课后作业" gives groupName "课后作业".
        for (LessonMenu menu : menus) {
            List<LessonMenu> group = menuGroups.get(menu.group);
            if (group == null) {
                group = new ArrayList<>();
            }
            if (TextUtils.equals(selectTitle, menu.name) || TextUtils.equals(selectTitle, menu.group)) {
                groupName = menu.group;
            }
            group.add(menu);
            // Putting the same list back on a key that already exists does not move that key in a
            // LinkedHashMap, so group order stays the order of first appearance.
            menuGroups.put(menu.group, group);
        }
        groupNames = new ArrayList<>(menuGroups.keySet());
        menuAdapter = new LessonMenuAdapter();
        listView.setAdapter(menuAdapter);

        listView.setGroupIndicator(null);
        listView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDivider(new ColorDrawable(0xff7c1ed7));
        listView.setDividerHeight(Utils.dp2px(this, 0.5f));

        // With no title given or no match found, group 0 is expanded and groupIndex/childIndex
        // stay 0, so the first child of the first group is selected.
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(selectTitle)) {
            listView.expandGroup(0);
        } else {
            // These indexes follow the positions getGroup assigns. For example, with no "课后作业"
            // group present, "学习情况" sits at position 1, so groupIndex becomes 1.
            if (TextUtils.equals(groupName, "课后作业")) {
                groupIndex = groupNames.contains("课后作业") ? 1 : 0;
            } else if (TextUtils.equals(groupName, "学习情况")) {
                groupIndex = groupNames.contains("课后作业") ? 2 : 1;
            } else {
                groupIndex = 0;
            }
            // The child is found by menu name. If selectTitle matched only a group name,
            // childIndex stays 0 and the group's first menu is selected.
            List<LessonMenu> lessonMenuList = menuGroups.get(groupName);
            if (lessonMenuList != null) {
                for (int k = 0; k < lessonMenuList.size(); k++) {
                    LessonMenu menu = lessonMenuList.get(k);
                    if (TextUtils.equals(menu.name, selectTitle)) {
                        childIndex = k;
                        break;
                    }
                }
            }
            listView.expandGroup(groupIndex);
        }


        // The selected menu is read through the adapter, so it uses the same position-to-group
        // mapping the list shows. The pager goes to its first matching index in menus; with no
        // match, the pager stays on its current page.
        LessonMenu selectMenu = (LessonMenu) menuAdapter.getChild(groupIndex, childIndex);
        int position = menus.indexOf(selectMenu);
        if (position != -1) {
            viewPager.setCurrentItem(position, false);
        }
        setListeners();
    }

    private void setListeners() {
        // Returning true consumes the click, so this listener does the expand and collapse itself
        // and keeps the arrow icon in step with the new state.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean isExpanded = parent.isGroupExpanded(groupPosition);
                if (isExpanded) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }
                menuAdapter.setArrowIcon(groupPosition, !isExpanded);
                return true;
            }
        });

        // A child click moves the highlight from the old row to the clicked one and records the
        // clicked row's group and child positions. It then sends the pager to the page of the
        // clicked menu, using that menu's index in menus.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) {
                Logger.d("clickedView = " + clickedView + ", childPosition = " + childPosition + ", id = " + id);
                // selectedChildView is the highlighted row. Clicking the already highlighted row
                // does nothing. The clicked row's positions are kept, so a rebind highlights it.
                if (menuAdapter.selectedChildView == null) {
                    menuAdapter.selectedChildView = clickedView;
                    clickedView.setBackgroundColor(0xff7c1ed7);
                } else if (menuAdapter.selectedChildView != clickedView) {
                    menuAdapter.selectedChildView.setBackgroundColor(Color.TRANSPARENT);
                    clickedView.setBackgroundColor(0xff7c1ed7);
                    menuAdapter.selectedChildView = clickedView;
                } else {
                    return true;
                }
                groupIndex = groupPosition;
                childIndex = childPosition;

                LessonMenu selectMenu = (LessonMenu) menuAdapter.getChild(groupPosition, childPosition);
                int position = menus.indexOf(selectMenu);
                if (position != -1) {
                    viewPager.setCurrentItem(position, false);
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only sets the flag, because initData already filled the score from the
        // intent; later resumes reload it from the server.
        if (resumed) {
            loadClassMembers();
        } else {
            resumed = true;
        }
    }

    private void initViews() {
        ImageView backBtn = findViewById(R.id.ivBack);
        TextView tvLessonName = findViewById(R.id.tvLessonName);
        TextView tvVersionCode = findViewById(R.id.tvVersionCode);
        tvLessonName.setText(getIntent().getStringExtra("lesson_name"));
        nameView = findViewById(R.id.tvName);
        scoreView = findViewById(R.id.tvScore);
        headerView = findViewById(R.id.header);
        viewPager = findViewById(R.id.viewPager);
        // On non-tablets, the pager width is set from the second element returned by
        // Utils.getScreenWidth.
        if (!Utils.isTablet(this)) {
            viewPager.getLayoutParams().width = Utils.getScreenWidth(this)[1];
        }
        listView = findViewById(R.id.lessonInfoList);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvVersionCode.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
    }

    // 获取学员信息
    private void loadClassMembers() {
        // -1 is the default when the vs_class_id extra is absent; without the user extra there is
        // no score to refresh.
        if (classId == -1 || user == null) {
            return;
        }
        // Cancelling an unfinished request means only the latest response can update the score.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        // The request runs on the io scheduler and its results arrive on the main thread, because
        // both consumers change views or show toasts.
        requestDisposable = ApiHandler.getBaseApi().commonJsonGet(AppHelper.getBaseUrl() + "class_member?vs_class_id=" + classId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        handleResponse(jsonObject);
                    }

                    private void handleResponse(JsonObject response) throws Exception {
                        // A retcode other than "SUCC" is treated as a failure, and the server's
                        // description text is shown to the user instead.
                        String retcode = response.get("retcode").getAsString();
                        if (TextUtils.equals(retcode, "SUCC")) {
                            updateUserScore(response);
                        } else {
                            String description = response.get("description").getAsString();
                            Utils.toast(LessonInfoActivity.this, description);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    private void handleError(Throwable throwable) throws Exception {
                        Logger.d("班级主页获取学员信息失败：" + throwable.getMessage());
                        Utils.toast(LessonInfoActivity.this, "获取学员信息失败");
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops any pending result so no callback touches this activity after it is
        // destroyed.
        if (requestDisposable != null) {
            requestDisposable.dispose();
        }
    }

    /**
     * Parses data.list into User objects and finds the one whose user_id matches the current user.
     * That member replaces user and its class_score is shown. If no entry matches, the score stays
     * as it was.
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

    /**
     * Exposes menuGroups to the ExpandableListView, using getGroup's fixed position-to-name
     * mapping to find each position's children.
     */
    class LessonMenuAdapter extends BaseExpandableListAdapter {

        /**
         * Arrow views keyed by group position, filled in getGroupView so setArrowIcon can change a
         * bound group's icon.
         */
        SparseArray<ImageView> arrowIcons = new SparseArray<>();
        /**
         * The row view currently painted as selected; the child click listener and getChildView
         * both update it.
         */
        View selectedChildView;

        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The child count comes from looking up the list of the group name getGroup returns
            // for this position.
            return menuGroups.get(getGroup(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            String groupName;
            if (groupPosition == 0) {
                groupName = "课前作业";
            } else if (groupPosition == 1) {
                groupName = groupNames.contains("课后作业") ? "课后作业" : "学习情况";
            } else {
                groupName = "学习情况";
            }
            return groupName;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<LessonMenu> menus = menuGroups.get(getGroup(groupPosition));
            return menus.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which is stable here because groups and children do not
            // change after initData.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_lesson_group_item, parent, false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // Registering the arrow before calling setArrowIcon lets the icon be set on the view
            // being bound.
            arrowIcons.put(groupPosition, holder.arrowView);
            setArrowIcon(groupPosition, isExpanded);

            holder.titleView.setText(groupNames.get(groupPosition));
            // The group image depends only on position, matching getGroup's fixed order.
            if (groupPosition == 0) {
                holder.imageView.setImageResource(R.drawable.stu_lesson_before_img);
            } else if (groupPosition == 1) {
                holder.imageView.setImageResource(R.drawable.stu_lesson_after_img);
            } else {
                holder.imageView.setImageResource(R.drawable.stu_lesson_study);
            }
            // The title comes from getGroup, so the heading names the same group whose children
            // are listed under it.
            holder.titleView.setText((String) getGroup(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_lesson_child_item, parent, false);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // The selection comes from groupIndex/childIndex. Binding that row also records it as
            // selectedChildView; a view recycled for another row is no longer the selected one.
            if (groupPosition == groupIndex && childPosition == childIndex) {
                convertView.setBackgroundColor(0xff7c1ed7);
                selectedChildView = convertView;
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                if (selectedChildView == convertView) {
                    selectedChildView = null;
                }
            }

            LessonMenu menu = (LessonMenu) getChild(groupPosition, childPosition);
            holder.titleView.setText(menu.name);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        void setArrowIcon(int groupPosition, boolean isExpanded) {
            // Up arrow for expanded, down arrow for collapsed; the group click listener passes the
            // state the group has after its toggle.
            if (isExpanded) {
                arrowIcons.get(groupPosition).setImageResource(R.drawable.stu_arrow_up);
            } else {
                arrowIcons.get(groupPosition).setImageResource(R.drawable.stu_arrow_down);
            }
        }

        class GroupViewHolder {

            TextView titleView;
            ImageView imageView;
            ImageView arrowView;

            GroupViewHolder(View convertView) {
                titleView = convertView.findViewById(R.id.tvGroupTitle);
                imageView = convertView.findViewById(R.id.ivGroupImg);
                arrowView = convertView.findViewById(R.id.indicator);
            }
        }

        class ChildViewHolder {

            TextView titleView;

            ChildViewHolder(View convertView) {
                titleView = convertView.findViewById(R.id.tvChildTitle);
            }
        }
    }
}

/*
 * Lets the user pick one room member from a list filtered by a search box. fillData rebuilds the
 * shared searchableUsers list from the room's users, leaving out the user whose id matches the
 * activity's welcome record, and keeps only those that timHelper matches against the filter.
 * Non-students go to the top. Each keystroke refilters. A tap on a row hides the selector through
 * the activity and then posts a UserSelectedEvent on the default EventBus. setLayoutMode places
 * the content either across the whole parent or inside dialog guidelines, based on the activity's
 * screen mode.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrorix.wangxiao.adapter.UserAdapter;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.UserSelectedEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectUserFragment extends BaseFragment {
    private static final String TAG = "SelectUserFragment";
    private EditText searchEditText;
    private RecyclerView userList;
    private TextView emptyTip;
    private ImageView close;
    private RelativeLayout contentLayout;
    /**
     * The adapter is built over this list. fillData clears and refills it and then calls
     * notifyDataSetChanged instead of assigning a new list.
     */
    private List<TimHelper.SearchableUser<Room.User>> searchableUsers = new ArrayList<>();
    private UserAdapter userAdapter;
    public SelectUserFragment() {
        // Required empty public constructor
    }

    public static SelectUserFragment newInstance() {
        return new SelectUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_select_user, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView(view);
        // The first fill uses an empty filter; whether that matches every user is up to
        // timHelper.getSearchableUser.
        fillData("");
        setLayoutMode(activity.getScreenMode());
    }

    private void findView(View view) {
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        userList = (RecyclerView) view.findViewById(R.id.userList);
        emptyTip = (TextView) view.findViewById(R.id.emptyTip);
        close = (ImageView) view.findViewById(R.id.close);
        contentLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);

        userAdapter = new UserAdapter(searchableUsers, getActivity());
        userAdapter.setOnItemClickListener(new UserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores positions outside the current list, which can shrink when the filter
                // changes.
                if (searchableUsers.size() <= position || position < 0) return;

                UserSelectedEvent event = new UserSelectedEvent();
                event.user = searchableUsers.get(position).getUser();

                ((WangXiaoActivity) getActivity()).hideUserSelector();

                EventBus.getDefault().post(event);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WangXiaoActivity) getActivity()).hideUserSelector();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every text change, including programmatic ones such as reset's
                // setText("").
                fillData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key action is not checked, so both the down and up events of Enter are
                // consumed and only hide the keyboard.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {  //修改回车键功能
                    // 隐藏键盘
                    hideInput();
                    return true;
                }
                return false;
            }
        });

        userList.setAdapter(userAdapter);
        userList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    public void reset() {
        // Clearing the text fires onTextChanged, which refills the full list. The layout mode is
        // reapplied in a posted runnable, after this call returns.
        searchEditText.setText("");
        searchEditText.post(new Runnable() {
            @Override
            public void run() {
                setLayoutMode(activity.getScreenMode());
            }
        });
    }

    public void fillData(String filter) {
        // Shadows the activity field with a cast and null-checked reference from getActivity().
        WangXiaoActivity activity = (WangXiaoActivity) getActivity();
        if (activity == null) {
            return;
        }
        Room room = activity.getRoomData();
        if (room == null) {
            // Without room data the selector is closed instead of showing an empty list.
            activity.hideUserSelector();
            return;
        }

        List<Room.User> users = room.users;

        searchableUsers.clear();
        for (Room.User user: users) {
            // Compared by id with ==, so the current user never appears in the list.
            if (user.id == activity.welcome.id) {
                continue;
            }
            TimHelper.SearchableUser<Room.User> searchableUser = activity.timHelper.getSearchableUser(user, user.name, filter);
            if (searchableUser != null) {
                // Students are appended in room order; others are inserted at index 0 and end up
                // reversed. Example: users [T1, S1, T2] yield [T2, T1, S1].
                if (user.isStudent()) {
                    searchableUsers.add(searchableUser);
                } else {
                    searchableUsers.add(0, searchableUser);
                }
            }
        }
        userAdapter.notifyDataSetChanged();
    }

    public void setLayoutMode(int mode) {
        // The normal mode ties the four constraint fields to the parent; any other mode binds them
        // to the dialog guideline ids.
        if (mode == WangXiaoActivity.SCREEN_NORMAL) {
            // The fields are changed on the existing params and then set back with setLayoutParams
            // so the new constraints take effect.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            contentLayout.setLayoutParams(layoutParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.bottomToBottom = R.id.bottom_guideline_for_dialog;
            layoutParams.topToTop = R.id.top_guideline_for_dialog;
            layoutParams.rightToRight = R.id.right_guideline_for_dialog;
            layoutParams.leftToLeft = R.id.left_guideline_for_dialog;
            contentLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns early with no activity, no focused view, or no input service. The focused view's
     * window token is used to hide the keyboard, then the search box's focus is cleared.
     */
    public void hideInput() {
        if (getActivity() == null) {
            return;
        }

        View view = getActivity().getCurrentFocus();
        if (view == null) return;

        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
        searchEditText.clearFocus();
    }

}

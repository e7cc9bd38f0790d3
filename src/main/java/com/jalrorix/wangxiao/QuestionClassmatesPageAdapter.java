/*
 * Supplies the classroom side panel's two pages to a ViewPager and keeps the member list current.
 * Both fragments are made when the adapter is built, and the same instances are handed back each
 * time. The member page is a BaseFragment, so it gets EventBus events on the main thread. It
 * rebuilds its list from the activity's Room whenever a user joins or leaves.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrorix.wangxiao.adapter.UserAdapter;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The right panel's pages: 0 the answer record, 1 the class members. Each page is made once.
 */
public class QuestionClassmatesPageAdapter extends FragmentPagerAdapter {
    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for that
     * page yet, so these instances may not be the ones on screen after a restore.
     */
    private final TabAnswerRecordFragment answerRecordFragment = TabAnswerRecordFragment.newInstance();
    private final ClassMembersFragment classMembersFragment = new ClassMembersFragment();

    public QuestionClassmatesPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the member page.
        return position == 0 ? answerRecordFragment : classMembersFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "答题排行" : "班级成员";
    }

    /**
     * Everyone in the classroom, teachers first.
     */
    public static class ClassMembersFragment extends BaseFragment {
        /**
         * The list outlives view rebuilds, and the adapter made in onCreateView reads this same
         * list, so fill changes what it shows.
         */
        private final List<TimHelper.SearchableUser<Room.User>> members = new ArrayList<>();
        private UserAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            RecyclerView list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            adapter = new UserAdapter(members, inflater.getContext());
            list.setAdapter(adapter);
            fill();
            return list;
        }

        private void fill() {
            // Clearing first makes a repeat call replace entries rather than duplicate them.
            members.clear();
            Room room = activity.getRoomData();
            if (room != null) {
                // Passes false, then true, to getStudents, so the getStudents(false) entries come
                // ahead of the getStudents(true) entries.
                for (boolean students : new boolean[]{false, true}) {
                    for (Room.User user : room.getStudents(students)) {
                        members.add(activity.timHelper.getSearchableUser(user, user.name, ""));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserJoin(NewEnterEvent event) {
            // adapter stays null until onCreateView runs, while events arrive from onCreate on, so
            // an early event is skipped here.
            if (adapter != null) {
                fill();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onUserLeave(UserLeaveEvent event) {
            if (adapter != null) {
                fill();
            }
        }
    }
}

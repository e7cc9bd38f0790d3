/*
 * Shows a two-page pager under a sliding tab header, and keeps the second tab's title set to a
 * member count taken from the activity's room data. The count is recomputed in setUserNum at
 * setup, on user join and leave events, and on stage changes. In onViewCreated the pager, adapter
 * and tab layout are wired in order, and then, when at least two tabs exist, key-focus routes are
 * set between the tab titles and nearby controls. A tab indicator is drawn only while a tab title
 * holds focus and the matching page exists, so focus both picks the page and shows where it is.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuestionsClassmatesFragment extends BaseFragment {
    private static final String TAG = "QuestionsClassmatesFragment";
    private SlidingTabLayout slidingTabLayout;
    private HackyViewPager tabVp;
    /**
     * Created in onViewCreated and read again there to reach page 0's fragment for focus routing.
     */
    QuestionClassmatesPageAdapter pageAdapter;
    public QuestionsClassmatesFragment() {
        // Required empty public constructor
    }
    /**
     * Attaches an empty Bundle, so getArguments() returns a bundle with no keys rather than null.
     */
    public static QuestionsClassmatesFragment newInstance() {
        QuestionsClassmatesFragment fragment = new QuestionsClassmatesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_wx_main_right_tabs, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs_right);
        tabVp = (HackyViewPager) view.findViewById(R.id.tab_vp_right);
        tabVp.setLocked(true);
        // Per ViewPager's rules a limit of 2 keeps up to two pages on each side of the current one
        // attached, so both pages here stay alive when switching.
        tabVp.setOffscreenPageLimit(2);
        // The dimension is resolved in pixels and converted with Utils.px2sp before being passed
        // to the tab layout's text-size setter.
        int textSize = activity.getResources().getDimensionPixelSize(R.dimen.school_interrupt_pk_textsize_15sp);
        slidingTabLayout.setTextsize(Utils.px2sp(activity, textSize));
        // setViewPager has not run yet, so the tab-count guard inside setUserNum may skip the
        // title here; later events set it.
        setUserNum();
        // Built with the activity's support fragment manager, not this fragment's child manager.
        pageAdapter = new QuestionClassmatesPageAdapter(activity.getSupportFragmentManager());
        tabVp.setAdapter(pageAdapter);
        // The tab layout builds its tabs from the pager's adapter, so the tab count checks below
        // depend on this call.
        slidingTabLayout.setViewPager(tabVp);

        // A tap moves the pager to that tab; tapping the already-selected tab does nothing.
        slidingTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                tabVp.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        /*初始化控件监听,TabLayout控件监听*/
        if (slidingTabLayout.getTabCount() > 1) {
            final TextView tabOrder = slidingTabLayout.getTitleView(0);//答题排行
            final TextView tabUser = slidingTabLayout.getTitleView(1);//班级成员
            tabOrder.setFocusable(true);
            tabOrder.setFocusableInTouchMode(true);
            tabUser.setFocusable(true);
            tabUser.setFocusableInTouchMode(true);
            tabOrder.setNextFocusDownId(R.id.ll_order_answer_order);
            tabUser.setNextFocusDownId(R.id.ll_order_answer_order);
            // Pointing the member tab's right-focus at itself keeps focus on it when moving right.
            tabUser.setNextFocusRightId(tabUser.getId());
            // The cast assumes page 0 is a TabAnswerRecordFragment. Left from the first tab goes
            // to the exercise close button while that page's review fragment is visible, otherwise
            // to the fullscreen control.
            if(pageAdapter!=null&&pageAdapter.getCount()>1){
                TabAnswerRecordFragment orderFragment= (TabAnswerRecordFragment) pageAdapter.getItem(0);
                if(orderFragment.getExerciseReviewFragment()!=null&&orderFragment.getExerciseReviewFragment().isVisible()){
                    tabOrder.setNextFocusLeftId(R.id.btn_close_exercise);
                }else{
                    tabOrder.setNextFocusLeftId(R.id.live_action_fullscreen);
                }
            }

            // Only when WxUtils.DEBUG is set does moving down from the activity's spinner land on
            // the first tab.
            if(getWxActivity()!=null&&getWxActivity().getSpinner()!=null&&WxUtils.DEBUG){
                getWxActivity().getSpinner().setNextFocusDownId(tabOrder.getId());
            }
            // On focus, page 0 is shown and the indicator gets height 3, but only if the adapter
            // has at least one page; on any focus loss the height goes back to 0.
            tabOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (tabVp != null && tabVp.getAdapter() != null && tabVp.getAdapter().getCount() > 0) {
                            tabVp.setCurrentItem(0);
                            slidingTabLayout.setIndicatorHeight(3);
                        } else {
                            slidingTabLayout.setIndicatorHeight(0);
                        }
                    } else {
                        slidingTabLayout.setIndicatorHeight(0);
                    }
                }
            });
            // Same pattern for page 1, which needs at least two pages; with one page the indicator
            // stays hidden.
            tabUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (tabVp != null && tabVp.getAdapter() != null && tabVp.getAdapter().getCount() > 1) {
                            tabVp.setCurrentItem(1);
                            slidingTabLayout.setIndicatorHeight(3);
                        } else {
                            slidingTabLayout.setIndicatorHeight(0);
                        }
                    } else {
                        slidingTabLayout.setIndicatorHeight(0);
                    }
                }
            });
        }

    }
    /**
     * user join callback msg
     *
     * @param event 用户加入事件
     */
    @Override
    public void onUserJoin(NewEnterEvent event) {
        setUserNum();
    }
    /**
     * user leave callback msg
     *
     * @param event 用户退出事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        setUserNum();
    }

    /**
     * 环节改变时刷新班级成员数
     *
     * @param event 环节改变事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Counts are refreshed only when a stage is set, the second title exists, and its text
        // contains no backslash ("\\" in Java source is one backslash character).
        if (activity.currentStage != null
                && slidingTabLayout != null
                && slidingTabLayout.getTabCount() > 1
                && slidingTabLayout.getTitleView(1) != null
                && slidingTabLayout.getTitleView(1).getText() != null
                && !slidingTabLayout.getTitleView(1).getText().toString().contains("\\")) {
            setUserNum();
        }
    }
    /**
     * Subscribed to screen-mode changes but takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event){

    }
    /**
     * Returns quietly without activity or room data. A null list counts as zero. For example, 12
     * from getStudents(true) and 2 from getStudents(false) give the title 班级成员（12/2）. The title is
     * written only when a second tab exists.
     */
    private void setUserNum() {
        if (activity == null || activity.getRoomData() == null) {
            return;
        }
        Room room = activity.getRoomData();
        List<Room.User> students = room.getStudents(true);
        List<Room.User> teachers = room.getStudents(false);
        int students_num=students!=null?students.size():0;
        int teachers_num=teachers!=null?teachers.size():0;
        String userNum = WxUtils.format("班级成员（%d/%d）",
                students_num,teachers_num);
        if (slidingTabLayout != null && slidingTabLayout.getTabCount() > 1 && slidingTabLayout.getTitleView(1) != null) {
            slidingTabLayout.getTitleView(1).setText(userNum);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

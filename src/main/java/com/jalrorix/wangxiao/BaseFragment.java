package com.jalrorix.wangxiao;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalrorix.wangxiao.event.NewEnterEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A panel of the classroom screen: it knows its WangXiaoActivity and receives the classroom's
 * events from onCreate to onDestroy.
 */
public class BaseFragment extends Fragment {
    protected WangXiaoActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (WangXiaoActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public WangXiaoActivity getWxActivity() {
        return activity;
    }

    /**
     * A user entered the classroom.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserJoin(NewEnterEvent event) {
    }
}

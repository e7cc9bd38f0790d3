/*
 * Pages through lesson menus with one web-view fragment per menu, each loading that menu's url,
 * and keeps a reference to every fragment the pager creates or restores, indexed by position.
 */
package com.valletix.student.ui.student;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.valletix.student.model.LessonMenu;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;

import java.util.List;

public class LessonMenuPagerAdapter extends FragmentPagerAdapter {

    private List<LessonMenu> menus;
    private AbsFragment[] fragments;
    /**
     * A value of -1 means no page has been made primary yet; setPrimaryItem then tracks the
     * current page.
     */
    private int selectedPosition = -1;

    public LessonMenuPagerAdapter(List<LessonMenu> menus, FragmentManager fm) {
        super(fm);
        this.menus = menus;
        // Sized once from the menus passed in, so menus must be non-null here and the count must
        // not grow later.
        fragments = new AbsFragment[menus.size()];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back an existing fragment instead of calling getItem, so the
        // array is filled here rather than in getItem.
        fragments[position] = (AbsFragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (selectedPosition != position) {
            selectedPosition = position;
        }
    }

    @Override
    public Fragment getItem(int position) {
        AbsWebViewFragment fragment = new AbsWebViewFragment();
        fragment.setMode(2);
        fragment.setOriginUrl(menus.get(position).url);
        return fragment;
    }

    @Override
    public int getCount() {
        return menus == null ? 0 : menus.size();
    }

}

/*
 * Supplies a ViewPager with two pages, an AssistDeviceFragment at position 0 and an
 * AssistNetworkFragment at position 1, both created once in the constructor; getItem returns those
 * same instances.
 */
package com.valletix.student.ui.assist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AssistPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    AssistPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new AssistDeviceFragment());
        fragments.add(new AssistNetworkFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}

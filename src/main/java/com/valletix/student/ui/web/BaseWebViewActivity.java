/*
 * Hosts one or more web pages as tabs of a locked view pager, each page an AbsWebViewFragment
 * built from intent extras. onCreate reads either parallel arrays (urls, view_names, titles,
 * templates) or the single url, view_name and template extras. It turns templates into per-tab
 * mode flags with computeModes and fills the tabs list that TabAdapter reads by position, so both
 * must be ready before the adapter is set. A segment control above the pager switches tabs and
 * shows per-tab counts from setTabRead. A CloseViewTabsEvent naming a hosted page finishes the
 * activity.
 */
package com.valletix.student.ui.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonObject;
import com.valletix.student.R;
import com.jalrorix.commonlib.event.CloseViewTabsEvent;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.Utils;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/jalrorix/openBaseWebView")
public class BaseWebViewActivity extends SimpleWebViewActivity {
    HackyViewPager viewPager;
    SegmentControl segmentControl;
    View statusBarPlaceholder;
    private TabAdapter pagerAdapter;
    /**
     * Mode flags per tab, indexed like tabs and filled by computeModes from the templates array.
     */
    private int[] modes;
    /**
     * One entry per URL in the order given; TabAdapter and setTabRead both walk it by position.
     */
    private List<TabInfo> tabs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat the status bar is made translucent; from Lollipop the layout extends under a
        // transparent status bar. Either way content is drawn behind the status bar, which is why
        // statusBarPlaceholder is later sized to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        Intent intent = getIntent();
        String[] urls = intent.getStringArrayExtra("urls");
        String[] viewNames = intent.getStringArrayExtra("view_names");
        String[] titles = intent.getStringArrayExtra("titles");
        String[] templates = intent.getStringArrayExtra("templates");
        // Without a urls array, the single-page extras fill one-element arrays so the rest of
        // onCreate treats one tab like many. A missing view_name becomes an empty string, while
        // titles is left as read and stays null unless a titles array was sent.
        if (urls == null) {
            urls = new String[1];
            viewNames = new String[1];
            templates = new String[1];
            String url = intent.getStringExtra("url");
            String viewName = intent.getStringExtra("view_name");
            String template = intent.getStringExtra("template");
            if (viewName == null) {
                viewName = "";
            }
            urls[0] = url;
            viewNames[0] = viewName;
            templates[0] = template;
        }
        int selectIndex = intent.getIntExtra("select_index", 0);
        String parentViewName = intent.getStringExtra("parent_view_name");
        String referer = intent.getStringExtra("referer");
        boolean needCapture = intent.getBooleanExtra("need_capture", false);
        if (parentViewName == null) {
            parentViewName = "";
        }
        // initViews and the placeholder sizing need the content view set first, since findViewById
        // searches it.
        setContentView(R.layout.activity_fullscreen_webview);
        initViews();
        computeModes(templates, titles != null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarPlaceholder.getLayoutParams().height = Utils.getStatusBarHeight(this);
        }
        // A single page has nothing to switch to, so the control is hidden.
        segmentControl.setVisibility(urls.length == 1 ? View.GONE : View.VISIBLE);
        if (titles != null) {
            segmentControl.setText(titles);
            segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
                @Override
                public void onSegmentControlClick(int index) {
                    viewPager.setCurrentItem(index, false);
                }
            });
            // The same selectIndex is applied to the pager below, keeping the highlighted segment
            // and the shown page in step.
            segmentControl.setSelectedIndex(selectIndex);
        }
        for (int i = 0; i < urls.length; i++) {
            // Every tab shares parentViewName, referer and needCapture; only the URL and view name
            // differ per tab.
            TabInfo tabInfo = new TabInfo(urls[i], viewNames[i], parentViewName, referer, needCapture);
            tabs.add(tabInfo);
        }
        int size = tabs.size();
        viewPager.setLocked(true);
        // A limit of size - 1 keeps every other page within range of the current one, so switching
        // tabs never destroys a tab's fragment. For 3 tabs the limit is 2: from tab 0, tabs 1 and
        // 2 both stay alive. One tab uses 1, since ViewPager treats limits below 1 as 1.
        viewPager.setOffscreenPageLimit(size == 1 ? 1 : size - 1);
        pagerAdapter = new TabAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectIndex);
    }

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);
        segmentControl = findViewById(R.id.segment_control);
        statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
    }

    // Builds the AbsWebViewFragment mode bit flags for each template
    private void computeModes(String[] templates, boolean hasTitles) {
        // A null or unknown template falls to the last branch. When titles are given, no title bar
        // or search bar flag is added. Example: "search" with no titles gives 12552 |
        // MODE_SEARCH_BAR, while "fullscreen_notitle" gives 4 whether or not titles exist.
        modes = new int[templates.length];
        int index = 0;
        for (String template : templates) {
            if ("fullscreen".equals(template)) {
                modes[index] = 12552;
                if (!hasTitles) {
                    modes[index] |= AbsWebViewFragment.MODE_TITLE_BAR;
                }
            } else if ("search".equals(template)){
                modes[index] = 12552;
                if (!hasTitles) {
                    modes[index] |= AbsWebViewFragment.MODE_SEARCH_BAR;
                }
            } else if ("fullscreen_notitle".equals(template)){
                modes[index] = 4;
            } else {
                modes[index] = 257;
                if (!hasTitles) {
                    modes[index] |= AbsWebViewFragment.MODE_TITLE_BAR;
                }
            }
            index++;
        }
    }

    @Override
    public void setTabRead(JsonObject event) {
        // value_dict maps view names to counts, and tabs missing from it keep their last count,
        // which starts at 0. Example: tabs "a" and "b" with {"b": 3} give numbers [0, 3]; a later
        // {"a": 1} gives [1, 3].
        JsonObject valueDict = event.get("value_dict").getAsJsonObject();
        int[] numbers = new int[tabs.size()];
        int index = 0;
        for (TabInfo tabInfo : tabs) {
            if (valueDict.has(tabInfo.viewName)) {
                tabInfo.count = valueDict.get(tabInfo.viewName).getAsInt();
            }
            numbers[index++] = tabInfo.count;
        }
        segmentControl.setNumbers(numbers);
    }

    private static class TabInfo {
        String originUrl;
        String viewName;
        String parentViewName;
        String referer;
        boolean needCapture;
        /**
         * Number shown on this tab's segment, kept across setTabRead calls.
         */
        int count;

        TabInfo(String originUrl, String viewName, String parentViewName, String referer, boolean needCapture) {
            this.originUrl = originUrl;
            this.viewName = viewName;
            this.parentViewName = parentViewName;
            this.referer = referer;
            this.needCapture = needCapture;
        }
    }

    private class TabAdapter extends FragmentPagerAdapter {

        TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this repeatedly for the same page, and the early return keeps the
            // current fragment from getting a second resume. On a real change the old fragment
            // gets pause before the new one gets resume, and the status icon colour follows the
            // new page.
            super.setPrimaryItem(container, position, object);
            if (getWebFragment() == object) {
                return;
            }
            if (getWebFragment() != null) {
                getWebFragment().postViewState("pause");
            }
            setWebFragment((AbsWebViewFragment) object);
            getWebFragment().postViewState("resume");
            setDarkStatusIcon(getWebFragment().shouldDisplayDarkStatusBar());
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // Mode and tab data are read at the same index, so modes needs at least as many
            // entries as tabs.
            AbsWebViewFragment fragment = new AbsWebViewFragment();
            fragment.setMode(modes[position]);
            TabInfo tabInfo = tabs.get(position);
            fragment.setOriginUrl(tabInfo.originUrl);
            fragment.setViewName(tabInfo.viewName);
            fragment.setParentViewName(tabInfo.parentViewName);
            fragment.setReferer(tabInfo.referer);
            fragment.setNeedCapture(tabInfo.needCapture);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

    }

    /**
     * Finishes the whole activity if any hosted page has the closed view name (a dialog's or a
     * permission request's fragment is no page). finish may be called
     * more than once if several fragments match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeView(CloseViewTabsEvent event) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsWebViewFragment && ((AbsWebViewFragment) fragment).getViewName().equals(event.viewName)) {
                finish();
            }
        }
    }
}

/*
 * Runs a three-page leaderboard pager and keeps the selected page in step with two indexes: the
 * local curPage and the static LeaderboardActivity.CURRENT_TAB. Selecting a page stores its index
 * in both and asks that page's fragment to refresh. onCreate installs a static LeaderboardUtil
 * whose callbacks refresh the page at curPage or show the topic filter bar with that page's last
 * topic name, and onDestroy clears it. loadSettings moves the pager to the stored tab and copies
 * that tab's topic name into the filter text.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.view.SlidingTabLayout;
import com.zalvavik.whitelabel.gtbase.GTPagerAdapter;
import com.zalvavik.whitelabel.gtbase.GTPagerFragment;
import com.zalvavik.whitelabel.ui.adapter.LeaderboardPagerAdapter;
import com.zalvavik.whitelabel.util.LeaderboardUtil;

public class LeaderboardPagerFragment extends GTPagerFragment {

    /**
     * Shared by every instance of the class: each onCreate replaces it, so callbacks reach the
     * most recently created fragment, and onDestroy sets it back to null.
     */
    protected static LeaderboardUtil leaderboardListener;
    /**
     * Index of the page the callbacks act on: 0 maps to getFrgAllTime, 1 to getFrgMonthly and 2 to
     * getFrgDaily in every switch below. Starts at 0 and changes only in onPageSelected and
     * loadSettings.
     */
    private int curPage = 0;

    @Override
    public GTPagerAdapter getNewAdapter(FragmentManager fm) {
        return new LeaderboardPagerAdapter(fm);
    }

    @Override
    public void customizeSlidingTabLayout(SlidingTabLayout mSlidingTabLayout) {
        super.customizeSlidingTabLayout(mSlidingTabLayout);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(com.zalvavik.whitelabel.R.color.tab_highlight));
        // Without this listener a swipe or tab tap would change the visible page but leave curPage
        // and CURRENT_TAB pointing at the old one.
        getmPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The cast holds because getNewAdapter always builds a LeaderboardPagerAdapter.
                LeaderboardPagerAdapter mAdapter = (LeaderboardPagerAdapter) getmPagerAdapter();
                // A position outside 0 to 2 matches no case, so both indexes keep their old values
                // and nothing is refreshed.
                switch (position) {
                    case 0:
                        curPage = 0;
                        LeaderboardActivity.CURRENT_TAB = 0;
                        // The adapter's page fragment can be null when it has not been created
                        // yet; the refresh is then skipped.
                        if (mAdapter.getFrgAllTime() != null) {
                            mAdapter.getFrgAllTime().refresh();
                        }
                        break;
                    case 1:
                        curPage = 1;
                        LeaderboardActivity.CURRENT_TAB = 1;
                        if (mAdapter.getFrgMonthly() != null) {
                            mAdapter.getFrgMonthly().refresh();
                        }
                        break;
                    case 2:
                        curPage = 2;
                        LeaderboardActivity.CURRENT_TAB = 2;
                        if (mAdapter.getFrgDaily() != null) {
                            mAdapter.getFrgDaily().refresh();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Selects the stored tab first, then updates the filter text and, when refresh is true,
     * reloads that tab. Example: with CURRENT_TAB 1 the pager moves to the monthly page, curPage
     * becomes 1, and the text shows the monthly fragment's previous topic name.
     */
    public void loadSettings(boolean refresh) {
        // Before the pager exists the item is not set, but the label and refresh steps below still
        // run.
        if (getmPager() != null) {
            getmPager().setCurrentItem(LeaderboardActivity.CURRENT_TAB);
        }

        // Requires the fragment's view to exist, since findViewById is called on getView()
        // directly.
        final TextView txtControl = (TextView) getView().findViewById(R.id.topicFilterTxt);

        LeaderboardPagerAdapter mAdapter = (LeaderboardPagerAdapter) getmPagerAdapter();
        if (mAdapter != null) {
            switch (LeaderboardActivity.CURRENT_TAB) {
                case 0:
                    curPage = 0;
                    LeaderboardActivity.CURRENT_TAB = 0;
                    if (mAdapter.getFrgAllTime() != null) {
                        txtControl.setText(mAdapter.getFrgAllTime().getPreviousTopicName());
                        // With refresh false only the filter label changes; the page keeps the
                        // data it already has.
                        if (refresh) {
                            mAdapter.getFrgAllTime().refresh();
                        }
                    }
                    break;
                case 1:
                    curPage = 1;
                    LeaderboardActivity.CURRENT_TAB = 1;
                    if (mAdapter.getFrgMonthly() != null) {
                        txtControl.setText(mAdapter.getFrgMonthly().getPreviousTopicName());
                        if (refresh) {
                            mAdapter.getFrgMonthly().refresh();
                        }
                    }
                    break;
                case 2:
                    curPage = 2;
                    LeaderboardActivity.CURRENT_TAB = 2;
                    if (mAdapter.getFrgDaily() != null) {
                        txtControl.setText(mAdapter.getFrgDaily().getPreviousTopicName());
                        if (refresh) {
                            mAdapter.getFrgDaily().refresh();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh util replaces any util an earlier instance created, so the static field now
        // routes callbacks to this fragment.
        leaderboardListener = new LeaderboardUtil();
        leaderboardListener.setLeaderboardRefreshListener(new LeaderboardUtil.LeaderboardRefreshListener() {
            // Refreshes only the page at curPage, and only when isRefresh is true and the adapter
            // exists; with false it does nothing.
            @Override
            public void onRefresh(boolean isRefresh) {
                LeaderboardPagerAdapter mAdapter = (LeaderboardPagerAdapter) getmPagerAdapter();
                if (isRefresh && mAdapter != null) {
                    switch (curPage) {
                        case 0:
                            if (mAdapter.getFrgAllTime() != null) {
                                mAdapter.getFrgAllTime().refresh();
                            }
                            break;
                        case 1:
                            if (mAdapter.getFrgMonthly() != null) {
                                mAdapter.getFrgMonthly().refresh();
                            }
                            break;
                        case 2:
                            if (mAdapter.getFrgDaily() != null) {
                                mAdapter.getFrgDaily().refresh();
                            }
                            break;
                    }
                }
            }

            @Override
            public void showTopicFilter(boolean isVisible) {
                // A callback can arrive while the view is not created, in which case the request
                // is ignored.
                if(getView() != null) {
                    final View control = getView().findViewById(R.id.topicFilter);
                    final TextView txtControl = (TextView) getView().findViewById(R.id.topicFilterTxt);

                    // The label is filled from the current page before the bar becomes visible, so
                    // it never shows another page's topic.
                    if (isVisible) {
                        LeaderboardPagerAdapter mAdapter = (LeaderboardPagerAdapter) getmPagerAdapter();
                        switch (curPage) {
                            case 0:
                                if (mAdapter.getFrgAllTime() != null) {
                                    txtControl.setText(mAdapter.getFrgAllTime().getPreviousTopicName());
                                }
                                break;
                            case 1:
                                if (mAdapter.getFrgMonthly() != null) {
                                    txtControl.setText(mAdapter.getFrgMonthly().getPreviousTopicName());
                                }
                                break;
                            case 2:
                                if (mAdapter.getFrgDaily() != null) {
                                    txtControl.setText(mAdapter.getFrgDaily().getPreviousTopicName());
                                }
                                break;
                        }

                        control.setVisibility(View.VISIBLE);
                        // A new click listener replaces the previous one each time the bar is
                        // shown. It reads curPage at click time, so a click after a page change
                        // goes to the page now shown, and it hands txtControl to
                        // generateTopicList.
                        control.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                LeaderboardPagerAdapter mAdapter = (LeaderboardPagerAdapter) getmPagerAdapter();
                                switch (curPage) {
                                    case 0:
                                        if (mAdapter.getFrgAllTime() != null) {
                                            mAdapter.getFrgAllTime().generateTopicList(txtControl);
                                        }
                                        break;
                                    case 1:
                                        if (mAdapter.getFrgMonthly() != null) {
                                            mAdapter.getFrgMonthly().generateTopicList(txtControl);
                                        }
                                        break;
                                    case 2:
                                        if (mAdapter.getFrgDaily() != null) {
                                            mAdapter.getFrgDaily().generateTopicList(txtControl);
                                        }
                                        break;
                                }
                            }
                        });

                    } else {
                        // GONE also removes the bar's space from the layout, unlike INVISIBLE.
                        control.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so the static field no longer holds a util whose
        // callbacks refer to this destroyed fragment.
        leaderboardListener = null;
        super.onDestroy();
    }
}

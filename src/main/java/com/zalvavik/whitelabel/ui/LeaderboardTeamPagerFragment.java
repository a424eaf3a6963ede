/*
 * Runs the same three-page leaderboard pager as the non-team variant, but builds its adapter from
 * a team id and team and group flags. Fluent setters store these inputs and call recreateView.
 * Selecting a page updates curPage and the shared LeaderboardActivity.CURRENT_TAB and refreshes
 * that page's fragment; a flag makes sure the page-change listener is added only once per
 * instance. The static LeaderboardUtil is created only when none exists, so its callbacks stay
 * bound to the instance that created it until an onDestroy clears the field. settings and
 * inTeamMode also pass the static topicFilterEnabled value to that util.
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
import com.zalvavik.whitelabel.ui.adapter.LeaderboardTeamPagerAdapter;
import com.zalvavik.whitelabel.util.LeaderboardUtil;

public class LeaderboardTeamPagerFragment extends GTPagerFragment {

    /**
     * Shared by all instances. Only the first onCreate that finds it null creates it, so its
     * callbacks use that instance's adapter and curPage; onDestroy of any instance sets it to
     * null.
     */
    protected static LeaderboardUtil leaderboardListener;
    /**
     * teamMode, teamId and groupMode are read only by getNewAdapter, so a change reaches the pages
     * only when a new adapter is built.
     */
    private boolean teamMode;
    private String teamId;
    private boolean groupMode;
    /**
     * Defaults to false; settings and inTeamMode forward its current value through
     * setShowTopicFilter.
     */
    protected static boolean topicFilterEnabled;

    /**
     * Set once the page-change listener is registered, so that repeated calls to
     * customizeSlidingTabLayout on this instance add no second listener.
     */
    private boolean triggerAddOnPageChangeListener = false;

    /**
     * Sets all three adapter inputs with one recreateView call, where the single setters would
     * trigger it once each, then forwards the filter state. It returns this for chaining.
     */
    public LeaderboardTeamPagerFragment settings(boolean teamMode, String teamId, boolean groupMode) {
        this.teamMode = teamMode;
        this.teamId = teamId;
        this.groupMode = groupMode;
        recreateView();
        // Before any onCreate the util is null, so the filter state is not forwarded.
        if (leaderboardListener != null) {
            leaderboardListener.setShowTopicFilter(topicFilterEnabled);
        }
        return this;
    }

    /**
     * Like settings, but for the team flag only; it also forwards the filter state.
     */
    public LeaderboardTeamPagerFragment inTeamMode(boolean teamMode) {
        this.teamMode = teamMode;
        recreateView();
        if (leaderboardListener != null) {
            leaderboardListener.setShowTopicFilter(topicFilterEnabled);
        }
        return this;
    }

    /**
     * Unlike inTeamMode, this setter does not forward the filter state to the util.
     */
    public LeaderboardTeamPagerFragment withTeamId(String teamId) {
        this.teamId = teamId;
        recreateView();
        return this;
    }

    /**
     * Also leaves the util's filter state untouched.
     */
    public LeaderboardTeamPagerFragment inGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
        recreateView();
        return this;
    }

    @Override
    public GTPagerAdapter getNewAdapter(FragmentManager fm) {
        // teamId is passed through as it stands and is null if no setter gave a value.
        return new LeaderboardTeamPagerAdapter(fm, teamId, teamMode, groupMode);
    }

    @Override
    public void customizeSlidingTabLayout(SlidingTabLayout mSlidingTabLayout) {
        super.customizeSlidingTabLayout(mSlidingTabLayout);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_highlight));
        // The check runs before registering, and the flag is set right after, so only the first
        // call adds the listener.
        if (!triggerAddOnPageChangeListener) {
            getmPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The cast holds because getNewAdapter always returns a
                    // LeaderboardTeamPagerAdapter.
                    LeaderboardTeamPagerAdapter mAdapter = (LeaderboardTeamPagerAdapter) getmPagerAdapter();
                    // Positions outside 0 to 2 match no case and leave both indexes unchanged.
                    switch (position) {
                        case 0:
                            curPage = 0;
                            LeaderboardActivity.CURRENT_TAB = 0;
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
            triggerAddOnPageChangeListener = true;
        }
        // The stored tab is selected again; the all-time tab at position 0 is the pager's default.
        if (LeaderboardActivity.CURRENT_TAB != 0)
            getmPager().setCurrentItem(LeaderboardActivity.CURRENT_TAB);
    }

    /**
     * Index for the callbacks, using the same 0/1/2 mapping to all-time, monthly and daily as the
     * adapter getters.
     */
    private int curPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second instance created while the util exists keeps the first one, so refresh and
        // filter requests still go to the first instance's pager and curPage.
        if (leaderboardListener == null) {
            leaderboardListener = new LeaderboardUtil();
            leaderboardListener.setLeaderboardRefreshListener(new LeaderboardUtil.LeaderboardRefreshListener() {
                @Override
                public void onRefresh(boolean isRefresh) {
                    LeaderboardTeamPagerAdapter mAdapter = (LeaderboardTeamPagerAdapter) getmPagerAdapter();
                    // Only the page at curPage is reloaded, and only for isRefresh true with an
                    // adapter in place.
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
                    // Requests that arrive while the view is not created are dropped.
                    if (getView() != null) {
                        final View control = getView().findViewById(R.id.topicFilter);
                        final TextView txtControl = (TextView) getView().findViewById(R.id.topicFilterTxt);

                        // The label takes the current page's previous topic name before the bar is
                        // shown.
                        if (isVisible) {
                            LeaderboardTeamPagerAdapter mAdapter = (LeaderboardTeamPagerAdapter) getmPagerAdapter();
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
                            // Replaced each time the bar is shown. curPage is read when the click
                            // happens, so the topic list comes from the page visible at that
                            // moment.
                            control.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    LeaderboardTeamPagerAdapter mAdapter = (LeaderboardTeamPagerAdapter) getmPagerAdapter();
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
                            // GONE hides the bar and gives its space back to the layout.
                            control.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves the pager to CURRENT_TAB, then sets curPage, the filter label and, if refresh is true,
     * reloads that tab. Example: CURRENT_TAB 2 selects the daily page and shows its previous topic
     * name.
     */
    public void loadSettings(boolean refresh) {
        if (getmPager() != null) {
            getmPager().setCurrentItem(LeaderboardActivity.CURRENT_TAB);
        }

        // Requires the view to exist, because getView() is used without a check.
        final TextView txtControl = (TextView) getView().findViewById(R.id.topicFilterTxt);

        LeaderboardTeamPagerAdapter mAdapter = (LeaderboardTeamPagerAdapter) getmPagerAdapter();
        if (mAdapter != null) {
            switch (LeaderboardActivity.CURRENT_TAB) {
                case 0:
                    curPage = 0;
                    LeaderboardActivity.CURRENT_TAB = 0;
                    if (mAdapter.getFrgAllTime() != null) {
                        txtControl.setText(mAdapter.getFrgAllTime().getPreviousTopicName());
                        // With refresh false only the label is updated and the page keeps its
                        // loaded data.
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
    public void onDestroy() {
        // Clears the shared util so the next onCreate in any instance builds a new one bound to
        // that instance.
        leaderboardListener = null;
        super.onDestroy();
    }
}

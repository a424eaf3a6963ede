/*
 * Builds the three tabs of the leaderboard pager from two parallel arrays indexed by tab position:
 * FILTERS gives the filter each tab's fragment is made with, and TITLES gives its label.
 * createItem makes each fragment through the overridable newFragment and keeps it in that tab's
 * field.
 */
package com.zalvavik.whitelabel.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTPagerAdapter;
import com.zalvavik.whitelabel.ui.LeaderboardFragment;

/**
 * Three-tab pager of the players' leaderboard: all-time, monthly and daily.
 */
public class LeaderboardPagerAdapter extends GTPagerAdapter {
    /**
     * The time range of each tab, sent as the score type; all-time sends none.
     */
    private static final String[] FILTERS = {null, C.leaderboardFilterType.monthly, C.leaderboardFilterType.daily};
    /**
     * The titles are read from the app context when the class loads, so App.getContext() must
     * already return a context by then; getCount uses this array's length, 3.
     */
    private static final String[] TITLES = {App.getContext().getString(R.string.title_leaderboard_alltime),
            App.getContext().getString(R.string.title_leaderboard_monthly), App.getContext().getString(R.string.title_leaderboard_daily)};
    LeaderboardFragment frgAllTime;
    LeaderboardFragment frgMonthly;
    LeaderboardFragment frgDaily;

    public LeaderboardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Makes the list of one tab; sub-classes give a list that asks for other rows.
     */
    protected LeaderboardFragment newFragment() {
        return new LeaderboardFragment();
    }

    /**
     * Position 1, for example, makes a fragment with the monthly filter and stores it in
     * frgMonthly; any position other than 0 to 2 gives null.
     */
    @Override
    protected Fragment createItem(int position) {
        switch (position) {
            case 0:
                frgAllTime = newFragment().withFilter(FILTERS[0]);
                return frgAllTime;
            case 1:
                frgMonthly = newFragment().withFilter(FILTERS[1]);
                return frgMonthly;
            case 2:
                frgDaily = newFragment().withFilter(FILTERS[2]);
                return frgDaily;
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    /**
     * Each getter returns the fragment last made for its tab by createItem, or null if createItem
     * has not run for that tab yet.
     */
    public LeaderboardFragment getFrgAllTime() {
        return frgAllTime;
    }

    public LeaderboardFragment getFrgMonthly() {
        return frgMonthly;
    }

    public LeaderboardFragment getFrgDaily() {
        return frgDaily;
    }
}

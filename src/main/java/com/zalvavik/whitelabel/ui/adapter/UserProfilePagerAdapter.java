/*
 * Supplies a two-page profile pager: achievements, then completed items. createItem builds each
 * page fragment and keeps a reference to it, so the getters can hand those fragments to callers.
 * The page count and titles both come from the static TITLES array.
 */
package com.zalvavik.whitelabel.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.gtbase.GTPagerAdapter;
import com.zalvavik.whitelabel.ui.CompletionListFragment;
import com.zalvavik.whitelabel.ui.GalleryFragment;
import com.zalvavik.whitelabel.ui.UserProfileHeaderListFragment;

public class UserProfilePagerAdapter extends GTPagerAdapter {
    /**
     * The titles are resolved once, when the class loads, through the application context. That
     * context must exist by then, and the titles keep that locale's strings until the process
     * restarts.
     */
    private static final String[] TITLES = {App.getContext().getString(R.string.title_achievements), App.getContext().getString(R.string.title_completed)};
    CompletionListFragment frgCompletion;
    GalleryFragment frgPhotos;
    UserProfileHeaderListFragment frgAchievement;

    public UserProfilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected Fragment createItem(int position) {
        // Each call makes a new fragment and replaces the stored reference. Before a page has been
        // created, its getter returns null.
        switch (position) {
            case 0:
                frgAchievement = new UserProfileHeaderListFragment();
                return frgAchievement;
            case 1:
                frgCompletion = new CompletionListFragment();
                return frgCompletion;
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < getCount()) {
            return TITLES[position];
        }
        return null;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    public CompletionListFragment getFrgCompletion() {
        return frgCompletion;
    }

    public GalleryFragment getFrgPhotos() {
        return frgPhotos;
    }

    public UserProfileHeaderListFragment getFrgAchievement() {
        return frgAchievement;
    }
}

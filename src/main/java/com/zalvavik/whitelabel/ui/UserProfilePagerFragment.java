/*
 * Shows a user profile as a tabbed pager whose pages come from a UserProfilePagerAdapter, with a
 * photos menu option that hides the whole pager. customizeSlidingTabLayout colors the tab
 * indicator and adds a page listener that refreshes the fragment of the selected page. It can also
 * open on page 1, depending on a boolean resource. The galleryToggle flag is shared by two paths:
 * the options handler flips it along with the pager's visibility, and the page listener clears it
 * when page 0 is selected.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.view.SlidingTabLayout;
import com.zalvavik.whitelabel.gtbase.GTPagerAdapter;
import com.zalvavik.whitelabel.gtbase.GTPagerFragment;
import com.zalvavik.whitelabel.ui.adapter.UserProfilePagerAdapter;

public class UserProfilePagerFragment extends GTPagerFragment {

	/**
	 * True while the photos option has hidden the pager. onOptionsItemSelected flips it, and
	 * selecting page 0 resets it to false.
	 */
	boolean galleryToggle = false;

	@Override
	public GTPagerAdapter getNewAdapter(FragmentManager fm) {
		// Supplies the adapter whose achievement and completion fragments the page listener below
		// casts to and refreshes.
		return new UserProfilePagerAdapter(fm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); //to override onOptionsItemSelected
		return inflater.inflate(R.layout.userprofile_pager_fragment, container, false);
	}

	@Override
	public void customizeSlidingTabLayout(SlidingTabLayout mSlidingTabLayout) {
		super.customizeSlidingTabLayout(mSlidingTabLayout);

		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_highlight));
		// Only positions 0 and 1 are handled, and any other page does nothing. Each refresh is
		// skipped while the adapter's getter for that page's fragment still returns null.
		getmPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				UserProfilePagerAdapter adapter = (UserProfilePagerAdapter) getmPagerAdapter();
				switch (position) {
					case 0:
						// Returning to page 0 while the gallery is shown makes the pager visible
						// again and clears the toggle; the menu, rebuilt on a page switch, names
						// the photos option again.
						if ((adapter.getFrgAchievement() != null) && (galleryToggle)) {
							getmPager().setVisibility(View.VISIBLE);
							galleryToggle = false;
						}
						if (((UserProfilePagerAdapter) getmPagerAdapter()).getFrgAchievement() != null) {
							((UserProfilePagerAdapter) getmPagerAdapter()).getFrgAchievement().refresh();
						}
						break;
					case 1:
						if (((UserProfilePagerAdapter) getmPagerAdapter()).getFrgCompletion() != null) {
							((UserProfilePagerAdapter) getmPagerAdapter()).getFrgCompletion().refresh();
						}
						break;
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		//if setting to show activity by default, set pager to show second page, fragment Activity
		if (getResources().getBoolean(R.bool.setting_user_profile_show_activity)) {
			// Runs after the listener is added, so if this changes the current page,
			// onPageSelected(1) fires and refreshes the completion fragment.
			getmPager().setCurrentItem(1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.option_photos:
				// Each tap flips the state. The first tap hides the pager and retitles the item to
				// the feed option, and the next tap restores the pager and the photos title.
				if (!galleryToggle) {
					item.setTitle(getString(R.string.option_feed));
					getmPager().setVisibility(View.GONE);
					galleryToggle = true;
				} else {
					item.setTitle(getString(R.string.option_photos));
					getmPager().setVisibility(View.VISIBLE);
					galleryToggle = false;
				}
				return true;
		}
		// Any other item is left to the base class.
		return super.onOptionsItemSelected(item);
	}
}

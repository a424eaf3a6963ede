package com.zalvavik.whitelabel.gtbase;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the pager adapters: sub-classes create the page fragments, and the adapter keeps the
 * pages that exist so that one can be refreshed.
 */
public abstract class GTPagerAdapter extends FragmentStatePagerAdapter {

	private final SparseArray<Fragment> pages = new SparseArray<>();

	public GTPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	protected abstract Fragment createItem(int position);

	@Override
	public Fragment getItem(int position) {
		return createItem(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment page = (Fragment) super.instantiateItem(container, position);
		pages.put(position, page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		pages.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * Reloads the page at the position, when it exists and is a list or a pager.
	 */
	public void refreshPosition(int position) {
		Fragment page = pages.get(position);
		if (page instanceof GTListFragment) {
			((GTListFragment) page).refresh();
		} else if (page instanceof GTPagerFragment) {
			((GTPagerFragment) page).refreshCurrent();
		}
	}
}

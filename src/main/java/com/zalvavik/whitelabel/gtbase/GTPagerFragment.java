/*
 * Hosts a ViewPager whose pages come from a subclass's GTPagerAdapter, links it to a
 * SlidingTabLayout, and puts a refresh action in the action bar that refreshes only the page on
 * screen. onViewCreated builds the pager and tabs through createView, which recreateView reruns on
 * the existing view. If the layout lacks the pager or tabs view, the error goes to
 * App.resolveException and parent is finished.
 */
package com.zalvavik.whitelabel.gtbase;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.view.SlidingTabLayout;
import com.zalvavik.whitelabel.ui.exception.UIException;

/**
 * GTPagerFragment - a fragment hosting a ViewPager with sliding tabs.
 *
 */
public abstract class GTPagerFragment extends GTBaseFragment implements View.OnLongClickListener {
	
	private ViewPager mPager;
	private GTPagerAdapter mPagerAdapter;

    protected  MenuItem mnuRefresh = null;
	
	@Override
    public View onCreateView(
    		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(
        		R.layout.leaderboard_pager_fragment, container, false);
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createView(view);
    }
    
    protected void createView(View view) {
        // The adapter is given the child fragment manager, so page fragments are managed inside
        // this fragment; each call, including from recreateView, makes a new adapter.
        mPagerAdapter = getNewAdapter(getChildFragmentManager());

        mPager = (ViewPager) view.findViewById(R.id.pager);
        
        if (mPager == null) {
        	App.resolveException(
        			new UIException("Fragment must contain a view with id: pager"));
        	parent.finish();
        	return;
        }

        mPager.setAdapter(mPagerAdapter);

        SlidingTabLayout mSlidingTabLayout = 
        		(SlidingTabLayout) view.findViewById(R.id.tabs);


        if (mSlidingTabLayout == null) {
        	App.resolveException(
        			new UIException("Fragment must contain a view with id: tabs"));
        	parent.finish();
        	return;
        }

        // Customization runs before setViewPager hands the pager to the tab strip.
        customizeSlidingTabLayout(mSlidingTabLayout);
        mSlidingTabLayout.setViewPager(mPager);
    }

    /**
     * Does nothing while the view is not created or already destroyed.
     */
    protected void recreateView() {
        View view = getView();
        if (view!=null) {
            createView(view);
        }
    }

    /**
     * The default uses the tab_indicator layout, with the tab title in its android.R.id.text1
     * view; subclasses may override this for other tabs.
     */
    public void customizeSlidingTabLayout(SlidingTabLayout slidingTabLayout) {
		slidingTabLayout.setCustomTabView(
				R.layout.tab_indicator, android.R.id.text1);
	}


	public abstract GTPagerAdapter getNewAdapter(FragmentManager fragmentManager);
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu items for use in the action bar
	    inflater.inflate(R.menu.menu_list, menu);
	    mnuRefresh = menu.findItem(R.id.mnuRefresh);

        // The refresh action starts in its idle state with the button shown.
        setRefreshIcon(false);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both views are hidden and the button's click listener cleared first, then exactly one view
     * is shown. The progress bar appears when on; otherwise the button appears with this fragment
     * as its click listener, so a click only reaches onClick while idle. Any missing view or menu
     * item makes this a no-op.
     */
    protected void setRefreshIcon(Boolean on) {

        if (mnuRefresh == null)
            return;

        View mView = MenuItemCompat.getActionView(mnuRefresh);
        if (mView == null)
            return;

        ImageButton mBtnRefresh = (ImageButton) mView.findViewById(R.id.btnActionBarRefresh);
        ProgressBar mPrgrsRefresh = (ProgressBar) mView.findViewById(R.id.prgActionBarRefresh);
        if (mBtnRefresh == null || mPrgrsRefresh == null)
            return;

        mBtnRefresh.setVisibility(View.INVISIBLE);
        mBtnRefresh.setLongClickable(true);
        mBtnRefresh.setOnLongClickListener(this);
        mBtnRefresh.setOnClickListener(null);

        mPrgrsRefresh.setVisibility(View.INVISIBLE);

        if (on)
            mPrgrsRefresh.setVisibility(View.VISIBLE);
        else {
            mBtnRefresh.setVisibility(View.VISIBLE);
            mBtnRefresh.setOnClickListener(this);
        }

        MenuItemCompat.setActionView(mnuRefresh, mView);

    }

    @Override
    public void onClick(View button) {
        int id = button.getId();
        if (id == R.id.btnActionBarRefresh) {
            refreshCurrent();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnActionBarRefresh) {
            Toast toast = 	Toast.makeText(parent, getString(R.string.option_refresh), Toast.LENGTH_SHORT);
            // Offsets the toast by the button's own width and height from the top-right corner.
            toast.setGravity(Gravity.TOP | Gravity.RIGHT, view.getWidth(), view.getHeight());
            toast.show();
            return true;
        }
        return false;
    }

    /**
     * Asks the adapter to refresh only the page at the pager's current index; a no-op until
     * createView has set both.
     */
    public void refreshCurrent() {
		if (mPagerAdapter!=null && mPager!=null) {
			mPagerAdapter.refreshPosition(mPager.getCurrentItem());
		}
	}
	
	public ViewPager getmPager() {
		return mPager;
	}
	
	public GTPagerAdapter getmPagerAdapter() {
		return mPagerAdapter;
	}

}

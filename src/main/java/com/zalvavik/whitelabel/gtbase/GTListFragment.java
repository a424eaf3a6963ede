package com.zalvavik.whitelabel.gtbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.GTDataUpdatable;
import com.zalvavik.whitelabel.component.callback.GTListParent;
import com.zalvavik.whitelabel.component.callback.SessionStateListener;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.ui.exception.UIException;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * GTListFragment is a class to make List views easier. Its main functionality
 * is to manage the List + List Adapter. List scrolling, incoming response data
 * as well as updating the UI will be managed on demand with this class.
 * </p>
 * 
 */
public abstract class GTListFragment extends ListFragment implements
		View.OnClickListener, GTDataUpdatable, SessionStateListener, View.OnLongClickListener, 
		SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeLayout;
    protected MenuItem mnuRefresh = null;

	/**
	 * The context from which this fragment is 'attach'ed. This must be set
	 * onAttach.
	 */
	protected GTBaseActivity parent;

	/**
	 * Contains all required logic to handle Handler messages that respond to
	 * back-ground api calls.
	 */
	protected DataUpdateHandler handler;

	/**
	 * True once the data retrieval has been triggered.
	 */
	protected boolean fetchNow = false;

	/**
	 * The parent activity, if it implements GTListParent. It then handles
	 * the selection of list items.
	 */
	protected GTListParent listParent;

	/**
	 * The API used to fetch the pages of the list.
	 */
	protected API api;

	/**
	 * List Employed Logic Flag to fetch from scratch instead of incremental well.
	 */
	private boolean refresh = true;

	/**
	 * Signifies there is a See More Option.
	 */
	private boolean hasSeeMore = true;	
	
	/** 
	 * Used strictly for combined list when no topic is left, and there are notes
	 * still to be shown. 
	 */
	private boolean hasNxtTopic = true;

	/**
	 * True once data has been displayed.
	 */
	private boolean hasFullyLoaded = false;
	
	/**
	 * True if Loading is happening
	 */
	private boolean isLoading = false;

	/**
	 * True while a page asked for by scrolling to the end is on its way; displayData clears it.
	 */
	private boolean isPageLoading = false;

	/**
	 * True if the List initial display is a Photo Gallery.
	 */
	public boolean isPhotoGallery = false;

	public int rowMultiplier = 0;

	/**
	 * <p>
	 * This is set to TRUE whenever the fragment is destroyed.
	 * </p>
	 */
	private boolean isNewlyCreated = true;

	/**
	 * Buffer for the = Number of Items that can still fit to the ListView before
	 * a scroll effectively change would make some items out to the screen.
	 */
	public int lvBuffer = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return createListView(R.layout.list_fragment, inflater, container);
	}

	/**
	 * <p>
	 * This call basically created the List inflate/view. The inflated view will be
	 * assigned to the variable <code>listView</code> which would be pass-best to the
	 * <code>onCreateView</code> method. When Done will return a reference to
	 * <code>listView</code>.
	 * </p>
	 * 
	 * @param listRId
	 *            -- The Drawable Resource for the list View.
	 * @param inflater
	 * @param container
	 * @return <code>View</code>
	 */
	protected View createListView(int listRId, LayoutInflater inflater,
								  ViewGroup container) {
		return createListView(listRId, inflater, container, true);
	}

	/**
	 * <p>
	 * The showOptionsMenu param lets fragment overrides specify
	 * the option menu visibility.
	 * </p>
	 * 
	 * @param listRId
	 * @param inflater
	 * @param container
	 * @param showOptionsMenu
	 * @return
	 */
	protected View createListView(int listRId, LayoutInflater inflater,
								  ViewGroup container, boolean showOptionsMenu) {

		setHasOptionsMenu(showOptionsMenu);		
		View currView = inflater.inflate(listRId, container, false);

		ImageView imgBackground = (ImageView) currView.findViewById(
				R.id.imgLoadingBackground);
		if (imgBackground != null) {
			DisplayUtil.bindResourceImage(
					imgBackground, R.drawable.loading_background, 0, 
					getContext());			
		}

        mSwipeLayout = currView.findViewById(R.id.swpList);
        if (mSwipeLayout != null) {
            mSwipeLayout.setOnRefreshListener(this);
        }

		return currView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.menu_list, menu);
		mnuRefresh = menu.findItem(R.id.mnuRefresh);
		setRefreshIcon(isLoading);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host that is not a GTBaseActivity is reported and parent stays null; later uses of
		// parent then depend on that.
		try {
			parent = (GTBaseActivity) activity;

		} catch (ClassCastException e) {
			App.resolveException(new UIException(
					this.getClass() + ": Error while attaching to parent", e));
		}

		if (parent instanceof GTListParent) {
			this.listParent = (GTListParent) parent;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The screen name is sent here only when the host activity has none of its own.
		if (parent != null && TextUtils.isEmpty(parent.getAnalyticsScreenName()))
			App.sendAnalyticsScreenNameHit(getAnalyticsScreenName());

		// The view is redrawn from the current flags before any setup, so a kept instance shows
		// its last state at once.
		redrawView();

		// Trigger First Time Setup
		if (isNewlyCreated) {
			onNewlyCreated(savedInstanceState);
		}
		// Cleared after the first run so later calls restore instead of reinitialising; onDestroy
		// sets it back to true.
		isNewlyCreated = false; // set to false, subsequent calls will restore
								// rather than reinitialize.
	}

	/**
	 * <p>
	 * Initial call to load data and create adapter, when fragment is just
	 * created and instance state created, with no saved state.
	 * </p>
	 * <p>
	 * This is called when
	 * </p>
	 * <p>
	 * <code>isNewlyCreated</code> = TRUE
	 * </p>
	 * 
	 * @param savedInstanceState
	 */
	protected void onNewlyCreated(Bundle savedInstanceState) {

		handler = new DataUpdateHandler(this);
		// The handler must exist before the API that reports into it; onResume and onPause use the
		// handler, so it must be set here first.
		api = new API(handler, getDataProjectionArray(), useSession());

		// Reset Flags to Default State
		resetFlags();

		if (savedInstanceState != null) {
			// When the saved state holds no usable data, a fresh fetch runs instead.
			if (!restoreFromSavedState(savedInstanceState)) {
				fetchNow = getData();
			}
		} else {
			fetchNow = getData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// handler is set only in onNewlyCreated, so this relies on onActivityCreated having run
		// before resume.
		handler.onResume();

		// A fetch that was refused earlier, for example while logged out, is tried again on every
		// resume.
		if (!fetchNow) {			
			fetchNow = getData();
		} else {
			// Retrieve loading view.
			if (isLoading) {
				View currView = getView();
				if (currView != null) {
					View ltListLoading = currView.findViewById(
							R.id.ltListLoading);
					setLoadingViewVisibility(ltListLoading, View.VISIBLE);
				}
			}
		}		
	}

	@Override
	public void onPause() {
		super.onPause();

		handler.onPause();

		View currView = getView();
		if (currView != null) {
			View ltListLoading = currView.findViewById(R.id.ltListLoading);
			// The loading view is hidden on pause; onResume shows it again if loading was still
			// under way.
			setLoadingViewVisibility(ltListLoading, View.GONE);
		}
	}

	/**
	 * Sub-classes should override this method to provide their own Data
	 * Projection Array for Setting a Default API.
	 * 
	 * @return String[]
	 */
	protected abstract String[] getDataProjectionArray();

	/**
	 * Whether the API needs the session, in which case data is only
	 * retrieved while logged in.
	 * 
	 * @return true
	 */
	protected boolean useSession() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListAdapter adapter = this.getListAdapter();
		// Only a GTListAdapter gives items that can be saved; scroll position and page are saved
		// with them so a restore can go on from the same place.
		if (adapter instanceof GTListAdapter){
			MultiMap listData = prepareSavedDataMap((GTListAdapter) adapter);
			if ( listData != null ){
				outState.putSerializable("data", listData);
			}
			// Keep the List View Scroll States; a fragment whose view is gone (on the back stack)
			// has no list view to ask.
			ListView lv = getView() == null ? null : getListView();
			if (lv != null) {
				outState.putInt("list.firstVisiblePosition", lv.getFirstVisiblePosition());
			}
		}

		outState.putBoolean("list.fetched", fetchNow);
		outState.putBoolean("list.hasSeeMore", hasSeeMore);
		if (api!=null) {
			outState.putInt("list.currentPage", api.getCurrentPage());
		}
	}

	/**
	 * @param adapter is the Adapter containing Data
	 * @return the MultiMap of data in the Adapter
	 */
	protected MultiMap prepareSavedDataMap(GTListAdapter adapter) {
		MultiMap listData = new MultiMap();
		if (adapter != null){
			listData.putList(getString(R.string.key_list), adapter.getItems());
		}
		listData.putBoolean(getString(R.string.key_more), hasSeeMore);
		return listData;
	}

	/**
	 * <p>
	 *     This can be used by child classes to restore from a different data set.
	 * </p>
	 * <p>
	 *     The retrieved data, should be on a key specified by <code>data</code>
	 *     and it is expected to be typed as a <code>MultiMap</code>.
	 * </p>
	 * @param savedInstanceState
	 */
	protected boolean restoreFromSavedState(Bundle savedInstanceState) {
		// Without a list view nothing can be restored, and the caller fetches again.
		final ListView lv = getListView();
		if (lv == null) {
			return false;
		}
		Serializable data = savedInstanceState.getSerializable("data");
		if (data instanceof MultiMap) {
			// This should give the existing adapter
			displayData((MultiMap) data);

			if (savedInstanceState.containsKey("list.firstVisiblePosition")) {
				final int selectionIdx = savedInstanceState.getInt("list.firstVisiblePosition");
				// The selection is posted so it applies after the restored items have been laid
				// out.
				lv.post(new Runnable() {
					@Override
					public void run() {
						lv.setSelection(selectionIdx);
					}
				});
			}

			if (savedInstanceState.containsKey("list.currentPage")) {
				api.setCurrentPage(savedInstanceState.getInt("list.currentPage"));
			}

			// Missing keys read as false, so an older bundle gives no See More and no fetched
			// flag.
			hasSeeMore = savedInstanceState.getBoolean("list.hasSeeMore");
			fetchNow = savedInstanceState.getBoolean("list.fetched");

			return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This method is called when ever a orientaationChange occurs
		// there is a separate method dealing with displaying changes on
		// orientation changes. 
		isNewlyCreated = true;
	}

	protected String getDefaultEmptyText() {
		return getString(R.string.txt_empty);
	}

	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading);
	}

	/**
	 * @return the default number of items per page.
	 */
	protected int getDefaultItemLimit() {
		return getResources().getInteger(
				R.integer.setting_itemlimit_default);
	}

	/**
	 * <p>
	 * Sub-classes override this to retrieve their data.
	 * </p>
	 * <p/>
	 * Data will only be retrieved if the API doesn't use the session,
	 * or if logged in.
	 *
	 * @return <code>boolean</code>
	 */
	protected boolean getData() {
		// A session-free API always counts as fetched; otherwise the fetch counts only when logged
		// in.
		if (!api.isUseSession()) {
			return true;
		}
		// else, check if you are logged in.
		return AppSession.isLoggedIn();
	}

	/**
	 * Sub-Classes should override this method and return a new adaptr.
	 */
	protected abstract GTListAdapter getNewAdapter(List<MultiMap> data);

	protected GTListAdapter getNewAdapter() {
		return getNewAdapter(new ArrayList<MultiMap>());
	}

	/**
	 * <p>
	 * Redraws the view according to the displayed status.
	 * </p>
	 *
	 */
	protected void redrawView() {
		String emptyText;
		if (hasFullyLoaded) {
			hideLoadingAnimation();
			emptyText = getDefaultEmptyText();

			if (mSwipeLayout != null) {
				mSwipeLayout.setRefreshing(false);
			}
		} else {
			// The list stays hidden behind the loading view until data has been displayed once.
			showLoadingAnimation(); // Do not show "No Available Data"
									// message while pages is still loading
			emptyText = "";
		}
		showSeeMoreFooter(hasSeeMore);
		// The empty view must show an empty string while loading, or the no-data text appears
		// before the first page arrives.
		setEmptyText(emptyText); // text Must Be an Empty String if data is
									// still retrieving; Or else the No item
									// appears.
	}

	/**
	 * This is what displays the Empty Text to display when there is no data
	 * available. <code>displayData</code> will be called at least 1X.
	 * 
	 * @param emptyText
	 */
	protected void setEmptyText(String emptyText) {
		ListView lsList = getListView();
		if (lsList != null) {
			TextView txtEmpty = (TextView) lsList.getEmptyView();
			if (txtEmpty != null) {
				txtEmpty.setText(emptyText);
			}
		}
	}

	protected void setListViewVisibility(int visible) {
		ListView lsList = getListView();
		if (lsList != null) {
			lsList.setVisibility(visible);
		}
	}

	protected void setLoadingViewVisibility(View currView, int visibility) {

		ViewGroup ltListLoading = (ViewGroup) currView.findViewById(R.id.ltListLoading);
		if (ltListLoading != null) {
			ltListLoading.setVisibility(visibility);
		}

	}

	/**
	 * Shows the loading view and hides the list while data is retrieving.
	 */
	protected void showLoadingAnimation() {
		setRefreshIcon(true);
		setListViewVisibility(View.GONE);

		View currView = getView();
		if (currView != null) {
			View ltListLoading = currView.findViewById(R.id.ltListLoading);
			setLoadingViewVisibility(ltListLoading, View.VISIBLE);

		}
		isLoading = true;
	}

	/**
	 * Hide the refreshing view overlay thing. This method is normally used from
	 * EVerytime that there is data, and the screen must be enabled.
	 * 
	 */
	protected void hideLoadingAnimation() {
		isLoading = false;
		setRefreshIcon(false);
		setListViewVisibility(View.VISIBLE);

		View currView = getView();
		if (currView != null) {
			View ltListLoading = currView.findViewById(R.id.ltListLoading);
			setLoadingViewVisibility(ltListLoading, View.GONE);
		}
	}

	/**
	 * Call this when you want to show or remove the see more option of the
	 * Fragments ListView
	 * 
	 * @param showMore
	 *            boolean. TRUE if loading footer will be displayed. FALSE
	 *            otherwise.
	 */
	protected void showSeeMoreFooter(boolean showMore) {
		ListView lsGameList = getListView();

		if (lsGameList != null) {
			// The footer is found by id, so it is added at most once and removed only when
			// present.
			ViewGroup ltSeeMore = (ViewGroup) lsGameList.findViewById(R.id.rltLoadMore);

			try {
				if (showMore) {

					if (ltSeeMore == null) {
						View loadMore = makeSeeMoreFooter(
								parent.getLayoutInflater());
						lsGameList.addFooterView(loadMore);
					}

				} else {
					if (ltSeeMore != null) {
						lsGameList.removeFooterView(ltSeeMore);
					}
				}
			} catch (ClassCastException e) {
				App.resolveException(new UIException(
						"Failed attaching/removing footer view from list"));
			}
		}
	}

	/**
	 * <p>
	 * Makes the footer with the specific layout inflater.
	 * </p>
	 * 
	 */
	protected RelativeLayout makeSeeMoreFooter(
			LayoutInflater layoutInflater) {

		RelativeLayout loadMore = (RelativeLayout) layoutInflater
				.inflate(R.layout.load_more, null);
		if (loadMore == null) {
			return loadMore;
		}

		TextView txtLoadingMore = (TextView) loadMore
				.findViewById(R.id.txtLoadingMore);
		if (txtLoadingMore != null) {
			txtLoadingMore.setText(getDefaultLoadingText());
		}
		
		return loadMore;
	}

	/*
	 * Shows either the refresh button or its progress bar in the action bar.
	 */
    protected void setRefreshIcon(Boolean on) {

		if (mnuRefresh == null)
			return;

	    View mView = MenuItemCompat.getActionView(mnuRefresh);
	    if (mView == null)
	    	return;

	    ImageButton mBtnRefresh = (ImageButton) mView.findViewById(R.id.btnActionBarRefresh);
	    ProgressBar mPrgrsRefresh = (ProgressBar) mView.findViewById(R.id.prgActionBarRefresh);
	    // All three views must exist; otherwise the icon is left as it is.
	    if (mBtnRefresh == null || mPrgrsRefresh == null)
	    	return;

	    // Both views are hidden first, then only one is shown: the progress bar while loading, or
	    // the clickable button when idle.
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

	/**
	 * The flags are reset before loading so the first page arrives with refresh set and replaces
	 * the adapter.
	 */
	public void refresh() {
		resetFlags();
		loadPage();
		showLoadingAnimation();
	}
	
	/**
	 * @see GTListFragment#loadPage(int)
	 */
	protected void loadPage() {
		loadPage(0);
	}

	/**
	 * <p>
	 * This is called from OnSrollListener, when the user has scrolled to the
	 * bottom of a ListView, and that there are more items to be displayed.</p>
	 * 
	 * <p>Sub-Classes should override this method should they wish to customize
	 * the page loader and use another means to get data, or if they used caching
	 * or some other method of updating the data-set.</p>
	 * 
	 * @param pageNumber
	 *            the page to load; 0 or less keeps the current page.
	 * 
	 */
	protected void loadPage(int pageNumber) {
		
		// A page number of 0 or less keeps the current page, so loadPage() repeats the same page.
		if (pageNumber > 0) {
			api.setCurrentPage(pageNumber);
		}
		fetchNow = getData(); // new attempt to call for the new page numeber
								// when this happens        
				
	}
	
	/**
	 * <p>
	 * Specifies the default order of the Boolean flag processes to restore
	 * the List View to its default settings when refreshed or re-sorted.
	 * </p>
	 * 
	 */
	protected void resetFlags() {
		fetchNow = false;
		if (api!=null){
			// Paging starts again from page 1 at the default page size; skipped before the API
			// exists.
			api.setCurrentPage(1);
			api.setPageLimit(getDefaultItemLimit());
		}
		refresh = true;
		hasSeeMore = true;
		hasFullyLoaded = false;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position,
								long id) {
		super.onListItemClick(list, view, position, id);

		// Taken from the list by position, which counts the header and footer rows (they give
		// null); a null item is ignored.
		MultiMap currentItem =
				(MultiMap) list.getItemAtPosition(position);
		if (currentItem != null) {
			try {
				if (listParent == null) {
					throw new NegligentParentException();
				}

				listParent.onListItemSelected(currentItem);

			} catch (NegligentParentException e) {
				// With no GTListParent attached, the fragment's own selection handler is used.
				onListItemSelected(currentItem);
			}
		}

	}

	protected abstract void onListItemSelected(MultiMap data);

	@Override
	public void onClick(View button) {
		int btnId = button.getId();
		if (btnId == R.id.btnSeeMore) {
			// The button is hidden so a second tap cannot ask for the same page twice.
			button.setVisibility(View.INVISIBLE);

			// Increment current Page in View
			loadPage(api.incrementCurrentPage());

		} else if (btnId == R.id.btnActionBarRefresh) {
			refresh();
		}
	}

	@Override
	public boolean onLongClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btnActionBarRefresh) {
			Toast toast = 	Toast.makeText(parent, getString(R.string.option_refresh), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.RIGHT, view.getWidth(), view.getHeight());
			toast.show();
			return true;
		}
		return false;
	}

	@Override
	public void displayData(MultiMap data) {
		final ListView lsGameList = getListView();
		if (lsGameList == null) {
			return;
		}
		isPageLoading = false;

		List<MultiMap> itemList = data.getList(getString(R.string.key_list));
		if (itemList == null) {
			itemList = new ArrayList<MultiMap>();
		}

		// Set List Adapter
		if (refresh) {
			setListAdapter(getNewAdapter());
		}

		// Cleared so that later pages append to the current adapter until resetFlags sets it
		// again.
		refresh = false; // Set back refresh flag for updated data
		hasSeeMore = data.getBoolean(getString(R.string.key_more));
		hasFullyLoaded = true;

		ListAdapter adapter = getListAdapter();

		// Nothing arrived and nothing is shown. If the server says there is no more, the empty
		// hook runs; otherwise the next page is fetched so an empty page in the middle does not
		// stop loading. A GTListAdapter gets that page from the short-page check below, so it is
		// asked for only once.
		if (itemList.isEmpty() && (adapter==null || adapter.isEmpty())) {
			if (!hasSeeMore) {
				onEmptyListRetrieved();
			} else if (!(adapter instanceof GTListAdapter)) {
				// Incrementally load page;
				loadPage(api.incrementCurrentPage());
			}
		}

		// If ListAdapter is null, then it's safe to assume that displayData is
		// being called for the first time. and that there is a need to create a
		// the listAdapter.
		if (adapter instanceof GTListAdapter) {
			//
			// SyncAdd New Items to List
			//
			final GTListAdapter gtAdapter = ((GTListAdapter) adapter);
			final List<MultiMap> newItems = itemList;

			int itemsReceived = gtAdapter.getCount() + newItems.size();
			// The adapter count plus this batch is under one page, e.g. 0 + 7 < 10, so the next
			// page is asked for at once instead of waiting for a scroll that a short list cannot
			// make.
			if (itemsReceived < getDefaultItemLimit() && hasSeeMore) {
				loadPage(api.incrementCurrentPage());
			}

			// Update ListView First Time.
			lsGameList.post(new Runnable() {
				@Override
				public void run() {
					gtAdapter.addItems(newItems);
					redrawView();
				}
			});

		} else {
			setListAdapter(getNewAdapter(itemList));
			// used to refresh UI
			redrawView();
		}

		// Load the next page once the list is scrolled to its end.
		lsGameList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (getListView() == null || getListAdapter() == null) {
					return;
				}

				if (scrollState == SCROLL_STATE_IDLE) {
					// Header and footer rows are subtracted so the last visible position compares
					// against data rows only; with one header, one footer and 20 items, position
					// 21 minus 2 is 19, which reaches count - 1 and loads the next page.
					if (getListView().getLastVisiblePosition()
							- getListView().getHeaderViewsCount()
							- getListView().getFooterViewsCount() >= (getListAdapter()
							.getCount() - 1)
							&& hasSeeMore && !isPageLoading) {
						isPageLoading = true;
						loadPage(api.incrementCurrentPage());
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * <p>
	 * Stub, gets called when a empty list is retrieved, when you wish
	 * to customize a list fragments behavior when a list is empty, override
	 * this method.
	 * </p>
	 * 
	 */
	protected void onEmptyListRetrieved() {
	}

	@Override
    public void handleException(Exception e) {
        App.resolveException(GTException.wrapException(e));

        // Hide the loading icons
        displayData(getEmptyListMap());
    }

	@Override
	public void handleAPIError(int errCode, String errMsg) {
		
		// Code 500 is not passed to the app error handler; every error still ends with an empty,
		// no-more page so the loading view is hidden.
		if (errCode != 500) {			
			App.resolveAPIError(errCode, errMsg);
		}
		
		// Hide the loading icons
		displayData(getEmptyListMap());
	}

	@Override
	public void onSessionStateChange(AppSession.State state, Exception exception,
                                     AppSession.SessionType type) {
		if (!fetchNow) {
			fetchNow = getData();
		}
	}

	private MultiMap getEmptyListMap() {
		MultiMap result = new MultiMap();

		ArrayList<MultiMap> list = new ArrayList<MultiMap>();

		result.putList(getString(R.string.key_list), list);
		result.putBoolean(getString(R.string.key_more), false);

		return result;
	}
	
	protected void gotoActivity(Class<? extends Activity> activityClass) {
		gotoActivity(activityClass, null);
	}
	
	protected void gotoActivity(Class<? extends Activity> activityClass, Bundle extras) {
		gotoActivity(activityClass, extras, false, 0);
	}
	
	protected void gotoActivity(Class<? extends Activity> activityClass, int resultCode) {
		gotoActivity(activityClass, null, true, resultCode);
	}
	
	protected void gotoActivity(Class<? extends Activity> activityClass,
								Bundle extras, boolean forResult, int resultCode) {
		
		Intent intent = new Intent(parent, activityClass);
		
		if (extras != null) {
			intent.putExtras(extras);
		}
		
		if(forResult){
			startActivityForResult(intent, resultCode);
		}else{
			startActivity(intent);
		}		
	}
	
	/**
	 * The activity this fragment is attached to, or null when it is not attached.
	 */
	protected FragmentActivity getLifecycleActivity() {
		return getActivity();
	}

	protected String[] getStringArray(int resid) {
		return getResources().getStringArray(resid);
	}
	
	protected String getQuantityString(int resid, int quantity, Object... formatArgs) {
		return getResources().getQuantityString(resid, quantity, formatArgs);		
	}
	
	/**
	 * <p>
	 * Simple way to determine if an Object is an instance of <code>Integer</code>
	 * and if that object is being considered to be returned from 
	 * <code>getItem</code> method of the <code>getListAdapter</code>
	 * </p>
	 * 
	 * @param obj Any Object that is being considered to be returned
	 * @return true if the passed in object is an instance of Integer
	 * 
	 */
	protected boolean isListItem(Object obj) {
		return (obj instanceof Integer);
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public void setHasFullyLoaded(boolean hasFullyLoaded) {
		this.hasFullyLoaded = hasFullyLoaded;
	}

	public void setHasSeeMore(boolean hasSeeMore) {
		this.hasSeeMore = hasSeeMore;
	}	

	
	@Override
	public void setListAdapter(ListAdapter listAdapter) {
		// A non-null adapter gets the See More footer before it is set, so the footer is in place
		// when the list binds.
		if (listAdapter != null){
			showSeeMoreFooter(true);
		}
		super.setListAdapter(listAdapter);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends ListAdapter> T getTypedListAdapter() {
		return (T) super.getListAdapter();
	}

	/**
	 * <strong>Why needed hasNxtTopic?</strong>
	 * hasSeeMore only specifies whether the next page should be loaded.
	 * A combined list loads its topics one by one, and may have no next
	 * topic while there are still notes to be shown.
	 * Combined List needs to differentiate the two
	 */
	public boolean isHasNxtTopic() {
		return hasNxtTopic;
	}

	public void setHasNxtTopic(boolean hasNxtTopic) {
		this.hasNxtTopic = hasNxtTopic;
	}

	public boolean isHasSeeMore() {
		return hasSeeMore;
	}

	@Override
	public void onRefresh(){
		refresh();
	}

	protected String getAnalyticsScreenName() {
		return null;
	}
}

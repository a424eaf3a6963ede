/*
 * Shows a list of challenges in one of three modes picked from how the screen was started: a
 * keyword search, the current user's accepted challenges, or bookmarks. Static builders put a
 * scope, a scope id and mode flags into a Bundle. unpackParamBundle reads those keys back, and
 * onSaveInstanceState writes them again so a recreated screen keeps its mode. onCreate sets the
 * action bar title in steps, and each later match replaces the earlier one: search keywords first,
 * then the accepts or bookmarks title, then any static topic title.
 */
package com.zalvavik.whitelabel.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

public class ChallengeListActivity extends GTListActivity {
	protected String keywords = null;
	/**
	 * isSearch is set only in onCreate from the intent and is never written to the saved state;
	 * the other two flags come from the parameter or saved bundle.
	 */
	protected boolean isSearch = false, isAccepts = false, isBookmarks = false;
	private final static String KEY_ACCEPTS  = "accepts";
	private final static String KEY_BOOKMARKS  = "bookmarks";
	private final static String KEY_KEYWORDS = "keywords";
	/**
	 * Because the field is static, a title given to setTopicTitle applies to every later instance
	 * in the process until it is set again.
	 */
	protected static String topicTitle;
	
	@Override
	protected String getAnalyticsScreenName() {
		// Only the accepts mode reports a screen name; search, bookmarks and plain lists return
		// null.
		if (isAccepts())
			return getString(R.string.analytics_key_view_todo);
		else 
			return null;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);        
        // Handle search event
        final Intent intent = getIntent();
        // A search arrives either as the platform search action, with the query under
        // SearchManager.QUERY, or as any intent carrying a searchKey extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) || (intent.getExtras() != null && intent.getExtras().containsKey("searchKey") )) {
        	isSearch = true; 
        	
        	// Get the person's new search key from the intent
        	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        		keywords = intent.getStringExtra(SearchManager.QUERY);
        	} else if (intent.getExtras()!=null)
        		keywords = intent.getExtras().getString("searchKey");
        	else
        		keywords = "";
        	// Set new search data
            setScopeType(APIConnector.ListScope.BUNDLE);
            // Searches are scoped to the app bundle, whose numeric id is passed on as a string.
            setScopeId(String.valueOf(App.getBundleId()));
            
            // Update title
            setABTitle(keywords);
        }
        
        // Update title 
		if (isAccepts()) {
			setABTitle(getString(R.string.title_accepts));
		} else if (isBookmarks()) {
			setABTitle(getString(R.string.title_bookmarks));
		}
		// This check runs last, so a topic title replaces both the search keywords and the accepts
		// or bookmarks title.
		if (topicTitle != null) {
			setABTitle(topicTitle);
		}
        if (App.isWatermarkEnabled()) {
	        TextView wm = (TextView) findViewById(R.id.watermark);
	        if (wm != null) {
				// The watermark text is filled with the active session's user id; if the layout
				// has no watermark view, this step is skipped without error.
				wm.setText(String.format(getResources().getString(R.string.txt_watermark), App.getActiveSession().getUserId()));
				wm.setVisibility(View.VISIBLE);
			}
        }
    }
    
	public static void setTopicTitle(String topicTitle) {
		ChallengeListActivity.topicTitle = topicTitle;
	}
    
	public static Bundle generateParameterBundleForAccepts() {
		// Accepted challenges are always scoped to the current user.
		Bundle bundle = GTListActivity.generateParameterBundle(APIConnector.ListScope.USER, AppSession.curUserId());
        bundle.putBoolean(KEY_ACCEPTS, true);
		return bundle;
	}
	
	public static Bundle generateParameterBundleForBookmarks(APIConnector.ListScope listScope, String scopeId) {
		Bundle bundle = GTListActivity.generateParameterBundle(listScope, scopeId);
        bundle.putBoolean(KEY_BOOKMARKS, true);
		return bundle;
	}
	
	public static Bundle generateParameterBundle(APIConnector.ListScope listScope, String scopeId, String keywords) {
        Bundle bundle = GTListActivity.generateParameterBundle(listScope, scopeId);
        bundle.putString(KEY_KEYWORDS, keywords);
        return bundle;
    }
	
	@Override
    protected boolean unpackParamBundle(Bundle bundle) {
    	// If the base class rejects the bundle, none of this class's keys are read. A missing
    	// boolean key reads as false, and keywords change only when their key is present.
    	if (!super.unpackParamBundle(bundle)) return false;
       
    	isAccepts = bundle.getBoolean(KEY_ACCEPTS);
    	isBookmarks = bundle.getBoolean(KEY_BOOKMARKS);
        if (bundle.containsKey(KEY_KEYWORDS))
        	keywords = bundle.getString(KEY_KEYWORDS);
        	
        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // The menu is inflated only for searches; returning false otherwise keeps the options menu
	    // from showing.
	    if (isSearch) getMenuInflater().inflate(R.menu.menu_project, menu);
	    return isSearch;
	}
	
	// Handle with option menu stuff
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.option_search_challenges:
	            onSearchRequested();
	            return true;
	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    protected void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);        
    	bundle.putBoolean(KEY_ACCEPTS, isAccepts);
    	bundle.putBoolean(KEY_BOOKMARKS, isBookmarks);
    	// Keywords are written only when set, so a restored bundle without the key leaves the
    	// field unchanged in unpackParamBundle.
    	if (keywords != null)
    		bundle.putString(KEY_KEYWORDS, keywords);
	}
	
	@Override
	protected void setupFragments(FragmentManager fm){
		super.setupFragments(fm);
		// The layout is applied after the base class has set up its fragments.
		setContentView(R.layout.challenge_list);
	}
	
	@Override
	public void onListItemSelected(MultiMap item) throws NegligentParentException {
		// Item selection is never handled here: every call throws.
		throw new NegligentParentException();
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	public boolean isAccepts() {
		return isAccepts;
	}

	public void setAccepts(boolean isAccepts) {
		this.isAccepts = isAccepts;
	}

	public boolean isBookmarks() {
		return isBookmarks;
	}

	public void setBookmarks(boolean isBookmarks) {
		this.isBookmarks = isBookmarks;
	}
}

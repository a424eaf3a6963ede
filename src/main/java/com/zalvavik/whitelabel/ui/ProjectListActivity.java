package com.zalvavik.whitelabel.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * Project list screen for a scope (the master's projects, for example). Its search option opens
 * the system search; started by that search it lists the master's projects that match the words.
 */
public class ProjectListActivity extends GTListActivity {
	protected String keywords = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			keywords = intent.getStringExtra(SearchManager.QUERY);
			setScopeType(APIConnector.ListScope.MASTER);
			setScopeId(String.valueOf(App.getMasterId()));
			setABTitle(keywords);
		} else {
			setABTitle(getString(R.string.title_projects));
		}
	}

	@Override
	protected void setupFragments(FragmentManager fm) {
		super.setupFragments(fm);
		setContentView(R.layout.list_project);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_project_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.option_search_projects) {
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemSelected(MultiMap item) throws NegligentParentException {
		// The fragment opens the project itself.
		throw new NegligentParentException();
	}

	public String getKeywords() {
		return keywords;
	}
}

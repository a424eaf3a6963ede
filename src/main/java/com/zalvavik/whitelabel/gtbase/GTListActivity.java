package com.zalvavik.whitelabel.gtbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.callback.GTListParent;
import com.zalvavik.whitelabel.constant.C;

/**
 * Base of the activities that host lists. The scope of the lists (type and id) comes with the
 * parameter bundle made by <code>generateParameterBundle</code>, and is kept across a restart.
 */
public abstract class GTListActivity extends GTBaseActivity implements GTListParent {

	protected APIConnector.ListScope scopeType;
	protected String scopeId;
	protected String listSubtitle;

	/**
	 * Set by screens that are opened from outside their usual path: Up then only closes the
	 * screen.
	 */
	protected boolean ignoreNavUp = false;

	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId) {
		Bundle paramBundle = new Bundle();
		paramBundle.putSerializable(C.bundleKey.list.scopeType, scopeType);
		paramBundle.putString(C.bundleKey.list.scopeId, scopeId);
		return paramBundle;
	}

	/**
	 * @param listSubtitle shown under the title, when not null
	 */
	public static Bundle generateParameterBundle(APIConnector.ListScope scopeType, String scopeId,
			String listSubtitle) {
		Bundle paramBundle = generateParameterBundle(scopeType, scopeId);
		paramBundle.putString(C.bundleKey.title, listSubtitle);
		return paramBundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (listSubtitle != null) {
				getSupportActionBar().setSubtitle(listSubtitle);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Without a parent activity in the manifest, Up closes the screen.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null && !ignoreNavUp) {
				NavUtils.navigateUpTo(this, upIntent);
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the scope; a missing bundle is refused.
	 */
	@Override
	protected boolean unpackParamBundle(Bundle paramBundle) {
		if (!super.unpackParamBundle(paramBundle)) {
			return false;
		}
		if (paramBundle.containsKey(C.bundleKey.list.scopeType)) {
			scopeType = (APIConnector.ListScope) paramBundle.getSerializable(C.bundleKey.list.scopeType);
		}
		if (paramBundle.containsKey(C.bundleKey.list.scopeId)) {
			scopeId = paramBundle.getString(C.bundleKey.list.scopeId);
		}
		if (paramBundle.containsKey(C.bundleKey.title)) {
			listSubtitle = paramBundle.getString(C.bundleKey.title);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(C.bundleKey.list.scopeType, scopeType);
		outState.putString(C.bundleKey.list.scopeId, scopeId);
		outState.putString(C.bundleKey.title, listSubtitle);
	}

	/**
	 * Sub-classes set their layout and fill <code>fragments</code> after calling this.
	 */
	@Override
	protected void setupFragments(FragmentManager fm) {
	}

	@Override
	public APIConnector.ListScope getScopeType() {
		return scopeType;
	}

	public void setScopeType(APIConnector.ListScope scopeType) {
		this.scopeType = scopeType;
	}

	@Override
	public String getScopeId() {
		return scopeId;
	}

	public void setScopeId(String scopeId) {
		this.scopeId = scopeId;
	}
}

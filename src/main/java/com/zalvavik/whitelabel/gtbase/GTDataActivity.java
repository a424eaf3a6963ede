package com.zalvavik.whitelabel.gtbase;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;

/**
 * Base of the activities that show one object. The object's id comes with the parameter bundle
 * made by <code>GTDetailActivity.generateParameterBundle</code>, under <code>R.string.key_id</code>,
 * and is kept across a restart.
 */
public abstract class GTDataActivity extends GTBaseActivity implements View.OnClickListener {

	private String objectId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (savedInstanceState != null) {
			restoreFromSavedState(savedInstanceState);
		}
	}

	@Override
	protected boolean unpackParamBundle(Bundle paramBundle) {
		if (!super.unpackParamBundle(paramBundle)) {
			return false;
		}
		String id = paramBundle.getString(getString(R.string.key_id));
		if (id != null) {
			objectId = id;
		}
		return true;
	}

	/**
	 * Called from onCreate with the saved state, when there is one; the id is already read from
	 * it by unpackParamBundle.
	 *
	 * @return true when the state was restored
	 */
	protected boolean restoreFromSavedState(Bundle inState) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(getString(R.string.key_id), objectId);
	}

	/**
	 * Sets the layout of <code>getContentViewResourceId</code>, unless it is 0; sub-classes then
	 * fill <code>fragments</code>.
	 */
	@Override
	protected void setupFragments(FragmentManager fm) {
		int layoutId = getContentViewResourceId();
		if (layoutId != 0) {
			setContentView(layoutId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen, unless a sub-class handles it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
	}

	public String getObjectId() {
		return objectId;
	}

	protected abstract String[] getDataProjectionArray();

	/**
	 * @return the layout set by setupFragments, or 0 when the sub-class sets its own
	 */
	protected abstract int getContentViewResourceId();
}

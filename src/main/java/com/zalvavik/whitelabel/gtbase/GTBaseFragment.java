package com.zalvavik.whitelabel.gtbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.ui.exception.UIException;

/**
 * Base of the fragments that are not lists: it keeps the host activity as <code>parent</code>,
 * sends the screen name, and offers the navigation helpers of the list fragments.
 */
public abstract class GTBaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * The activity this fragment is attached to, set onAttach.
	 */
	protected GTBaseActivity parent;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			parent = (GTBaseActivity) activity;

		} catch (ClassCastException e) {
			App.resolveException(new UIException(
					this.getClass() + ": Error while attaching to parent", e));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// As in GTListFragment, the screen name is sent here only when the host has none.
		if (parent != null && TextUtils.isEmpty(parent.getAnalyticsScreenName()))
			App.sendAnalyticsScreenNameHit(getAnalyticsScreenName());
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * The activity this fragment is attached to, or null when it is not attached.
	 */
	protected FragmentActivity getLifecycleActivity() {
		return getActivity();
	}

	protected void gotoActivity(Class<? extends Activity> activityClass) {
		gotoActivity(activityClass, null);
	}

	protected void gotoActivity(Class<? extends Activity> activityClass, Bundle extras) {
		gotoActivity(activityClass, extras, false, 0);
	}

	protected void gotoActivity(Class<? extends Activity> activityClass,
								Bundle extras, boolean forResult, int requestCode) {

		Intent intent = new Intent(getActivity(), activityClass);

		if (extras != null) {
			intent.putExtras(extras);
		}

		if (forResult) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
	}

	protected String[] getStringArray(int resid) {
		return getResources().getStringArray(resid);
	}

	protected String getQuantityString(int resid, int quantity, Object... formatArgs) {
		return getResources().getQuantityString(resid, quantity, formatArgs);
	}

	protected String getAnalyticsScreenName() {
		return null;
	}
}

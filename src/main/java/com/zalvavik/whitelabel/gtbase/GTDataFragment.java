package com.zalvavik.whitelabel.gtbase;

import android.app.Activity;
import android.os.Bundle;

import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.GTDataUpdatable;
import com.zalvavik.whitelabel.component.callback.SessionStateListener;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.session.AppSession;

/**
 * Base of the fragments that show one object from the server. The request is sent through
 * <code>api</code> by <code>getData</code>, and its reply comes back to <code>displayData</code>.
 * As in GTListFragment, <code>fetchNow</code> is true once the request went out, and a refused
 * request (for example while logged out) is tried again on resume and on a session change.
 */
public abstract class GTDataFragment extends GTBaseFragment implements GTDataUpdatable,
		SessionStateListener {

	protected DataUpdateHandler handler;

	protected API api;

	/**
	 * The key names of the projection, in order; set back to the first key on each displayData.
	 */
	protected ProjectionList fields;

	/**
	 * The data last displayed.
	 */
	protected MultiMap data;

	/**
	 * The host, when it is a GTDataActivity: it gives the id of the object to show.
	 */
	protected GTDataActivity detailParent;

	protected boolean fetchNow = false;

	private String[] projection;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (parent instanceof GTDataActivity) {
			detailParent = (GTDataActivity) parent;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		projection = getDataProjectionArray();
		fields = new ProjectionList(projection, 0);
		handler = new DataUpdateHandler(this);
		api = new API(handler, projection);

		fetchNow = getData();
	}

	@Override
	public void onResume() {
		super.onResume();

		handler.onResume();
		if (!fetchNow) {
			fetchNow = getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		handler.onPause();
	}

	protected abstract String[] getDataProjectionArray();

	/**
	 * Sub-classes override this to send their request, when it returns true. Data is only
	 * retrieved if the API doesn't use the session, or if logged in.
	 */
	protected boolean getData() {
		return !api.isUseSession() || AppSession.isLoggedIn();
	}

	@Override
	public void displayData(MultiMap data) {
		this.data = data;
		fields = new ProjectionList(projection, 0);
	}

	@Override
	public void handleException(Exception e) {
		App.resolveException(GTException.wrapException(e));
	}

	@Override
	public void handleAPIError(int errCode, String errMsg) {
		App.resolveAPIError(errCode, errMsg);
	}

	@Override
	public void onSessionStateChange(AppSession.State state, Exception exception,
									 AppSession.SessionType type) {
		if (!fetchNow) {
			fetchNow = getData();
		}
	}
}

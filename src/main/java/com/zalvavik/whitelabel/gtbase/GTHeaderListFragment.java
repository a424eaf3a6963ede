package com.zalvavik.whitelabel.gtbase;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.GTDataUpdatable;
import com.zalvavik.whitelabel.component.model.MultiMap;

/**
 * A list with a header above its rows. The header layout (<code>getHeaderLayoutId</code>) is
 * added to the list once; its data is shown by <code>displayHeaderData</code>, from the initial
 * data given to the fragment and from the replies of <code>headerApi</code>.
 */
public abstract class GTHeaderListFragment extends GTListFragment {

	/**
	 * The API used to fetch the header object; its replies go to displayHeaderData.
	 */
	protected API headerApi;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (hasHeader()) {
			ListView list = getListView();
			// Found by id, so the header is added only once.
			if (list.findViewById(getHeaderLayoutElementId()) == null) {
				View header = getLayoutInflater().inflate(getHeaderLayoutId(), list, false);
				list.addHeaderView(header, null, false);
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onNewlyCreated(Bundle savedInstanceState) {
		headerApi = new API(new DataUpdateHandler(new GTDataUpdatable() {
			@Override
			public void displayData(MultiMap data) {
				displayHeaderData(data);
			}

			@Override
			public void handleException(Exception exception) {
				GTHeaderListFragment.this.handleException(exception);
			}

			@Override
			public void handleAPIError(int code, String message) {
				GTHeaderListFragment.this.handleAPIError(code, message);
			}
		}), getHeaderDataProjectionArray());

		MultiMap initialData = getHeaderListInitialData();
		if (initialData != null) {
			displayHeaderData(initialData);
		}

		super.onNewlyCreated(savedInstanceState);
	}

	protected boolean hasHeader() {
		return getHeaderLayoutId() != 0;
	}

	/**
	 * The list rows are read with the header's projection unless a sub-class gives its own.
	 */
	@Override
	protected String[] getDataProjectionArray() {
		return getHeaderDataProjectionArray();
	}

	public String[] getHeaderDataProjectionArray() {
		return null;
	}

	public void displayHeaderData(MultiMap data) {
	}

	/**
	 * @return the layout of the header, or 0 for none
	 */
	public int getHeaderLayoutId() {
		return 0;
	}

	/**
	 * @return the id of the header layout's root view
	 */
	public int getHeaderLayoutElementId() {
		return 0;
	}

	/**
	 * @return header data to show before the server answers, or null
	 */
	public MultiMap getHeaderListInitialData() {
		return null;
	}
}

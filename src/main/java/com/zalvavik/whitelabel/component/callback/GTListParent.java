package com.zalvavik.whitelabel.component.callback;

import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * The host of a list fragment: it gives the scope of the list, its title, and handles the
 * selection of a row unless it throws {@link NegligentParentException}.
 */
public interface GTListParent {

	APIConnector.ListScope getScopeType();

	String getScopeId();

	void setABTitle(String title);

	void onListItemSelected(MultiMap item) throws NegligentParentException;
}

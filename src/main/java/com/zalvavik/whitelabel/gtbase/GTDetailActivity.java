package com.zalvavik.whitelabel.gtbase;

import android.os.Bundle;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;

/**
 * Base of the activities that show the details of one object, opened with the bundle made by
 * <code>generateParameterBundle</code>.
 */
public abstract class GTDetailActivity extends GTDataActivity {

	public static Bundle generateParameterBundle(String objectId) {
		Bundle paramBundle = new Bundle();
		paramBundle.putString(App.getContext().getString(R.string.key_id), objectId);
		return paramBundle;
	}

	@Override
	protected String[] getDataProjectionArray() {
		return new String[0];
	}

	@Override
	protected int getContentViewResourceId() {
		return 0;
	}
}

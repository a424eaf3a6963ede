package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;

import com.zalvavik.whitelabel.component.model.MultiMap;

import java.util.List;

/**
 * The challenge rows of a list that has a header above them. The list view adds the header, so
 * the rows and their positions are those of ChallengeAdapter.
 */
public class ChallengeHeaderListAdapter extends ChallengeAdapter {

	public ChallengeHeaderListAdapter(Context context, int rowLayoutResId, List<MultiMap> items, String[] fieldNames,
			View.OnClickListener onClickListener) {
		super(context, rowLayoutResId, items, fieldNames, onClickListener);
	}
}

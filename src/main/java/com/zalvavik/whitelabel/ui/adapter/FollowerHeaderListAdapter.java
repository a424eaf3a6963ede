package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;

import com.zalvavik.whitelabel.component.model.MultiMap;

import java.util.List;

/**
 * Follower adapter for a list that has a header row above its items.
 */
public class FollowerHeaderListAdapter extends FollowerAdapter {

	public FollowerHeaderListAdapter(
		Context context,
		int rowLayoutResId,
		List<MultiMap> items,
		String[] fieldNames,
		View.OnClickListener onClickListener
	) {
		super(context, rowLayoutResId, items, fieldNames, onClickListener);
	}
}

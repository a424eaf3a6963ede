package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;

import com.zalvavik.whitelabel.component.model.MultiMap;

import java.util.List;

/**
 * Achievement grid for a list that has a header row above its grid rows.
 */
public class AchievementHeaderListGridAdapter extends AchievementGridAdapter {

	public AchievementHeaderListGridAdapter(
		Context context,
		int cellLayoutResId,
		List<MultiMap> items,
		String[] fieldNames,
		View.OnClickListener onClickListener,
		int itemsPerRow
	) {
		super(context, cellLayoutResId, items, fieldNames, onClickListener, itemsPerRow);
	}
}

package com.zalvavik.whitelabel.component.model;

import android.util.SparseArray;
import android.view.View;

import com.zalvavik.whitelabel.R;

/**
 * Finds the child views of a list row and keeps them on the row, so a recycled row looks each
 * view up only once.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> holder = (SparseArray<View>) view.getTag(R.id.view_holder);
		if (holder == null) {
			holder = new SparseArray<>();
			view.setTag(R.id.view_holder, holder);
		}
		View child = holder.get(id);
		if (child == null) {
			child = view.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}

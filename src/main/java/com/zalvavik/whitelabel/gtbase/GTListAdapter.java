package com.zalvavik.whitelabel.gtbase;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;

import java.util.List;

/**
 * Base of the list adapters: one row per MultiMap item, inflated from the row layout. Sub-classes
 * read their key names from <code>fields</code>, in the order of the projection they are given.
 */
public abstract class GTListAdapter extends BaseAdapter {

	protected Context context;
	protected Resources res;
	protected List<MultiMap> items;
	protected ProjectionList fields;
	protected int rowLayoutResId;

	public GTListAdapter(Context context, int rowLayoutResId, List<MultiMap> items,
						 String[] fieldNames) {
		this.context = context;
		this.res = context.getResources();
		this.rowLayoutResId = rowLayoutResId;
		this.items = items;
		this.fields = new ProjectionList(fieldNames, 0);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * @return the item, or null for a position that holds none (such as a footer row)
	 */
	@Override
	public Object getItem(int position) {
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public MultiMap getItemMap(int position) {
		return (MultiMap) getItem(position);
	}

	public List<MultiMap> getItems() {
		return items;
	}

	public void addItems(List<MultiMap> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	public void deleteItem(int position) {
		if (position >= 0 && position < items.size()) {
			items.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * The key under which the items hold their id; sub-classes that look items up by id give it.
	 */
	public String getIdKeyName() {
		return null;
	}

	public MultiMap getItemById(String id) {
		String key = getIdKeyName();
		if (id == null || key == null) {
			return null;
		}
		for (MultiMap item : items) {
			if (id.equals(item.getString(key))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Makes the view of a new row. Sub-classes attach their listeners here, once per row view.
	 */
	protected View setupView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			return convertView;
		}
		return LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (convertView != null) ? convertView : setupView(position, null, parent);
	}
}

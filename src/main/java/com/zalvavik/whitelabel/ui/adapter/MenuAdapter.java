package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows a list of menu labels, one row each, in a dialog.
 */
public class MenuAdapter extends ArrayAdapter<String> {

	public MenuAdapter(Context context, List<String> menuItems) {
		super(context, android.R.layout.select_dialog_item, menuItems);
	}
}

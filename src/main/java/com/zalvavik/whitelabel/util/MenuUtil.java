package com.zalvavik.whitelabel.util;

import android.content.res.Resources;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment.OptionMenuBuilder;

import java.util.List;

/**
 * Builds the option menus that screens show in an OptionMenuDialogFragment.
 */
public class MenuUtil {

	/**
	 * One option per item: its id is the item's int under idKey, its label the item's string
	 * under nameKey.
	 */
	public static OptionMenuBuilder getMenuBuilderForMultiMapIdList(String title,
			List<MultiMap> items, String idKey, String nameKey) {
		OptionMenuBuilder builder = OptionMenuBuilder.newInstance().setTitle(title);
		for (MultiMap item : items) {
			builder.addOption(item.getInt(idKey), item.getString(nameKey));
		}
		return builder;
	}

	/**
	 * The overflow menu of the home screen, with the options that are asked for.
	 */
	public static OptionMenuBuilder getMenuBuilderForHomeScreen(Resources res,
			boolean showAbout, boolean showLogout, boolean showSearch) {
		OptionMenuBuilder builder = OptionMenuBuilder.newInstance();
		if (showSearch) {
			builder.addOption(R.id.option_search_challenges,
					res.getString(R.string.option_search_challenges));
		}
		if (showAbout) {
			builder.addOption(R.id.option_about, res.getString(R.string.option_about));
		}
		if (showLogout) {
			builder.addOption(R.id.option_logout, res.getString(R.string.option_logout));
		}
		return builder;
	}
}

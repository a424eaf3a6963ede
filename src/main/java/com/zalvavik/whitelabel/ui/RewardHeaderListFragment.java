/*
 * Lists rewards as a grid of achievement cells, three per row, and opens an achievement's profile
 * when a cell image is tapped. getData requests the reward list once, scoped to the parent's scope
 * when it has one, and resetFlags re-arms that request. Selecting a row does nothing; taps are
 * handled through onClick instead.
 */
package com.zalvavik.whitelabel.ui;

import android.view.View;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTHeaderListFragment;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.ui.adapter.AchievementGridAdapter;
import com.zalvavik.whitelabel.ui.adapter.AchievementHeaderListGridAdapter;

import java.util.List;

/**
 * ListFragment that presents a list of achievements
 */
public abstract class RewardHeaderListFragment extends GTHeaderListFragment {

	private static final int NUM_REWARDS_PER_ROW = 3;
	/**
	 * Keeps getData from sending a second reward request until resetFlags clears it.
	 */
	private boolean achievementRefresh = false;

	@Override
	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_reward_list);
	}

	@Override
	protected void onListItemSelected(MultiMap dataItem) {
		// nothing to do here
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> dataRows) {
		// The header variant of the adapter is used only when the base class reports a header.
		if(hasHeader()){
			return new AchievementHeaderListGridAdapter(parent,
					R.layout.achievement_grid_item, dataRows,
					getDataProjectionArray(), this, NUM_REWARDS_PER_ROW);
		}
		return new AchievementGridAdapter(parent,
									R.layout.achievement_grid_item, dataRows,
									getDataProjectionArray(), this, NUM_REWARDS_PER_ROW);
	}

	@Override
	protected String getDefaultEmptyText() {
		return getString(R.string.txt_empty_achievements);
	}

	@Override
	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading);
	}

	@Override
	protected int getDefaultItemLimit() {
		return getResources()
				.getInteger(R.integer.setting_itemlimit_longer);
	}

	@Override
	protected boolean getData() {
		boolean loaded = super.getData();

		if (loaded && !achievementRefresh) {
			// A null scope type asks for the unscoped reward list.
			if (listParent.getScopeType() != null) {
				api.getRewardList(listParent.getScopeType(),
						listParent.getScopeId());
			} else {
				api.getRewardList();
			}
			achievementRefresh = true;
		}

		return loaded;
	}

	@Override
	protected void resetFlags() {
		super.resetFlags();
		achievementRefresh = false;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.imgGridRewardItem:
		case R.id.imgGridRewardItemLocked:
			// Both the locked and the unlocked image carry the achievement id as an Integer tag.
			// Ids of zero or below open nothing.
			int achievementId = (Integer) view.getTag(R.id.key_id);
			if (achievementId <= 0) {
				return;
			}
			gotoActivity(AchievementProfileActivity.class,
					AchievementProfileActivity
							.generateParameterBundle(String
									.valueOf(achievementId)));
			break;
		default:
			super.onClick(view);
			break;
		}
	}
}

/*
 * Loads the teams of the parent's scope into TeamAdapter rows and opens TeamProfileActivity with
 * the selected team's id.
 */
package com.zalvavik.whitelabel.ui;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.TeamAdapter;

import java.util.List;

/**
 * List of the teams of a scope, filtered by the keywords of TeamListActivity; a row opens the
 * team's profile.
 */
public class TeamListFragment extends GTListFragment
{
	@Override
	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_team_list);
	}

	@Override
	protected String getDefaultEmptyText()
	{
		return getString(R.string.txt_empty_teams);
	}

	@Override
	protected boolean getData()
	{
		// The request goes out only when the base class starts a fetch and the parent has a scope
		// type; otherwise the base class's answer is returned unchanged. Keywords stay null unless
		// the parent is a TeamListActivity that has received a search.
		boolean fetchingData = super.getData();

		if(fetchingData && listParent != null && listParent.getScopeType() != null)
		{
			String keywords = null;
			if (listParent instanceof TeamListActivity)
			{
				keywords = ((TeamListActivity)listParent).getKeywords();
			}
			api.getTeamList(listParent.getScopeType(), listParent.getScopeId(), keywords);
		}

		return fetchingData;
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> dataList)
	{
		return new TeamAdapter(parent, R.layout.team_list_item, dataList, getDataProjectionArray());
	}

	@Override
	protected void onListItemSelected(MultiMap item)
	{
		// TeamAdapter.ID names the team id in each row's map; it becomes the profile's scope id.
		gotoActivity(TeamProfileActivity.class, TeamProfileActivity.generateParameterBundle(item.getString(TeamAdapter.ID)));
	}
}

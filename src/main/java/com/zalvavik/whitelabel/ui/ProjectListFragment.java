package com.zalvavik.whitelabel.ui;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.ui.adapter.ProjectAdapter;

import java.util.List;

/**
 * Lists the projects of a scope. Hosted by a ProjectListActivity it takes that activity's scope,
 * or its search words to search the master's projects; anywhere else it lists the projects of
 * the master. A project opens its topic
 * list.
 */
public class ProjectListFragment extends GTListFragment {

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_bundle_list);
    }

    @Override
    protected boolean getData() {
        boolean work = super.getData();
        if (work) {
            if (parent instanceof ProjectListActivity) {
                ProjectListActivity projectParent = (ProjectListActivity) parent;
                if (projectParent.getKeywords() != null)
                    api.getProjectSearchList(projectParent.getScopeId(), projectParent.getKeywords());
                else
                    api.getBundleList(projectParent.getScopeType(), projectParent.getScopeId(), null);
            } else {
                api.getBundleList(APIConnector.ListScope.MASTER, String.valueOf(App.getMasterId()), null);
            }
        }
        return work;
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {
        return new ProjectAdapter(parent, R.layout.project_list_item, data, getDataProjectionArray(), null);
    }

    @Override
    protected String getDefaultEmptyText() {
        return getString(R.string.txt_empty_projects);
    }

    @Override
    protected void onListItemSelected(MultiMap data) {
        gotoActivity(TopicListActivity.class,
                TopicListActivity.generateParameterBundle(APIConnector.ListScope.BUNDLE, data.getString(ProjectAdapter.ID)));
    }
}

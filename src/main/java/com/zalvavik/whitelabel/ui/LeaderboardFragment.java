/*
 * Shows one leaderboard list and builds its rows from the server reply. getData asks API for
 * scores, either for the parent's scope or with no scope, passing the filter and the current
 * user's id. On a reply without a plain list, displayData joins the main board, a separator row
 * and the user's own board into one list; later pages are inserted above that separator. The topic
 * filter keeps its entries and selected index in LeaderboardActivity's static fields; picking a
 * topic changes the parent's scope and tells the current pager fragment to reload.
 */
package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.LeaderboardAdapter;
import com.zalvavik.whitelabel.ui.adapter.TopicLeaderboardAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardFragment extends GTListFragment {
    /**
     * Saved in onAttach and used to build the topic dialog.
     */
    protected Context context;
    /**
     * Passed to every getScoreList call; set by withFilter and restored from saved state.
     */
    protected String filter;
    public static final String FILTER = "listScore.filter";
    protected boolean isTeam = false;
    protected TextView topicFilterTxt;

    @Override
    protected String getAnalyticsScreenName() {
        if (listParent==null) return null;
        switch (listParent.getScopeType())
        {
            case BUNDLE:
                return getString(R.string.analytics_key_view_project_leaderboard_summary);
            default: return null;
        }
    }

    /**
     * Returns this so it can be chained after construction; resetFlags runs so the new filter
     * takes effect.
     */
    public LeaderboardFragment withFilter(String filter) {
        this.filter = filter;
        resetFlags();
        return this;
    }

    @Override
    protected boolean restoreFromSavedState(Bundle savedInstanceState) {
        // The saved Bundle must not be null here; it is read without a check.
        if (savedInstanceState.containsKey(FILTER)) {
            this.filter = savedInstanceState.getString(FILTER);
        }
        return super.restoreFromSavedState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filter != null) {
            outState.putString(FILTER, filter);
        }
    }

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_leaderboard);
    }

    @Override
    protected String getDefaultEmptyText() {
        return getString(R.string.txt_empty_leaderboard);
    }

    @Override
    protected String getDefaultLoadingText() {
        return getString(R.string.txt_loading);
    }

    /**
     * A reply without a key_list list is the first page: for example 10 main-board rows and 1 user
     * row become 12 rows, namely the 10 main rows, the separator and the user row.
     */
    @Override
    public void displayData(MultiMap dataMap)
    {
        List<MultiMap> list = dataMap.getList(getString(R.string.key_list));
        if(list == null || list.isEmpty())
        {
            List<MultiMap> scoreList = new ArrayList<>();

            if (dataMap.containsKey(LeaderboardAdapter.MAIN_BOARD))
            {
                // The main board is the first page, so it replaces the rows of an earlier reply to it.
                setRefresh(true);
                List<MultiMap> mainBoard = dataMap.getList(LeaderboardAdapter.MAIN_BOARD);
                if (mainBoard != null)
                {
                    scoreList.addAll(mainBoard);
                }
            }

            // The separator is added whenever the reply has a user board key, even if that list is
            // null.
            if (dataMap.containsKey(LeaderboardAdapter.USER_BOARD))
            {
                MultiMap separator = new MultiMap();
                // Marked by this flag so that later pages can find where the user's board starts.
                separator.putBoolean("score.isSeparator", true);
                scoreList.add(separator);

                List<MultiMap> userBoard = dataMap.getList(LeaderboardAdapter.USER_BOARD);
                if (userBoard != null) {
                    scoreList.addAll(userBoard);
                }
            }

            // With the setting on, topics in the reply replace the stored list; otherwise the
            // filter is still shown if topics were stored earlier.
            if (getResources().getBoolean(R.bool.setting_show_leaderboard_topic_filter))
            {
                if (dataMap.containsKey(LeaderboardAdapter.TOPICS))
                {
                    loadTopicVerticalList(dataMap.getList(LeaderboardAdapter.TOPICS));
                    showTopicFilter();
                }
                else if (LeaderboardActivity.topics != null && LeaderboardActivity.topics.size()>0)
                {
                    showTopicFilter();
                }
            }

            // Replaces the list entry in the reply, even when the built list is empty.
            dataMap.putList(getString(R.string.key_list), scoreList);
        }
        else if (!isRefresh() && getListAdapter() instanceof GTListAdapter)
        {
            // A later page goes above the separator and the user's own board, which move to its end.
            GTListAdapter shown = (GTListAdapter) getListAdapter();
            // Finds the first separator row; if there is none, separator equals the count and
            // nothing is moved.
            int separator = 0;
            while (separator < shown.getCount() && !shown.getItemMap(separator).getBoolean("score.isSeparator")) separator++;
            // Each pass moves the row at that index to the end of the new page and deletes it from
            // the adapter, so the loop relies on deleteItem shrinking the count. For example, 10
            // main rows, a separator and a user row, plus a page of 10, give 10 new rows, the
            // separator and the user row, and leave 10 rows in the adapter.
            while (separator < shown.getCount())
            {
                list.add(shown.getItemMap(separator));
                shown.deleteItem(separator);
            }
            dataMap.putList(getString(R.string.key_list), list);
        }
            // Every branch ends in the superclass display, which receives the rewritten list.
            super.displayData(dataMap);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.topicFilter:
                // The label is looked up inside the clicked filter view, and that label is updated
                // when a topic is chosen.
                topicFilterTxt = (TextView) v.findViewById(R.id.topicFilterTxt);
                generateTopicList(topicFilterTxt);
                break;
        }
    }
    
    /**
     * A null input leaves the stored list as it is; otherwise the list is replaced, with the "all"
     * entry at index 0 using the current bundle id, followed by each topic's id and title.
     */
    protected void loadTopicVerticalList(List<MultiMap> listValues)
    {
        if (listValues != null)
        {
            LeaderboardActivity.topics = new ArrayList<String[]>();

            // add all category item
            String id =  App.getBundleId() + "";
            String title =  getResources().getString(R.string.txt_gamelist_categories_all) ;
            LeaderboardActivity.topics.add(new String[]{id, title});
            for(int i = 0 ; i < listValues.size(); i++)
            {
                String idChild = listValues.get(i).getString(LeaderboardAdapter.TOPICS_ID);
                String titleChild = listValues.get(i).getString(LeaderboardAdapter.TOPICS_TITLE);
                LeaderboardActivity.topics.add(new String[]{idChild, titleChild});
            }
        }
    }

    /**
     * Falls back to the "all" title when no topics are stored or the selected entry has no id.
     */
    public String getPreviousTopicName()
    {
        if(LeaderboardActivity.topics  == null || LeaderboardActivity.topics.size() ==0) {
            return getResources().getString(R.string.txt_gamelist_categories_all);
        }

        // CURRENT_FILTERED_TOPIC_ID_INDEX is static; LeaderboardActivity resets it when it starts.
        if(LeaderboardActivity.topics.get(LeaderboardActivity.CURRENT_FILTERED_TOPIC_ID_INDEX)[0] != null)
        {
            return LeaderboardActivity.topics.get(LeaderboardActivity.CURRENT_FILTERED_TOPIC_ID_INDEX)[1];
        }
        return getResources().getString(R.string.txt_gamelist_categories_all);
    }

    /**
     * Index 0 switches the parent to BUNDLE scope with the "all" entry's id, and any other index
     * switches to GAME scope with that topic's id; a null id becomes "0". The stored index is
     * updated, the current pager fragment reloads, and the label always shows the chosen title.
     */
    protected void generateTopicList(final TextView topicFilterTxt)
    {
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setAdapter(new TopicLeaderboardAdapter(context,LeaderboardActivity.topics), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The 'which' argument contains the index position
                // of the selected item
                if(LeaderboardActivity.topics.size() > 0) {
                    LeaderboardActivity lParent = null;
                    // The scope is changed only when the host is a LeaderboardActivity; listParent
                    // is then cast to that type.
                    if (getLifecycleActivity() instanceof LeaderboardActivity) {
                        lParent = (LeaderboardActivity) listParent;
                    }
                    if (which == 0) {
                        if (lParent != null) {
                            lParent.setScopeId(LeaderboardActivity.topics.get(which)[0] != null?LeaderboardActivity.topics.get(which)[0]:"0");
                            lParent.setScopeType(APIConnector.ListScope.BUNDLE);
                            LeaderboardActivity.CURRENT_FILTERED_TOPIC_ID_INDEX = 0;

                            refreshPagerFragment(lParent);
                        }
                    } else {
                        if (lParent != null) {
                            lParent.setScopeId(LeaderboardActivity.topics.get(which)[0] != null?LeaderboardActivity.topics.get(which)[0]:"0");
                            lParent.setScopeType(APIConnector.ListScope.GAME);
                            LeaderboardActivity.CURRENT_FILTERED_TOPIC_ID_INDEX = which;
                            refreshPagerFragment(lParent);
                        }
                    }
                    topicFilterTxt.setText(LeaderboardActivity.topics.get(which)[1]);
                }
            }
        });

        builder.show();
    }

    /**
     * Asks whichever pager type the current fragment is to reload its settings; both checks run on
     * their own.
     */
    private void refreshPagerFragment(LeaderboardActivity listActivity)
    {
        if(listActivity == null) return;
        Fragment frg = listActivity.getCurrentPagerFragment();
        if(frg instanceof LeaderboardPagerFragment)
        {
            ((LeaderboardPagerFragment)frg).loadSettings(true);
        }
        if(frg instanceof  LeaderboardTeamPagerFragment)
        {
            ((LeaderboardTeamPagerFragment)frg).loadSettings(true);
        }
    }

    @Override
    protected boolean getData()
    {
        // The request is sent only when the superclass allows it, and that result is returned
        // unchanged.
        boolean toReturn = super.getData();
        if (toReturn) {
            // With a scope type the request is limited to the parent's scope and scope id;
            // otherwise it is sent without a scope.
            if (listParent.getScopeType()!=null)
            {
                api.getScoreList(listParent.getScopeType(), listParent.getScopeId(), filter, getIdentificationParameters());
            }
            else
            {
                api.getScoreList(filter, getIdentificationParameters());
            }
        }
        return toReturn;
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {
        return new LeaderboardAdapter(parent, R.layout.score_list_item, data, getDataProjectionArray());
    }

    /**
     * Rows with no user id, such as the separator row, do nothing. The setting picks either the
     * user's completion list for the current bundle or the user's profile pager.
     */
    @Override
    protected void onListItemSelected(MultiMap data) {
            String userId = data.getString(LeaderboardAdapter.USER_ID);
            if (userId != null) {
                if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity)) {
                    gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, userId,APIConnector.ListScope.BUNDLE, App.getBundleId()+"", false, true, true));
                } else {
                    gotoActivity(UserProfilePagerActivity.class, UserProfilePagerActivity.generateParameterBundle(userId));
                }
            }
    }


    /**
     * Holds a single entry, the current user's id, under the userId parameter name.
     */
    protected Map<String, String> getIdentificationParameters()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put(C.connection.url.param.userId, AppSession.curUserId());
        return params;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before the superclass attach runs.
        this.context=context;
        super.onAttach(context);
    }

    /**
     * Does nothing while the pager's static listener is null; the same holds for showTopicFilter.
     */
    protected void refreshFragment()
    {
        if(LeaderboardPagerFragment.leaderboardListener != null)
        {
            LeaderboardPagerFragment.leaderboardListener.setRefresh(true);
        }
    }

    protected void showTopicFilter()
    {
        if(LeaderboardPagerFragment.leaderboardListener != null)
        {
            LeaderboardPagerFragment.leaderboardListener.setShowTopicFilter(true);
        }
    }
}

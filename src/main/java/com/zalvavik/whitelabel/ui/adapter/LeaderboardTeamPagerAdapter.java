package com.zalvavik.whitelabel.ui.adapter;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.ui.LeaderboardFragment;

import java.util.Map;

/**
 * The leaderboard pager of teams (team mode) or of the players of one team (group mode), with the
 * same three time-range tabs as the players' pager.
 */
public class LeaderboardTeamPagerAdapter extends LeaderboardPagerAdapter {

    private static final String TEAM_ID = "score.teamId";
    private static final String TEAM_MODE = "score.teamMode";
    private static final String GROUP_MODE = "score.groupMode";

    private final String teamId;
    private final boolean teamMode;
    private final boolean groupMode;

    public LeaderboardTeamPagerAdapter(FragmentManager fm, String teamId, boolean teamMode, boolean groupMode) {
        super(fm);
        this.teamId = teamId;
        this.teamMode = teamMode;
        this.groupMode = groupMode;
    }

    @Override
    protected LeaderboardFragment newFragment() {
        Bundle args = new Bundle();
        args.putString(TEAM_ID, teamId);
        args.putBoolean(TEAM_MODE, teamMode);
        args.putBoolean(GROUP_MODE, groupMode);
        LeaderboardFragment fragment = new TeamLeaderboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A leaderboard list that asks for team rows (team mode), or for the players of the given
     * team (group mode).
     */
    public static class TeamLeaderboardFragment extends LeaderboardFragment {
        @Override
        protected Map<String, String> getIdentificationParameters() {
            Map<String, String> params = super.getIdentificationParameters();
            Bundle args = getArguments();
            if (args.getBoolean(TEAM_MODE)) {
                params.put(C.connection.url.param.team, String.valueOf(true));
            } else if (args.getBoolean(GROUP_MODE) && args.getString(TEAM_ID) != null) {
                params.put(C.connection.url.param.teamId, args.getString(TEAM_ID));
            }
            return params;
        }
    }
}

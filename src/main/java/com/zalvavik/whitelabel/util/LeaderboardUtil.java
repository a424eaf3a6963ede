package com.zalvavik.whitelabel.util;

/**
 * Passes refresh and topic-filter requests from a leaderboard list to the pager that hosts it.
 */
public class LeaderboardUtil {

    private LeaderboardRefreshListener listener;

    public void setLeaderboardRefreshListener(LeaderboardRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefresh(boolean refresh) {
        if (listener != null) {
            listener.onRefresh(refresh);
        }
    }

    public void setShowTopicFilter(boolean showTopicFilter) {
        if (listener != null) {
            listener.showTopicFilter(showTopicFilter);
        }
    }

    public interface LeaderboardRefreshListener {
        void onRefresh(boolean isRefresh);

        void showTopicFilter(boolean isVisible);
    }
}

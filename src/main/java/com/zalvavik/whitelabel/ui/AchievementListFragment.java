package com.zalvavik.whitelabel.ui;

/**
 * The achievements of a topic, or of a user in the project, shown as a grid without a header.
 */
public class AchievementListFragment extends RewardHeaderListFragment {
}

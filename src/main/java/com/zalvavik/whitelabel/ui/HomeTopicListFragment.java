package com.zalvavik.whitelabel.ui;

/**
 * The topic carousel as the home screen of a single-project build (R.layout.main's frgHome when
 * setting_bundle_no names the project). With no TopicListActivity host it lists the topics of
 * App's bundle; MainActivity calls refreshDeck() on each login.
 */
public class HomeTopicListFragment extends TopicListFragment {
}

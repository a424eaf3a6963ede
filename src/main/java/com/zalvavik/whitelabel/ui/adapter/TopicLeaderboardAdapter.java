package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the leaderboard's topic filter dialog; each topic is an {id, title} pair and shows its
 * title.
 */
public class TopicLeaderboardAdapter extends ArrayAdapter<String[]> {

    public TopicLeaderboardAdapter(Context context, List<String[]> topics) {
        super(context, android.R.layout.simple_list_item_1, topics);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position)[1]);
        return view;
    }
}

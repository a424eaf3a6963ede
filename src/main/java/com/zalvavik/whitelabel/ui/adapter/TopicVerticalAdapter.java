/*
 * Turns each topic array into a list row with its title, a status label and a banner image. The
 * adapter keeps the caller's list itself, not a copy, so getCount and getView read whatever the
 * list holds when they are called.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * Rows of the topic picker dialog. Each row is a String[7] of id, title, banner URL, status
 * ("LOCKED", "EXPIRED" or ""), allowReset, joined and private, as TopicListFragment builds them.
 */
public class TopicVerticalAdapter extends BaseAdapter {
    private final Context context;
    private final List<String[]> topics;

    public TopicVerticalAdapter(Context context, List<String[]> topics) {
        this.context = context;
        this.topics = topics;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows a row's place in the list, not the topic in it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one, so every field below is set on each
        // call; a reused view still carries the previous topic's text and image.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.topic_vertical_list_item, parent, false);
        String[] topic = topics.get(position);

        ((TextView) view.findViewById(R.id.txtTopicTitle)).setText(topic[1]);

        TextView status = view.findViewById(R.id.txtTopicStatus);
        // Any status other than the two known values, null included, clears the label, so a reused
        // row never keeps an old locked or expired text.
        if ("LOCKED".equals(topic[3]))
            status.setText(R.string.txt_topic_btn_locked);
        else if ("EXPIRED".equals(topic[3]))
            status.setText(R.string.txt_topic_btn_expired);
        else
            status.setText("");

        ImageView banner = view.findViewById(R.id.imgTopicBanner);
        // The placeholder goes in first so a recycled row drops its old banner at once. A null or
        // empty URL keeps the placeholder; otherwise the image loads from the URL, with a loading
        // placeholder meanwhile.
        banner.setImageResource(R.drawable.placeholder_game_banner);
        if (!TextUtils.isEmpty(topic[2]))
            DisplayUtil.bindUrlImage(banner, topic[2], R.drawable.placeholder_banner_image_loading, context);
        return view;
    }
}

/*
 * Binds leaderboard rows from maps keyed by the names of projection_get_leaderboard, which the
 * static block reads once, so the board, topic and score keys are constants that do not depend on
 * any adapter. Each row view holds both a separator layout and a score layout; getView shows one
 * of them depending on the row's separator flag, and fills rank, name, points and avatar only for
 * score rows.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * List adapter for leaderboard rows (players or teams, ranked by points); a row marked
 * "score.isSeparator" is drawn as the line between the main board and the user's own board.
 */
public class LeaderboardAdapter extends GTListAdapter {

    public static final String MAIN_BOARD;
    public static final String USER_BOARD;
    public static final String TOPICS;
    public static final String TOPICS_ID;
    public static final String TOPICS_TITLE;
    public static final String USER_ID;
    public static final String RANK;
    public static final String NAME;
    public static final String PHOTO;
    public static final String POINTS;

    /**
     * A key outside the projection, used only to mark the separator row.
     */
    private static final String IS_SEPARATOR = "score.isSeparator";

    static {
        // LeaderboardFragment reads the board keys before the first adapter exists, so they are
        // set when the class loads, in the order of projection_get_leaderboard.
        ProjectionList projection = new ProjectionList(R.array.projection_get_leaderboard);

        MAIN_BOARD = projection.getNext();
        USER_BOARD = projection.getNext();
        TOPICS = projection.getNext();
        TOPICS_ID = projection.getNext();
        TOPICS_TITLE = projection.getNext();
        USER_ID = projection.getNext();
        RANK = projection.getNext();
        NAME = projection.getNext();
        PHOTO = projection.getNext();
        POINTS = projection.getNext();
    }

    public LeaderboardAdapter(Context context, int textViewResourceId, List<MultiMap> items, String[] keys) {
        super(context, textViewResourceId, items, keys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MultiMap map = items.get(position);

        boolean separator = map.getBoolean(IS_SEPARATOR);
        // Both visibilities are set on every call because a reused view may come from a row of the
        // other kind.
        ViewHolder.get(view, R.id.ltScoreSeparator).setVisibility(separator ? View.VISIBLE : View.GONE);
        ViewHolder.get(view, R.id.ltScoreItem).setVisibility(separator ? View.GONE : View.VISIBLE);
        // A separator row has no score data, so binding stops here.
        if (separator) {
            return view;
        }

        ((TextView) ViewHolder.get(view, R.id.txtScoreRank)).setText(map.getString(RANK));
        ((TextView) ViewHolder.get(view, R.id.txtScoreName)).setText(map.getString(NAME));
        ((TextView) ViewHolder.get(view, R.id.txtScorePoints)).setText(
                res.getString(R.string.txt_score_points, map.getString(POINTS)));
        // Rank, name and points are read as strings and shown as they are; the avatar is bound
        // with 0 as its placeholder resource id.
        DisplayUtil.bindUrlImage((ImageView) ViewHolder.get(view, R.id.imgScoreAvatar), map.getString(PHOTO), 0, context);

        return view;
    }
}

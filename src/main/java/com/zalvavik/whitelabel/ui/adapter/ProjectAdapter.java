package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * Rows of the project list: icon, title and description of each project.
 */
public class ProjectAdapter extends GTListAdapter {
    public static String ID;
    public static String TITLE;
    public static String DESCRIPTION;
    public static String IMAGE;

    public ProjectAdapter(Context context, int textViewResourceId, List<MultiMap> items,
                          String[] keys, View.OnClickListener listener) {
        // No row view of a project takes clicks of its own, so the listener is not kept; a tap
        // on the row goes to the list's item selection.
        super(context, textViewResourceId, items, keys);

        // The key order must match projection_get_bundle_list.
        ID = fields.getNext();
        TITLE = fields.getNext();
        DESCRIPTION = fields.getNext();
        IMAGE = fields.getNext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        if (view == null) {
            return null;
        }

        final MultiMap map = items.get(position);

        TextView titleTV = (TextView) ViewHolder.get(view, R.id.txtProjectTitle);
        if (titleTV != null) {
            titleTV.setText(map.getString(TITLE));
        }

        TextView descTV = (TextView) ViewHolder.get(view, R.id.txtProjectDescription);
        if (descTV != null) {
            descTV.setText(map.getString(DESCRIPTION));
        }

        ImageView iconIV = (ImageView) ViewHolder.get(view, R.id.imgProjectIcon);
        if (iconIV != null) {
            // The default icon goes in first so a recycled row never shows the previous project's
            // image while the new one loads.
            iconIV.setImageDrawable(res.getDrawable(R.drawable.default_game_icon));
            String imageUrl = map.getString(IMAGE);
            if (!TextUtils.isEmpty(imageUrl)) {
                DisplayUtil.bindUrlImage(iconIV, imageUrl, R.drawable.default_game_icon, context);
            }
        }

        return view;
    }
}

/*
 * Fills notification rows from maps keyed by names the constructor takes, in order, from the given
 * field list. The keys are static, so the last constructor call sets them for all instances.
 * getView reads only CONTENT, READ and CREATED_AT and writes them into the row's two text views.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;

import java.util.List;

/**
 * List adapter for notification rows: the text (bold while unread) and its time. A tap on a row
 * goes through the list's item click, so the rows attach no listener of their own.
 */
public class NotificationAdapter extends GTListAdapter {

    public static String ID;
    public static String TYPE;
    public static String CONTENT;
    public static String BUNDLE_ID;
    public static String CREATED_AT;
    public static String READ;

    public NotificationAdapter(Context context, int rowLayoutResId, List<MultiMap> items,
                               String[] keys, View.OnClickListener listener) {
        super(context, rowLayoutResId, items, keys);

        ID = fields.getNext();
        TYPE = fields.getNext();
        CONTENT = fields.getNext();
        BUNDLE_ID = fields.getNext();
        CREATED_AT = fields.getNext();
        READ = fields.getNext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MultiMap item = items.get(position);

        TextView txtContent = ViewHolder.get(view, R.id.txtNotificationContent);
        ComponentUtil.setText(txtContent, item.getString(CONTENT));
        // The style is set in both cases so a reused row drops the bold of an unread notification
        // it showed before; a null typeface picks the default typeface in that style.
        txtContent.setTypeface(null, item.getBoolean(READ) ? Typeface.NORMAL : Typeface.BOLD);
        // CREATED_AT is shown as the string the map holds, with no formatting here.
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtNotificationTime), item.getString(CREATED_AT));
        return view;
    }
}

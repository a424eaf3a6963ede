/*
 * Lays a flat list of completion photos out as a grid, so the list's count and item lookup work in
 * rows of picsPerRow photos while items stays indexed by photo. setupView builds a row of cells
 * once and reuses it after that, and getView fills the cells of a row from the photos starting at
 * position*picsPerRow. The claim-delete receiver is built over this adapter, and subscribeToEvents
 * and unsubscribeFromEvents register and remove it on the local event bus, so the two calls belong
 * in pairs.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * Photo grid adapter: each list row holds picsPerRow completion photos, the last row is filled up
 * with empty cells. Each photo is tagged with its claim id under R.id.key_id (0 for an empty cell)
 * and reports taps to the given listener.
 */
public class GalleryAdapter extends GTListAdapter {

    /**
     * Static, so every GalleryAdapter shares them and the last constructor call sets them.
     */
    public static String ID;
    public static String IMG;

    private final View.OnClickListener onClickListener;
    private final int picsPerRow;
    private final CompletionAdapter.ClaimDeleteCompleteEventReceiver claimDeleteCompleteEventReceiver;

    public GalleryAdapter(Context context, int cellLayoutResId, List<MultiMap> items, String[] keys,
                          View.OnClickListener listener, int picsPerRow) {
        super(context, cellLayoutResId, items, keys);
        this.onClickListener = listener;
        this.picsPerRow = picsPerRow;
        claimDeleteCompleteEventReceiver = new CompletionAdapter.ClaimDeleteCompleteEventReceiver(this);

        ID = fields.getNext();
        IMG = fields.getNext();
    }

    /**
     * The number of rows: 10 photos at 3 a row take 4 rows.
     */
    @Override
    public int getCount() {
        // Rounds up so a part-filled last row still counts; no photos give 0 rows.
        return (items.size() + picsPerRow - 1) / picsPerRow;
    }

    /**
     * The first completion of the row.
     */
    @Override
    public Object getItem(int position) {
        // Row 2 at 3 a row maps to photo 6.
        return super.getItem(position * picsPerRow);
    }

    @Override
    protected View setupView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        // Only a new row is built: a horizontal LinearLayout with one inflated cell per photo
        // slot, each reporting taps to the listener.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < picsPerRow; i++) {
            View cell = LayoutInflater.from(context).inflate(rowLayoutResId, row, false);
            cell.setOnClickListener(onClickListener);
            row.addView(cell);
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row = (ViewGroup) super.getView(position, convertView, parent);
        for (int i = 0; i < picsPerRow; i++) {
            // Each cell is cast to ImageView, so the cell layout's root must be an ImageView.
            ImageView cell = (ImageView) row.getChildAt(i);
            // Row 3 at 3 a row with 10 photos reads indexes 9, 10 and 11; only 9 exists, so the
            // other two cells are hidden and tagged 0.
            int index = position * picsPerRow + i;
            MultiMap item = index < items.size() ? items.get(index) : null;
            // Clears the image a reused cell showed before, so no old photo stays in a hidden cell
            // or while the new one loads.
            cell.setImageDrawable(null);
            cell.setVisibility(item != null ? View.VISIBLE : View.INVISIBLE);
            cell.setTag(R.id.key_id, item != null ? item.getInt(ID) : 0);
            if (item != null) {
                DisplayUtil.bindUrlImage(cell, item.getString(IMG), R.drawable.placeholder_media_loading, context);
            }
        }
        return row;
    }

    @Override
    public String getIdKeyName() {
        return ID;
    }

    /**
     * Registers the receiver for claim delete events; unsubscribeFromEvents removes that same
     * receiver, so each subscribe needs a matching unsubscribe.
     */
    public void subscribeToEvents() {
        LocalEventBus.getInstance(context.getApplicationContext())
                .subscribe(ClaimDeleteCompleteEvent.class, claimDeleteCompleteEventReceiver);
    }

    public void unsubscribeFromEvents() {
        LocalEventBus.getInstance(context.getApplicationContext())
                .unsubscribe(claimDeleteCompleteEventReceiver);
    }
}

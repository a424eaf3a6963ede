/*
 * Wraps common view calls in null checks, so callers can pass findViewById results straight in.
 * The root-and-id overloads look the view up and hand it to the single-view ones, which do the
 * checking. One helper defers work until after layout and removes itself so the work runs once.
 */
package com.zalvavik.whitelabel.util;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zalvavik.whitelabel.component.model.MultiMap;

/**
 * View helpers that do nothing when the view is missing.
 */
public class ComponentUtil {

    public static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setText(TextView view, MultiMap data, String key) {
        // The view and the map must both be present; if either is null the view keeps its old
        // text.
        if (view != null && data != null) {
            view.setText(data.getString(key));
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisibility(View root, int viewId, int visibility) {
        // A null root and an id missing from the tree both give a null view, so both are skipped
        // without error.
        setVisibility(root == null ? null : root.findViewById(viewId), visibility);
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnClickListener(View root, int viewId, View.OnClickListener listener) {
        setOnClickListener(root == null ? null : root.findViewById(viewId), listener);
    }

    public static void setTag(View view, int key, Object tag) {
        if (view != null) {
            view.setTag(key, tag);
        }
    }

    /**
     * Sets each key of the array as a keyed tag holding its Integer value.
     */
    public static void setTag(View view, SparseIntArray tags) {
        // Each entry becomes an Integer tag under its key; an entry mapping a key to 3 sets that
        // key's tag to 3. Keyed tags need resource ids as keys, or View.setTag throws.
        if (view != null && tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                view.setTag(tags.keyAt(i), tags.valueAt(i));
            }
        }
    }

    /**
     * Runs the listener once, after the view's next layout.
     */
    public static void continueAfterLayout(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // With a null view or listener nothing is registered, and the listener never runs.
        if (view == null || listener == null) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself before calling the listener keeps it to a single run, even if
                // the listener's work triggers another layout.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onGlobalLayout();
            }
        });
    }
}

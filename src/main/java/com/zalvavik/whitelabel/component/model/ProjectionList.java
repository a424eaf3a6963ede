package com.zalvavik.whitelabel.component.model;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.translation.JSONTranslator;

/**
 * Walks a projection in order and gives the plain key name of each entry (see JSONTranslator
 * for the syntax), so that a screen reads its keys in the order the projection lists them.
 */
public class ProjectionList {

    private final String[] projection;
    private int position;

    public ProjectionList(int arrayResId) {
        this(App.getContext().getResources().getStringArray(arrayResId), 0);
    }

    public ProjectionList(String[] projection) {
        this(projection, 0);
    }

    public ProjectionList(String[] projection, int start) {
        this.projection = projection == null ? new String[0] : projection;
        this.position = start;
    }

    public boolean hasNext() {
        return position < projection.length;
    }

    /**
     * Gives the next key name, or null past the end.
     */
    public String getNext() {
        return hasNext() ? JSONTranslator.getKeyName(projection[position++]) : null;
    }

    public void reset() {
        position = 0;
    }

    public int size() {
        return projection.length;
    }
}

/*
 * Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview), which no registry serves
 * for this build: a horizontal RecyclerView carousel that settles on one item at a time and tells
 * its listeners when a scroll starts, moves and ends. Only the members the app calls are here.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(T currentItemHolder, int adapterPosition);

        void onScrollEnd(T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newCurrent);
    }

    private final List<ScrollStateChangeListener<ViewHolder>> listeners = new ArrayList<>();
    private SnapHelper snapHelper;
    private boolean slideOnFling = false;
    private int slideOnFlingThreshold = Integer.MAX_VALUE;
    private int currentPosition = NO_POSITION;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain LinearLayoutManager with snap helpers does the settling here; the library uses
        // its own layout manager and rejects any other passed to setLayoutManager, while this stub
        // keeps the inherited method and accepts any.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        attachSnapHelper();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_DRAGGING) {
                    currentPosition = getCenteredPosition();
                    for (ScrollStateChangeListener<ViewHolder> l : listeners)
                        l.onScrollStart(findViewHolderForAdapterPosition(currentPosition), currentPosition);
                } else if (newState == SCROLL_STATE_IDLE) {
                    currentPosition = getCenteredPosition();
                    for (ScrollStateChangeListener<ViewHolder> l : listeners)
                        l.onScrollEnd(findViewHolderForAdapterPosition(currentPosition), currentPosition);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx == 0 || currentPosition == NO_POSITION)
                    return;
                int newPosition = getCenteredPosition();
                View current = getLayoutManager().findViewByPosition(currentPosition);
                // How far the settled item has moved from the centre, in item widths (-1 to 1).
                float scrollPosition = 0;
                if (current != null && current.getWidth() > 0) {
                    float offset = (getWidth() / 2f) - (current.getLeft() + current.getWidth() / 2f);
                    scrollPosition = Math.max(-1f, Math.min(1f, offset / current.getWidth()));
                }
                for (ScrollStateChangeListener<ViewHolder> l : listeners)
                    l.onScroll(scrollPosition, currentPosition, newPosition,
                            findViewHolderForAdapterPosition(currentPosition), findViewHolderForAdapterPosition(newPosition));
            }
        });
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        listeners.add((ScrollStateChangeListener<ViewHolder>) listener);
    }

    /**
     * With sliding on, a fling passes over several items; with it off, every fling moves one item.
     */
    public void setSlideOnFling(boolean result) {
        slideOnFling = result;
        attachSnapHelper();
    }

    public void setSlideOnFlingThreshold(int threshold) {
        slideOnFlingThreshold = threshold;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // A sliding fling is capped at the threshold, so one swipe never runs through the whole list.
        if (slideOnFling)
            velocityX = Math.max(-slideOnFlingThreshold, Math.min(slideOnFlingThreshold, velocityX));
        return super.fling(velocityX, velocityY);
    }

    private void attachSnapHelper() {
        if (snapHelper != null)
            snapHelper.attachToRecyclerView(null);
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    private int getCenteredPosition() {
        int center = getWidth() / 2;
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getChildAdapterPosition(child);
            }
        }
        return best;
    }
}

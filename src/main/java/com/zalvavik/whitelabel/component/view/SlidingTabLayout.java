/*
 * setViewPager builds the tab strip from the pager's adapter, one equal-width tab per page, and
 * adds a page listener so that selectTab keeps the selected flags, the drawn bar and the scroll
 * position in step with the pager. Tabs are built only in setViewPager, so setCustomTabView takes
 * effect only if it is called first. TabStrip draws the bar under the child at its
 * selectedPosition.
 */
package com.zalvavik.whitelabel.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a {@link ViewPager}: one tab per page, titled with the adapter's page title.
 * Tapping a tab shows its page, and a bar under the tab of the shown page marks it.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip tabStrip;
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Each tab is inflated from the layout, and its title set on the given text view.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/**
	 * The first color marks the tab of the shown page.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.indicatorPaint.setColor(colors[0]);
		tabStrip.invalidate();
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		tabStrip.removeAllViews();
		if (viewPager == null) {
			return;
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Listeners added for an earlier pager are never removed, so this check keeps them
				// from moving the tabs once another pager is set.
				if (SlidingTabLayout.this.viewPager == viewPager) {
					selectTab(position);
				}
			}
		});
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			TextView title;
			if (tabViewLayoutId != 0) {
				tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				title = (TextView) tab.findViewById(tabViewTextViewId);
			} else {
				// Without a custom layout, the tab is a bare TextView that is its own title.
				tab = title = new TextView(getContext());
			}
			// A custom layout without a view of that id gives null here, and the tab is left
			// untitled.
			if (title != null) {
				title.setText(adapter.getPageTitle(i));
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Marks the pager's current page, since the listener fires only on later changes.
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		tabStrip.selectedPosition = position;
		tabStrip.invalidate();
		// A position past the last tab gives null, so nothing is scrolled.
		View tab = tabStrip.getChildAt(position);
		if (tab != null) {
			smoothScrollTo(tab.getLeft(), 0);
		}
	}

	private static class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private final int indicatorHeight;
		private int selectedPosition;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default, so without this the bar would never be
			// painted.
			setWillNotDraw(false);
			indicatorPaint.setColor(Color.DKGRAY);
			// 3 dp in pixels; at density 3 this gives 9 px.
			indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View tab = getChildAt(selectedPosition);
			if (tab != null) {
				canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(),
						getHeight(), indicatorPaint);
			}
		}
	}
}

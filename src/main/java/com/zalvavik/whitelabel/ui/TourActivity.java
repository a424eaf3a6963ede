/*
 * Steps through the tour one page at a time: page indexes txt_tour_pages, showPage draws the
 * counter, text and button label, and onClick either advances or finishes. The page index is saved
 * in the instance state, so a recreated activity resumes on the same page.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;

/**
 * The app tour: App.TOUR_PAGE_COUNT pages (setting_tour_page_count) taken in order from
 * txt_tour_pages. Shown on a first login without an action bar, and from the home menu ("About",
 * extra "actionBar" true) with one.
 */
public class TourActivity extends GTBaseActivity implements View.OnClickListener {
    private static final String PAGE_KEY = "tour.page";
    private int page = 0;

    @Override
    protected void setupFragments(FragmentManager fm) {
        setContentView(R.layout.tour_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // Missing extras count as no action bar; when the activity has no support action bar,
        // neither branch runs.
        boolean showActionBar = b != null && b.getBoolean("actionBar");
        if (getSupportActionBar() != null) {
            if (showActionBar)
                setABTitle(getString(R.string.title_tour));
            else
                getSupportActionBar().hide();
        }
        // A restored activity starts on the saved page instead of the first.
        if (savedInstanceState != null)
            page = savedInstanceState.getInt(PAGE_KEY);

        findViewById(R.id.btnTourSkip).setOnClickListener(this);
        findViewById(R.id.btnTourNext).setOnClickListener(this);
        showPage();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(PAGE_KEY, page);
    }

    private void showPage() {
        // The counter is one-based, e.g. page 0 of 5 reads "1/5". A text array shorter than the
        // page count repeats from its start, e.g. with 3 texts, page 4 shows the second. The last
        // page labels Next as done.
        String[] pages = getResources().getStringArray(R.array.txt_tour_pages);
        ((TextView) findViewById(R.id.txtTourTitle)).setText((page + 1) + "/" + App.TOUR_PAGE_COUNT);
        ((TextView) findViewById(R.id.txtTourText)).setText(pages[page % pages.length]);
        ((Button) findViewById(R.id.btnTourNext)).setText(
                page == App.TOUR_PAGE_COUNT - 1 ? R.string.txt_tour_done : R.string.txt_tour_next);
    }

    @Override
    public void onClick(View v) {
        // Skip and the last page's button close the tour; Next turns the page.
        if (v.getId() == R.id.btnTourNext && page < App.TOUR_PAGE_COUNT - 1) {
            page++;
            showPage();
        } else {
            finish();
        }
    }
}

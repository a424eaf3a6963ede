package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * The comments of a completion, challenge or topic (scope CLAIM, CHALLENGE or GAME), with the box
 * to post one.
 */
public class CommentListActivity extends GTListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setABTitle(getString(R.string.title_comments));
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
        super.setupFragments(fm);
        setContentView(R.layout.comment_list);
    }

    @Override
    public void onListItemSelected(MultiMap data) throws NegligentParentException {
        // Taps on a comment are handled by the fragment.
        throw new NegligentParentException();
    }
}

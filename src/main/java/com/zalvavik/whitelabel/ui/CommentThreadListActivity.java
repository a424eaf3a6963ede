package com.zalvavik.whitelabel.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * The thread of one comment: the comment as header, its replies, and the box to reply. The scope
 * type is that of the commented object (CLAIM, CHALLENGE or GAME), the scope id the comment's id.
 */
public class CommentThreadListActivity extends GTListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setABTitle(getString(R.string.title_comment_thread));
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
        super.setupFragments(fm);
        setContentView(R.layout.comment_thread_list);
    }

    @Override
    public void onListItemSelected(MultiMap data) throws NegligentParentException {
        throw new NegligentParentException();
    }
}

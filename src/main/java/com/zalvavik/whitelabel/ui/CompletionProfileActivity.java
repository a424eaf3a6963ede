package com.zalvavik.whitelabel.ui;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;

/**
 * One completion on its own screen: a CompletionListFragment in profile mode, which loads the
 * claim of getObjectId() and closes this screen when that claim is deleted.
 */
public class CompletionProfileActivity extends GTDetailActivity {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.completion_profile;
    }
}

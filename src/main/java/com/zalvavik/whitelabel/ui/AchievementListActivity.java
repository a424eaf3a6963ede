package com.zalvavik.whitelabel.ui;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;

/**
 * Lists achievements using the shared list activity, with its own title and layout.
 */
public class AchievementListActivity extends GTListActivity {


    /**
     * Initialize the title and views.
     */
    @Override
    protected void setupFragments(FragmentManager fragmentManager) {
        // Parent setup runs first; the title and layout are applied after it.
        super.setupFragments(fragmentManager);
        setABTitle(getString(R.string.title_achievement));
        setContentView(R.layout.reward_list);
    }


    /**
     * Method not available in this, or child classes.
     */
    @Override
    public void onListItemSelected(MultiMap information) throws NegligentParentException {
        //Crashes app if used
        throw new NegligentParentException();
    }


}

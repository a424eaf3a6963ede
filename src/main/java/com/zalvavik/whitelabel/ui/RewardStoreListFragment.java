package com.zalvavik.whitelabel.ui;

import android.view.View;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.DataUpdateHandler;
import com.zalvavik.whitelabel.component.callback.GTDataUpdatable;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.exception.GTException;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.RewardStoreAdapter;

import java.util.List;

/**
 * The items of a project's reward store, narrowed by the keywords of the RewardStoreActivity that
 * holds it. An item is bought with the user's points; the rewards bought are then shown.
 */
public class RewardStoreListFragment extends GTListFragment {

    private String purchasedName;

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_store_list);
    }

    @Override
    protected String getDefaultEmptyText() {
        return getString(R.string.txt_empty_store);
    }

    @Override
    protected boolean getData() {
        boolean toReturn = super.getData();
        if (toReturn) {
            String keywords = (parent instanceof RewardStoreActivity) ? ((RewardStoreActivity) parent).getKeywords() : null;
            api.getStoreList(listParent.getScopeType(), listParent.getScopeId(), keywords);
        }
        return toReturn;
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {
        return new RewardStoreAdapter(parent, R.layout.reward_store_list_item, data, getDataProjectionArray(), this, false);
    }

    @Override
    protected void onListItemSelected(MultiMap data) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRewardItemAction) {
            MultiMap item = ((GTListAdapter) getListAdapter()).getItemMap((Integer) view.getTag());
            purchasedName = item.getString(RewardStoreAdapter.NAME);
            // The reply comes back to this fragment as an action, apart from the list's pages.
            new API(new DataUpdateHandler(purchaseUpdatable), getStringArray(R.array.projection_store_action))
                    .doPurchaseItem(item.getString(RewardStoreAdapter.ID));
        } else {
            super.onClick(view);
        }
    }

    /**
     * The purchase's reply: the points left are shown, and the user's rewards are opened, where
     * the new one can be redeemed. A refusal is shown as the server gives it.
     */
    private final GTDataUpdatable purchaseUpdatable = new GTDataUpdatable() {
        @Override
        public void displayData(MultiMap data) {
            App.toastMsg(getString(R.string.txt_store_purchased, purchasedName, data.getString("pointsRemaining")));
            gotoActivity(RewardListActivity.class, RewardListActivity.generateParameterBundle(AppSession.curUserId()));
            refresh();
        }

        @Override
        public void handleException(Exception exception) {
            App.resolveException(GTException.wrapException(exception));
        }

        @Override
        public void handleAPIError(int code, String message) {
            App.resolveAPIError(code, message);
        }
    };
}

/*
 * Lists the rewards bought in the list parent's scope and redeems one per button tap. getData asks
 * for the purchases, and the adapter is built with true as its last argument, where the store list
 * passes false. A tap on a row's action button reads that row's item from the button's tag. The
 * redemption goes out through a separate API object, whose reply reaches redeemUpdatable. A
 * successful reply toasts and reloads the list.
 */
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
import com.zalvavik.whitelabel.ui.adapter.RewardStoreAdapter;

import java.util.List;

/**
 * The rewards a user bought in the store; one not yet redeemed can be redeemed once.
 */
public class PurchasedRewardListFragment extends GTListFragment {

    /**
     * Set on each tap before the request, so the success toast can use it. A second tap before the
     * reply overwrites it, and the toast names the latest item.
     */
    private String redeemedName;

    @Override
    protected String[] getDataProjectionArray() {
        return getStringArray(R.array.projection_get_store_list);
    }

    @Override
    protected String getDefaultEmptyText() {
        return getString(R.string.txt_empty_purchases);
    }

    @Override
    protected boolean getData() {
        boolean toReturn = super.getData();
        if (toReturn) {
            // Only requested when the base getData returns true; the same value is returned either
            // way.
            api.getPurchasesList(listParent.getScopeType(), listParent.getScopeId());
        }
        return toReturn;
    }

    @Override
    protected GTListAdapter getNewAdapter(List<MultiMap> data) {
        return new RewardStoreAdapter(parent, R.layout.reward_store_list_item, data, getDataProjectionArray(), this, true);
    }

    @Override
    protected void onListItemSelected(MultiMap data) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRewardItemAction) {
            // The button's tag holds its row position, which indexes the adapter's items.
            MultiMap item = ((GTListAdapter) getListAdapter()).getItemMap((Integer) view.getTag());
            redeemedName = item.getString(RewardStoreAdapter.NAME);
            // This request is separate from the list's paged loading, so its reply does not
            // replace the list data.
            new API(new DataUpdateHandler(redeemUpdatable), getStringArray(R.array.projection_store_action))
                    .doRedeemItem(item.getString(RewardStoreAdapter.ID));
        } else {
            // Clicks on any other view keep the base fragment's handling.
            super.onClick(view);
        }
    }

    /**
     * The redemption's reply: on success the list is reloaded, showing the reward as redeemed.
     */
    private final GTDataUpdatable redeemUpdatable = new GTDataUpdatable() {
        @Override
        public void displayData(MultiMap data) {
            // The reply data itself is not read; only the stored name is shown.
            App.toastMsg(getString(R.string.txt_reward_redeemed_msg, redeemedName));
            refresh();
        }

        @Override
        public void handleException(Exception exception) {
            // Errors go to App's shared handlers, and the list stays as it was.
            App.resolveException(GTException.wrapException(exception));
        }

        @Override
        public void handleAPIError(int code, String message) {
            App.resolveAPIError(code, message);
        }
    };
}

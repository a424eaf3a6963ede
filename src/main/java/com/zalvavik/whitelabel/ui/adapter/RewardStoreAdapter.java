package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * List adapter for the items of the reward store, with a button to buy each one, and for the
 * rewards a user bought, with a button to redeem each one.
 */
public class RewardStoreAdapter extends GTListAdapter {

    public static String ID;
    public static String NAME;
    public static String DESCRIPTION;
    public static String IMG_SML;
    public static String COST;
    public static String STOCK;
    public static String REDEEMED;

    private View.OnClickListener onClickListener;
    private boolean purchases;

    /**
     * @param purchases true for the rewards a user bought, false for the store's items
     */
    public RewardStoreAdapter(Context context, int textViewResourceId, List<MultiMap> items,
                              String[] keys, View.OnClickListener listener, boolean purchases) {
        super(context, textViewResourceId, items, keys);

        this.onClickListener = listener;
        this.purchases = purchases;

        ID = fields.getNext();
        NAME = fields.getNext();
        DESCRIPTION = fields.getNext();
        IMG_SML = fields.getNext();
        COST = fields.getNext();
        STOCK = fields.getNext();
        REDEEMED = fields.getNext();
    }

    @Override
    protected View setupView(int position, View convertView, ViewGroup parent) {
        View resultView = super.setupView(position, convertView, parent);
        ViewHolder.get(resultView, R.id.btnRewardItemAction).setOnClickListener(onClickListener);
        return resultView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MultiMap map = items.get(position);

        ((TextView) ViewHolder.get(view, R.id.txtRewardItemName)).setText(map.getString(NAME));
        ((TextView) ViewHolder.get(view, R.id.txtRewardItemDescription)).setText(map.getString(DESCRIPTION));
        ((TextView) ViewHolder.get(view, R.id.txtRewardItemPoints)).setText(
                res.getString(R.string.txt_store_cost, map.getString(COST)));
        DisplayUtil.bindUrlImage((ImageView) ViewHolder.get(view, R.id.imgRewardItem), map.getString(IMG_SML), 0, context);

        // The store's button buys while the item is in stock; the purchases' button redeems a
        // reward once.
        Button action = (Button) ViewHolder.get(view, R.id.btnRewardItemAction);
        action.setTag(position);
        if (purchases) {
            boolean redeemed = map.getBoolean(REDEEMED);
            action.setText(redeemed ? R.string.txt_reward_redeemed : R.string.btn_reward_redeem);
            action.setEnabled(!redeemed);
        } else {
            action.setText(R.string.btn_store_purchase);
            action.setEnabled(map.getInt(STOCK) > 0);
        }

        return view;
    }
}

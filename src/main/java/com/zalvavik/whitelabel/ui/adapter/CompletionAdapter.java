/*
 * Binds completion rows and keeps their vote state. getView fills each row from its MultiMap and
 * tags every clickable view with the row position. hideVoteButton, then failVote or
 * setVotedFromHandler, move a vote through sending, failing or succeeding. A deleted-claim event
 * from LocalEventBus removes the matching row, but only between subscribeToEvents and
 * unsubscribeFromEvents. The static key names come from the projection order, so each new adapter
 * overwrites them.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * List adapter for completion (claim) rows: claimant, challenge, photo, text, points, likes and
 * comments, with the vote, comment and overflow buttons. Row sub-views carry their row position
 * as the tag and report clicks to the given listener.
 */
public class CompletionAdapter extends GTListAdapter {

    /**
     * CHALLENGE names a nested challenge map, and CHALLENGE_TITLE is read from inside it.
     */
    public static String ID;
    public static String USER_ID;
    public static String USER_NAME;
    public static String USER_PHOTO;
    public static String COMMENT;
    public static String IMG_LRG;
    public static String IMG_MED;
    public static String VIDEO_URL;
    public static String LIKE_NO;
    public static String COMMENT_NO;
    public static String POINTS;
    public static String RATED_LIKE;
    public static String DELETABLE;
    public static String CREATED_AT;
    public static String CHALLENGE;
    public static String CHALLENGE_ID;
    public static String CHALLENGE_TITLE;
    public static String CHALLENGE_TYPE_ID;

    /**
     * A client-side flag put in an item while its vote is being sent. It never comes from the
     * projection and is removed on failure or success.
     */
    public static final String VOTE_PROCESSING = "voteProcessing";

    /**
     * The row views that report clicks, each tagged with its row position.
     */
    private static final int[] CLICKABLE_VIEWS = {R.id.imgClaimChallengePhoto, R.id.txtClaimChallengeTitle,
            R.id.imgClaimUserPhoto, R.id.txtClaimUserName, R.id.btClaimComment, R.id.btClaimOverflow, R.id.btClaimVote};

    private final View.OnClickListener onClickListener;
    /**
     * False when the adapter shows one completion on its own screen; that row then shows the
     * large photo.
     */
    private final boolean hasListParent;
    /**
     * Made once per adapter, so unsubscribe removes the same receiver that subscribe added.
     */
    private final ClaimDeleteCompleteEventReceiver claimDeleteCompleteEventReceiver;

    public CompletionAdapter(Context context, int rowLayoutResId, List<MultiMap> items,
                             String[] keys, boolean hasListParent, View.OnClickListener listener) {
        super(context, rowLayoutResId, items, keys);

        this.onClickListener = listener;
        this.hasListParent = hasListParent;
        claimDeleteCompleteEventReceiver = new ClaimDeleteCompleteEventReceiver(this);

        // The order must match the projection (projection_get_claim_list / _profile).
        ID = fields.getNext();
        USER_ID = fields.getNext();
        USER_NAME = fields.getNext();
        USER_PHOTO = fields.getNext();
        COMMENT = fields.getNext();
        IMG_LRG = fields.getNext();
        IMG_MED = fields.getNext();
        VIDEO_URL = fields.getNext();
        LIKE_NO = fields.getNext();
        COMMENT_NO = fields.getNext();
        POINTS = fields.getNext();
        RATED_LIKE = fields.getNext();
        DELETABLE = fields.getNext();
        CREATED_AT = fields.getNext();
        CHALLENGE = fields.getNext();
        CHALLENGE_ID = fields.getNext();
        CHALLENGE_TITLE = fields.getNext();
        CHALLENGE_TYPE_ID = fields.getNext();
    }

    @Override
    protected View setupView(int position, View convertView, ViewGroup parent) {
        View view = super.setupView(position, convertView, parent);
        // Every clickable view gets the same listener; getView later tags each with its row
        // position.
        for (int id : CLICKABLE_VIEWS) {
            ComponentUtil.setOnClickListener(view, id, onClickListener);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MultiMap item = items.get(position);
        // The challenge map may be missing, which passes a null title.
        MultiMap challenge = item.getMap(CHALLENGE);

        ImageView imgUserPhoto = ViewHolder.get(view, R.id.imgClaimUserPhoto);
        // The placeholder goes in first, so a reused row does not show the previous claimant's
        // photo.
        imgUserPhoto.setImageResource(R.drawable.placeholder_user_avatar);
        DisplayUtil.bindUrlImage(imgUserPhoto, item.getString(USER_PHOTO), R.drawable.placeholder_user_avatar, context);
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtClaimUserName), item.getString(USER_NAME));
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtClaimTime), item.getString(CREATED_AT));
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtClaimChallengeTitle),
                challenge != null ? challenge.getString(CHALLENGE_TITLE) : null);
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtClaimText), item.getString(COMMENT));

        // Points show as "+10"; none hides the badge.
        int points = item.getInt(POINTS);
        TextView txtPoints = ViewHolder.get(view, R.id.txtClaimPoints);
        ComponentUtil.setText(txtPoints, "+" + points);
        // Only points above zero show the badge; its text is still set.
        ComponentUtil.setVisibility(txtPoints, points > 0 ? View.VISIBLE : View.GONE);

        // A list row shows the medium photo when there is one, the single completion the large one.
        String photo = item.getString(hasListParent && !TextUtils.isEmpty(item.getString(IMG_MED)) ? IMG_MED : IMG_LRG);
        // For a list row with an empty medium image, the large one is used; when both are empty,
        // the view is hidden.
        ImageView imgPhoto = ViewHolder.get(view, R.id.imgClaimChallengePhoto);
        // Clearing the drawable first stops a reused row from showing the previous photo.
        imgPhoto.setImageDrawable(null);
        imgPhoto.setVisibility(TextUtils.isEmpty(photo) ? View.GONE : View.VISIBLE);
        DisplayUtil.bindUrlImage(imgPhoto, photo, R.drawable.placeholder_media_loading, context);

        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtClaimLikes),
                res.getString(R.string.txt_claim_likes, item.getInt(LIKE_NO)));
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.btClaimComment),
                res.getString(R.string.txt_claim_comments, item.getInt(COMMENT_NO)));

        // One vote per completion: the button goes once voted, and while a vote is being sent.
        View btVote = ViewHolder.get(view, R.id.btClaimVote);
        btVote.setVisibility(item.getBoolean(RATED_LIKE) || item.getBoolean(VOTE_PROCESSING) ? View.INVISIBLE : View.VISIBLE);

        // Positions are set on every bind, because a reused view may have belonged to another row.
        for (int id : CLICKABLE_VIEWS) {
            ViewHolder.get(view, id).setTag(position);
        }
        return view;
    }

    @Override
    public String getIdKeyName() {
        return ID;
    }

    /**
     * Only the claimant may delete a completion; the server marks such rows deletable.
     */
    public boolean isItemDeletable(MultiMap item) {
        // A null item counts as not deletable.
        return item != null && item.getBoolean(DELETABLE);
    }

    /**
     * Marks the vote as sending, which hides the button on the next redraw; position must be a
     * valid index in items.
     */
    public void hideVoteButton(int position) {
        items.get(position).putBoolean(VOTE_PROCESSING, true);
        notifyDataSetChanged();
    }

    /**
     * Removing the flag shows the button again for another try.
     */
    public void failVote(int position) {
        items.get(position).remove(VOTE_PROCESSING);
        notifyDataSetChanged();
    }

    /**
     * Takes the like count and points the server gave back for the vote.
     */
    public void setVotedFromHandler(int position, int likeNo, int points) {
        // The server's counts replace the local ones, and RATED_LIKE keeps the button hidden after
        // the sending flag is cleared.
        MultiMap item = items.get(position);
        item.putInt(LIKE_NO, likeNo);
        item.putInt(POINTS, points);
        item.putBoolean(RATED_LIKE, true);
        item.remove(VOTE_PROCESSING);
        notifyDataSetChanged();
    }

    public void subscribeToEvents() {
        // Subscribes on the application context's bus; pair each call with unsubscribeFromEvents.
        LocalEventBus.getInstance(context.getApplicationContext())
                .subscribe(ClaimDeleteCompleteEvent.class, claimDeleteCompleteEventReceiver);
    }

    public void unsubscribeFromEvents() {
        LocalEventBus.getInstance(context.getApplicationContext())
                .unsubscribe(claimDeleteCompleteEventReceiver);
    }

    /**
     * Takes a deleted completion out of a list of completions (this adapter's or the gallery's).
     */
    static class ClaimDeleteCompleteEventReceiver extends LocalEventReceiver<ClaimDeleteCompleteEvent> {
        /**
         * The weak reference lets the adapter be collected while the receiver is still subscribed;
         * a cleared reference ignores the event.
         */
        private final WeakReference<GTListAdapter> adapterWeakReference;

        ClaimDeleteCompleteEventReceiver(GTListAdapter adapter) {
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void onEvent(ClaimDeleteCompleteEvent event) {
            GTListAdapter adapter = adapterWeakReference.get();
            // Only an event reporting an actual deletion removes a row; the row is found through
            // the claim id and its index in the items.
            if (adapter != null && event.isDeleted()) {
                adapter.deleteItem(adapter.getItems().indexOf(adapter.getItemById(event.getClaimId())));
            }
        }
    }
}

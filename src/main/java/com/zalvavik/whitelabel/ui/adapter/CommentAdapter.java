/*
 * Binds comment rows. The constructor reads the static key names in projection order. setupView
 * attaches the one click listener to the row's clickable views. getView fills the text, photo,
 * reply count and overflow button and sets the tags the listener reads. enable_reply is read in
 * both, so turning replies off drops the reply click targets and hides the count.
 */
package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * List adapter for comments and for the replies of a comment thread. The commenter's name and
 * photo carry the row position as the tag; the overflow button (own comments only), the row and
 * the replies count carry the comment id under R.string.key_id.
 */
public class CommentAdapter extends GTListAdapter {

    /**
     * Key names in the order of the projection passed as keys; they are static, so each new
     * adapter overwrites them.
     */
    public static String ID;
    public static String USER_ID;
    public static String USER_NAME;
    public static String USER_PHOTO;
    public static String MESSAGE;
    public static String CREATED_AT_FORMATTED;
    public static String REPLY_NO;
    public static String DELETABLE;

    /**
     * One listener for the clickable views of every row.
     */
    private final View.OnClickListener onClickListener;
    /**
     * False for the replies of a thread, which cannot be replied to themselves.
     */
    private boolean enable_reply = true;

    public CommentAdapter(Context context, int rowLayoutResId, List<MultiMap> items,
                          String[] keys, View.OnClickListener listener) {
        super(context, rowLayoutResId, items, keys);
        this.onClickListener = listener;

        ID = fields.getNext();
        USER_ID = fields.getNext();
        USER_NAME = fields.getNext();
        USER_PHOTO = fields.getNext();
        MESSAGE = fields.getNext();
        CREATED_AT_FORMATTED = fields.getNext();
        REPLY_NO = fields.getNext();
        DELETABLE = fields.getNext();
    }

    /**
     * Call this before rows are bound, because setupView and getView both read the flag.
     */
    public void setEnable_reply(boolean enable_reply) {
        this.enable_reply = enable_reply;
    }

    @Override
    protected View setupView(int position, View convertView, ViewGroup parent) {
        View view = super.setupView(position, convertView, parent);
        ComponentUtil.setOnClickListener(view, R.id.txtCommentUserName, onClickListener);
        ComponentUtil.setOnClickListener(view, R.id.imgCommentUserPhoto, onClickListener);
        ComponentUtil.setOnClickListener(view, R.id.btnCommentOverflow, onClickListener);
        // Only threads that allow replies make the row and the replies count clickable.
        if (enable_reply) {
            ComponentUtil.setOnClickListener(view, R.id.ltComment, onClickListener);
            ComponentUtil.setOnClickListener(view, R.id.txtCommentReplies, onClickListener);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        MultiMap item = items.get(position);
        String commentId = item.getString(ID);

        TextView txtUserName = ViewHolder.get(view, R.id.txtCommentUserName);
        ComponentUtil.setText(txtUserName, item.getString(USER_NAME));
        // The position tag ties the name and photo to this row's item.
        txtUserName.setTag(position);
        ImageView imgUserPhoto = ViewHolder.get(view, R.id.imgCommentUserPhoto);
        // The placeholder is set first, so a reused row does not keep the previous commenter's
        // photo while the new one loads.
        imgUserPhoto.setImageResource(R.drawable.placeholder_user_avatar);
        DisplayUtil.bindUrlImage(imgUserPhoto, item.getString(USER_PHOTO), R.drawable.placeholder_user_avatar, context);
        imgUserPhoto.setTag(position);

        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtCommentText), item.getString(MESSAGE));
        ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtCommentTime), item.getString(CREATED_AT_FORMATTED));

        TextView txtReplies = ViewHolder.get(view, R.id.txtCommentReplies);
        // The count comes from REPLY_NO; when replies are off it is still set but hidden.
        ComponentUtil.setText(txtReplies, res.getString(R.string.txt_comment_replies, item.getInt(REPLY_NO)));
        ComponentUtil.setVisibility(txtReplies, enable_reply ? View.VISIBLE : View.GONE);

        View btnOverflow = ViewHolder.get(view, R.id.btnCommentOverflow);
        // Only comments the server marks deletable show the overflow button.
        btnOverflow.setVisibility(item.getBoolean(DELETABLE) ? View.VISIBLE : View.GONE);

        // The comment id tags use the R.string.key_id key, so code reading them must use the same
        // key.
        ComponentUtil.setTag(btnOverflow, R.string.key_id, commentId);
        ComponentUtil.setTag(ViewHolder.get(view, R.id.ltComment), R.string.key_id, commentId);
        ComponentUtil.setTag(txtReplies, R.string.key_id, commentId);
        return view;
    }

    @Override
    public String getIdKeyName() {
        // Names the key of each comment's id for the base adapter.
        return ID;
    }

    /**
     * Comment rows follow no event: the comment screens reload their list after a post, a delete
     * or a visit to a thread.
     */
    public void subscribeToEvents() {
    }

    public void unsubscribeFromEvents() {
    }
}

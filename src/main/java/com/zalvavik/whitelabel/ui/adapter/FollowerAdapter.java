package com.zalvavik.whitelabel.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ViewHolder;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * List adapter for user rows (followers, following, friends, players and team members), each with
 * a follow button for users the current user does not follow yet.
 */
public class FollowerAdapter extends GTListAdapter {
	/**
	 * Key names from projection_get_user_follower_list, in its order; set by every constructor
	 * call.
	 */
	public static String ID;
	public static String NAME;
	public static String PHOTO;
	public static String POINTS;
	public static String FOLLOWED;

	/**
	 * Set on a row while its follow request is sent, so its button stays hidden.
	 */
	public static final String FOLLOW_PROCESSING = "followProcessing";

	private View.OnClickListener onClickListener;

	public FollowerAdapter(
		Context context,
		int rowLayoutResId,
		List<MultiMap> items,
		String[] fieldNames,
		View.OnClickListener onClickListener
	) {
		super(context, rowLayoutResId, items, fieldNames);

		this.onClickListener = onClickListener;

		ID = fields.getNext();
		NAME = fields.getNext();
		PHOTO = fields.getNext();
		POINTS = fields.getNext();
		FOLLOWED = fields.getNext();
	}

	@Override
	protected View setupView(int position, View convertView, ViewGroup parent) {
		View view = super.setupView(position, convertView, parent);
		ComponentUtil.setOnClickListener(ViewHolder.get(view, R.id.btUserFollow), onClickListener);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (view == null) {
			return null;
		}

		MultiMap item = items.get(position);

		ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtUserName), item.getString(NAME));
		ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtUserPoints),
				res.getString(R.string.txt_user_points, String.valueOf(item.getInt(POINTS))));

		ImageView imgAvatar = ViewHolder.get(view, R.id.imgUserAvatar);
		if (imgAvatar != null) {
			String photo = item.getString(PHOTO);
			if (!TextUtils.isEmpty(photo)) {
				DisplayUtil.bindUrlImage(imgAvatar, photo, R.drawable.placeholder_user_avatar, context);
			} else {
				imgAvatar.setImageResource(R.drawable.placeholder_user_avatar);
			}
		}

		// A followed user shows a disabled "Following" button; one's own row and a row whose
		// follow is being sent show none.
		TextView btnFollow = ViewHolder.get(view, R.id.btUserFollow);
		if (btnFollow != null) {
			boolean followed = item.getBoolean(FOLLOWED);
			boolean self = item.getString(ID) != null && item.getString(ID).equals(AppSession.curUserId());
			btnFollow.setVisibility(self || item.getBoolean(FOLLOW_PROCESSING) ? View.INVISIBLE : View.VISIBLE);
			btnFollow.setEnabled(!followed);
			btnFollow.setBackgroundResource(followed ? R.drawable.btn_cta_down_rounded : R.drawable.btn_cta_rounded);
			btnFollow.setText(followed ? R.string.txt_userprofile_btn_following : R.string.txt_userprofile_btn_follow);
			// The row position lets the fragment find the row of the pressed button.
			btnFollow.setTag(position);
		}

		return view;
	}

	public void hideFollowButton(int position) {
		MultiMap item = (MultiMap) getItem(position);
		if (item != null) {
			item.putBoolean(FOLLOW_PROCESSING, true);
		}
		notifyDataSetChanged();
	}

	public void updateFollowStatus(int position, boolean followed) {
		MultiMap item = (MultiMap) getItem(position);
		if (item != null) {
			item.putBoolean(FOLLOW_PROCESSING, false);
			item.putBoolean(FOLLOWED, followed);
		}
		notifyDataSetChanged();
	}
}

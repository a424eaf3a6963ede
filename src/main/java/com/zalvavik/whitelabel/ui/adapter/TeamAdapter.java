/*
 * Fills team rows from maps keyed by the first four names of the given field list, which the
 * constructor copies into static keys shared by all instances. getView passes on a null view from
 * the base adapter, otherwise it sets the name, the member count and the team image, falling back
 * to the user avatar placeholder when a team has no image.
 */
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
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

/**
 * List adapter for team rows: image, name and member count.
 */
public class TeamAdapter extends GTListAdapter {
	/**
	 * Key names from projection_get_team_list, in its order; set by every constructor call.
	 */
	public static String ID;
	public static String NAME;
	public static String IMAGE;
	public static String MEMBER_NO;

	public TeamAdapter(Context context, int rowLayoutResId, List<MultiMap> items, String[] fieldNames) {
		super(context, rowLayoutResId, items, fieldNames);

		ID = fields.getNext();
		NAME = fields.getNext();
		IMAGE = fields.getNext();
		MEMBER_NO = fields.getNext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// There is nothing to bind without a view, so the null is passed on as it is.
		if (view == null) {
			return null;
		}

		MultiMap item = items.get(position);

		ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtTeamItemName), item.getString(NAME));
		// MEMBER_NO is read as an int and passed as the format argument: a team with 5 members
		// fills txt_team_members with 5.
		ComponentUtil.setText((TextView) ViewHolder.get(view, R.id.txtTeamItemMembers),
				res.getString(R.string.txt_team_members, item.getInt(MEMBER_NO)));

		ImageView imgAvatar = ViewHolder.get(view, R.id.imgTeamItemAvatar);
		// The row layout may lack the avatar view; then the image is skipped.
		if (imgAvatar != null) {
			String image = item.getString(IMAGE);
			if (!TextUtils.isEmpty(image)) {
				DisplayUtil.bindUrlImage(imgAvatar, image, R.drawable.placeholder_user_avatar, context);
			} else {
				// An empty or missing image URL sets the placeholder directly, so a reused row
				// does not keep the previous team's image.
				imgAvatar.setImageResource(R.drawable.placeholder_user_avatar);
			}
		}

		return view;
	}
}

/*
 * Loads one team by its scope id, shows it, and lets the user join or leave it. Each request gets
 * its own TeamHandler: with joinRequest false a successful reply goes to displayTeam, and with
 * true it goes to onJoinChanged. The joined field follows the server's JOINED value after each
 * load. It is flipped locally after a successful join or leave, which then reloads the team and
 * refreshes the member list fragment. A failed reply shows its error and brings the join button
 * back.
 */
package com.zalvavik.whitelabel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTListActivity;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.exception.NegligentParentException;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.lang.ref.WeakReference;

/**
 * A team's profile: its image, name and description, the join or leave button, and its members
 * (a UserListFragment in the TEAM scope). Joining or leaving is broadcast as
 * com.zalvavik.TEAM_JOINED with the boolean extra "teamJoined".
 */
public class TeamProfileActivity extends GTListActivity implements View.OnClickListener {

	/**
	 * TEAM is the key of the nested team map in a getTeam reply; the keys after it are read from
	 * inside that map.
	 */
	public static final String TEAM;
	public static final String ID;
	public static final String NAME;
	public static final String IMAGE;
	public static final String DESCRIPTION;
	public static final String MEMBER_NO;
	public static final String JOINED;

	static {
		// Read in the order of projection_get_team.
		ProjectionList projection = new ProjectionList(R.array.projection_get_team);

		TEAM = projection.getNext();
		ID = projection.getNext();
		NAME = projection.getNext();
		IMAGE = projection.getNext();
		DESCRIPTION = projection.getNext();
		MEMBER_NO = projection.getNext();
		JOINED = projection.getNext();
	}

	/**
	 * Whether the current user is a member, as last loaded; it picks the join or leave request and
	 * the button text.
	 */
	private boolean joined;

	/**
	 * The team id travels as the scope id of the TEAM scope, which loadTeam and onClick read back
	 * with getScopeId.
	 */
	public static Bundle generateParameterBundle(String teamId) {
		return GTListActivity.generateParameterBundle(APIConnector.ListScope.TEAM, teamId);
	}

	@Override
	protected void setupFragments(FragmentManager fragmentManager) {
		super.setupFragments(fragmentManager);
		setContentView(R.layout.team_profile);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ComponentUtil.setOnClickListener(findViewById(R.id.btnTeamJoin), this);
		loadTeam();
	}

	private void loadTeam() {
		// A fresh handler with joinRequest false routes the reply to displayTeam; the projection
		// names the fields wanted.
		new API(new TeamHandler(this, false), getResources().getStringArray(R.array.projection_get_team))
				.getTeam(getScopeId(), null);
	}

	private void displayTeam(MultiMap data) {
		MultiMap team = data.getMap(TEAM);
		// A reply without the team map leaves the screen as it is.
		if (team == null) {
			return;
		}

		setABTitle(team.getString(NAME));
		ComponentUtil.setText((TextView) findViewById(R.id.txtTeamProfileName), team.getString(NAME));
		ComponentUtil.setText((TextView) findViewById(R.id.txtTeamProfileDesc), team.getString(DESCRIPTION));
		// The count is formatted into txt_team_members, so the member line follows MEMBER_NO from
		// each load.
		ComponentUtil.setText((TextView) findViewById(R.id.txtTeamProfileMembers),
				getString(R.string.txt_team_members, team.getInt(MEMBER_NO)));

		ImageView imgAvatar = (ImageView) findViewById(R.id.imgTeamProfileAvatar);
		String image = team.getString(IMAGE);
		// Without an image URL or the view, the layout's own image stays.
		if (imgAvatar != null && !TextUtils.isEmpty(image)) {
			DisplayUtil.bindUrlImage(imgAvatar, image, R.drawable.placeholder_user_avatar, this);
		}

		// Showing the button here also brings it back after a successful join or leave, since
		// onJoinChanged reloads the team.
		joined = team.getBoolean(JOINED);
		Button btnJoin = (Button) findViewById(R.id.btnTeamJoin);
		if (btnJoin != null) {
			btnJoin.setText(joined ? R.string.txt_team_leave : R.string.txt_team_join);
			btnJoin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnTeamJoin) {
			// Hidden until the reply comes, so the request is not sent twice.
			v.setVisibility(View.INVISIBLE);
			// The reply is routed to onJoinChanged through a handler with joinRequest true.
			API api = new API(new TeamHandler(this, true), getResources().getStringArray(R.array.projection_join_team));
			if (joined) {
				api.doUnJoinTeam(getScopeId());
			} else {
				api.doJoinTeam(getScopeId());
			}
		}
	}

	private void onJoinChanged() {
		// The state is flipped locally on success; the reload below then replaces it with the
		// server's JOINED value.
		joined = !joined;

		Intent intent = new Intent();
		intent.setAction("com.zalvavik.TEAM_JOINED");
		intent.putExtra("teamJoined", joined);
		// Listeners of com.zalvavik.TEAM_JOINED get the new state: true after a join and false
		// after a leave.
		sendBroadcast(intent);

		// The team's member count and members change with the current user.
		loadTeam();
		// The member list only refreshes when the fragment in frgTeamMembers is a GTListFragment.
		Fragment members = getSupportFragmentManager().findFragmentById(R.id.frgTeamMembers);
		if (members instanceof GTListFragment) {
			((GTListFragment) members).refresh();
		}
	}

	@Override
	public void onListItemSelected(MultiMap item) throws NegligentParentException {
		// Member rows are handled by the list fragment.
		throw new NegligentParentException();
	}

	/**
	 * Takes the team's data, or the reply of a join or leave; the activity is held weakly.
	 */
	private static class TeamHandler extends PauseHandler {
		/**
		 * Held weakly so a pending request does not keep a closed activity alive; a cleared
		 * reference drops the reply.
		 */
		private final WeakReference<TeamProfileActivity> activityWR;
		private final boolean joinRequest;

		TeamHandler(TeamProfileActivity activity, boolean joinRequest) {
			activityWR = new WeakReference<TeamProfileActivity>(activity);
			this.joinRequest = joinRequest;
		}

		@Override
		protected void processMessage(Message msg) {
			TeamProfileActivity activity = activityWR.get();
			if ((msg == null) || (msg.getData() == null) || (activity == null)) {
				return;
			}

			MultiMap result = (MultiMap) msg.getData().getSerializable("result");
			// Success is a result whose code equals the success code. Anything else, including a
			// missing result, falls to the error path.
			if (result != null && result.getInt(C.api.keyName.code) == C.api.resultCode.success) {
				if (joinRequest) {
					activity.onJoinChanged();
				} else {
					activity.displayTeam(result);
				}
				return;
			}

			// An error string is first checked for a session ending and then shown. The join
			// button comes back in every failure, also after a failed team load.
			String error = result != null ? result.getString(C.api.keyName.error) : null;
			if (error != null) {
				AppSession.logoutErrorCheck(error, true);
				App.toastMsg(error);
			}
			ComponentUtil.setVisibility(activity.findViewById(R.id.btnTeamJoin), View.VISIBLE);
		}

		@Override
		protected boolean storeMessage(Message msg) {
			// Answers true for every message, whether it is a load reply or a join reply.
			return true;
		}
	}
}

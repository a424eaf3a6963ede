package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.api.exception.APIException;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.MenuAdapter;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LanguageUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.TextUtil;
import com.zalvavik.whitelabel.util.URLUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserProfileHeaderListFragment extends RewardHeaderListFragment implements
		OptionMenuDialogFragment.OptionMenuListener {
	protected String objectId;
	private int btnFollowBgResId;
	private int btnFollowingBgResId;
	private boolean currentFollowStatus;
	private Receiver teamJoined;

	public static final String INITIAL_DATA = "userProfile.initialData";
	public static final boolean SHOW_ALL_REWARDS = App.getContext().getResources()
			.getBoolean(R.bool.setting_userprofile_show_all_rewards); // Determine whether or not all items will be displayed, or only the user's achievements
	public static final boolean SHOW_FOLLOW_BTN = App.getContext().getResources()
			.getBoolean(R.bool.setting_user_allow_follow);
	public static final boolean FOLLOWERS_ENABLED = App.getContext().getResources()
			.getBoolean(R.bool.setting_enable_follower);
	
	/**
	 * Filled from the projection array in the static block, so the value is whatever string sits
	 * at this position in projection_get_user_profile.
	 */
	public static final String ID;
	public static final String NAME;
	public static final String BIO;
	public static final String COUNTRY;
	public static final String PHOTO_SML;
	public static final String PHOTO_LRG;
	public static final String CLAIM_NO;
	public static final String CREATE_NO;
	public static final String FOLLOWER_NO;
	public static final String FOLLOWING_NO;
	public static final String USER_FRIEND_COUNT;
	public static final String POINTS;
	public static final String GAME_NO;
	public static final String FOLLOWED_STR;	// if the current user follows this user
	public static final String FOLLOWED_YOU;	// if this user follows the current user
	public static final String TEAM;
	public static final String TEAM_ID;
	public static final String TEAM_IMAGE;
	public static final String TEAM_NAME;
	public static final String TEAM_DESC;
	public static final String JOIN_TIME;
	public static final String FACEBOOK_ID;
	public static final String TWITTER_ID;
	public static final String JOINED_GAME;
	public static final String METAS;
	public static final String META_KEY;
	public static final String META_VALUE;
	public static final String META_PRIVATE;
	public static final String EXAM_RESULT;
	public static final String ITEMS;
	public static final String ITEM_EARNED;
	public static final String ITEM_ID;
	public static final String ITEM_IMG_LRG;
	public static final String ITEM_IMG_SML;
	public static final String ITEM_NAME;

	static {
		// The constants below are read in array order, so each assignment must stay in the same
		// position as its key in projection_get_user_profile; inserting or reordering a line
		// shifts every later key.
		ProjectionList projection = new ProjectionList(R.array.projection_get_user_profile);

		ID = projection.getNext();
		NAME = projection.getNext();
		BIO = projection.getNext();
		COUNTRY = projection.getNext();
		PHOTO_SML = projection.getNext();
		PHOTO_LRG = projection.getNext();
		CLAIM_NO = projection.getNext();
		CREATE_NO = projection.getNext();
		FOLLOWER_NO = projection.getNext();
		FOLLOWING_NO = projection.getNext();
		USER_FRIEND_COUNT = projection.getNext();
		POINTS = projection.getNext();
		GAME_NO = projection.getNext();
		FOLLOWED_STR = projection.getNext();
		FOLLOWED_YOU = projection.getNext();
		TEAM = projection.getNext();
		TEAM_ID = projection.getNext();
		TEAM_IMAGE = projection.getNext();
		TEAM_NAME = projection.getNext();
		TEAM_DESC = projection.getNext();
		JOIN_TIME = projection.getNext();
		FACEBOOK_ID = projection.getNext();
		TWITTER_ID = projection.getNext();
		JOINED_GAME = projection.getNext();
		METAS = projection.getNext();
		META_KEY = projection.getNext();
		META_VALUE = projection.getNext();
		META_PRIVATE = projection.getNext();
		EXAM_RESULT = projection.getNext();
		ITEMS = projection.getNext();
		ITEM_EARNED = projection.getNext();
		ITEM_ID = projection.getNext();
		ITEM_IMG_LRG = projection.getNext();
		ITEM_IMG_SML = projection.getNext();
		ITEM_NAME = projection.getNext();
	}
	
	@Override
	public void onResume() {
		// Cleared before the parent's onResume runs, so that resuming does not start a fetch
		// through the fetchNow path.
		fetchNow = false;
		super.onResume();
	}

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_user_profile);
	}
	
	public static UserProfileHeaderListFragment newInstance(MultiMap initialData) {
		UserProfileHeaderListFragment f = new UserProfileHeaderListFragment();

		Bundle args = new Bundle(1);
		args.putSerializable(INITIAL_DATA, initialData);
		f.setArguments(args);

		return f;
	}
	
	@Override
	protected boolean getData() {
		// When all rewards are shown the parent decides whether to fetch; otherwise the call
		// proceeds unless the API uses a session and nobody is logged in.
		boolean doCall = true;
		if (SHOW_ALL_REWARDS) {
			doCall = super.getData();
		}
		else if (api.isUseSession() && !AppSession.isLoggedIn()) {		// Only the user's achievements are shown, which requires a user session
			doCall = false;
		}

		if (doCall) {
			// The scope id of the list is the profile's user id and is kept in objectId for later
			// clicks and reports.
			if ((objectId = listParent.getScopeId()) != null) {
				headerApi.getUser(objectId);
			} else {
				handleException(new APIException(this.getClass() + ": User ID not supplied"));
			}
		}

		// Returns whether a request was attempted; with no scope id the return is still true
		// although only an exception was raised.
		return doCall;
	}
	
	@Override
	public void displayHeaderData(MultiMap data) {
		if (data == null) {
			return;
		}

		View fragView = getView();
		if (fragView == null) {
			return;
		}
		
		// define follow color
		btnFollowBgResId = R.drawable.btn_cta_rounded;
		btnFollowingBgResId = R.drawable.btn_cta_down_rounded;
		
		ImageView iconpic = (ImageView) fragView.findViewById(R.id.imgUserProfileAvatar);
		TextView userName = (TextView) fragView.findViewById(R.id.txtUserProfileUserName);
		TextView points = (TextView) fragView.findViewById(R.id.txtUserProfilePoints);
		TextView games = (TextView) fragView.findViewById(R.id.txtUserProfileClaims);
		View gamesLayout = fragView.findViewById(R.id.ltUserProfileClaims);
		View followButton = fragView.findViewById(R.id.btFollowBg);
		// User avatar
		if(iconpic != null){
			iconpic.setClipToOutline(true);
			String uri = data.getString(PHOTO_LRG);
			// The large photo URL is stored on the view so the avatar click can open it in the
			// media preview.
			iconpic.setTag(R.string.webapi_url_param_page, uri);
			// Only a user with a large photo has one to preview; a photo removed since the last
			// display takes the listener with it.
			iconpic.setOnClickListener(TextUtils.isEmpty(uri) ? null : this);
			if (!TextUtils.isEmpty(uri)) {
				DisplayUtil.bindUrlImage(iconpic, uri, 0, getLifecycleActivity());
			}
		}
		if(iconpic != null){
			iconpic.setClipToOutline(true);
		}
		// User name
		if (userName != null) {
			userName.setText(data.getString(NAME));
		}

		// User achievement points
		if (points != null) {
			points.setText(data.getString(POINTS));
		}

		// User number of played games
		if (games != null) {
			String gamesNo = data.getString(CLAIM_NO);
			// A claim count of exactly "0" hides the claims block instead of showing a zero.
			if(gamesNo != null && gamesNo.equals("0")){
				gamesLayout.setVisibility(View.INVISIBLE);
			}else{
				games.setText(gamesNo);
			}
		}

		if(gamesLayout != null){
			// The claims block is only clickable when a bundle is set; without one it is hidden.
			if(App.getBundleId() > 0){
				gamesLayout.setClickable(true);
				gamesLayout.setOnClickListener(this);
			}else{
				gamesLayout.setVisibility(View.INVISIBLE);
			}
		}

		String userId = data.getString(ID);
		String currentUserId = AppSession.curUserId();
		// follower, following, friend counts
		if (FOLLOWERS_ENABLED) {				// Display the number of people following the player, player that follow you, and friends
			// Counts and their click targets are only filled when viewing one's own profile.
			if (userId.equals(currentUserId)) {		// If this is the current user viewing current user preview
				followButton.setVisibility(View.VISIBLE);
				View followerRegion = fragView.findViewById(R.id.ltUserFollower);
				View followingRegion = fragView.findViewById(R.id.ltUserFollowing);
				View friendRegion = fragView.findViewById(R.id.ltUserFriend);
				TextView following = (TextView) fragView.findViewById(R.id.txtUserFollowing);
				TextView follower = (TextView) fragView.findViewById(R.id.txtUserFollower);
				TextView friends = (TextView) fragView.findViewById(R.id.txtUserFriend);
				
				// Both counts must be integer strings here or parsing throws.
				int friendCnt = Integer.parseInt(data.getString(USER_FRIEND_COUNT));
				int followerCnt = Integer.parseInt(data.getString(FOLLOWER_NO));
				
				// The singular label for a count of exactly 1, the plural for any other count.
				((TextView)fragView.findViewById(R.id.txtUserFriendLabel)).setText(getResources().getText(friendCnt == 1 ? R.string.txt_userprofile_btn_friend : R.string.txt_userprofile_btn_friends));
				((TextView)fragView.findViewById(R.id.txtUserFollowerLabel)).setText(getResources().getText(followerCnt == 1 ? R.string.txt_userprofile_btn_follower : R.string.txt_userprofile_btn_followers));
			
				following.setText(data.getString(FOLLOWING_NO));
				follower.setText(data.getString(FOLLOWER_NO));
				friends.setText(data.getString(USER_FRIEND_COUNT));

				followingRegion.setOnClickListener(this);
				followerRegion.setOnClickListener(this);
				friendRegion.setOnClickListener(this);
			}

			// Comparison ignores case, unlike the equals check above for the own-profile counts.
			if (SHOW_FOLLOW_BTN && !userId.equalsIgnoreCase(currentUserId)) {			// If the game has social aspect enabled, user can follow others, and the displayed user is not current user
				fragView.findViewById(R.id.rltUserFollowStatus).setVisibility(View.VISIBLE);		// reset the visibility of hidden follow button, in case previous view has invisible follow button because current user is previewing current user
				TextView btnFollowStatus = (TextView)fragView.findViewById(R.id.btUserFollowStatus);
				if(btnFollowStatus != null){
					btnFollowStatus.setOnClickListener(this);
	
					currentFollowStatus = data.getBoolean(FOLLOWED_STR);
					int btnFollowBgId = currentFollowStatus? btnFollowingBgResId :btnFollowBgResId;
					int btnFollowStringId = currentFollowStatus? R.string.txt_userprofile_btn_following : R.string.txt_userprofile_btn_follow;
					btnFollowStatus.setBackgroundResource(btnFollowBgId);
					btnFollowStatus.setText(getString(btnFollowStringId));
				}
			} else {		// If social aspect is disabled, or displayed user is current user, then
				fragView.findViewById(R.id.rltUserFollowStatus).setVisibility(View.GONE);		// the follow button should be gone, so that it takes no space
			}
		}

		ViewGroup teamLayout = (ViewGroup) fragView.findViewById(R.id.ltUserTeam);
		ImageView teamAvatar = (ImageView) fragView.findViewById(R.id.imgTeamAvatar);
		TextView teamName = (TextView) fragView.findViewById(R.id.txtTeamName);
		if (teamLayout != null && teamAvatar != null && teamName != null) {
			teamAvatar.setClipToOutline(true);			
			// Hidden first so a profile without a team, or with a team id of 0 or less, never
			// shows a previous team.
			teamLayout.setVisibility(View.GONE);

			MultiMap teamData = data.getMap(TEAM);
			if (teamData != null) {
				int teamIdInt = teamData.getInt(TEAM_ID); 
				if(teamIdInt > 0){
					teamLayout.setVisibility(View.VISIBLE);
					teamLayout.setOnClickListener(this);
					// The team id is stored as an Integer so the click handler can tell a valid
					// tag by its type.
					teamLayout.setTag(R.id.key_id, teamIdInt);					
					String avatarStr = teamData.getString(TEAM_IMAGE);
					if(!TextUtils.isEmpty(avatarStr)){
						DisplayUtil.bindUrlImage(teamAvatar, avatarStr, 0, getLifecycleActivity());
					}
					
					ComponentUtil.setText(teamName, teamData, TEAM_NAME);
				}
			}
		}
		//*****************Settings for User Meta (e.g. Other social network profile links)*************************
		ViewGroup metaLayout = (ViewGroup) fragView.findViewById(R.id.ltUserMeta);
		if (metaLayout != null) {
			ComponentUtil.setVisibility(metaLayout, View.GONE);			

			// Old meta rows are removed so redisplaying the header does not duplicate them.
			metaLayout.removeAllViews();
			if (data.containsKey(METAS)) {					// Display User Meta only if user related data is loaded
				List<MultiMap> metas = data.getList(METAS);
				if (metas != null && !metas.isEmpty()) {
					boolean is_empty_content = true;

					for (MultiMap row : metas) {
						ViewGroup metaLayoutItem = null;
						metaLayoutItem = (ViewGroup) LayoutInflater.from(parent).inflate(R.layout.sublayout_user_meta_text, null);

						if (metaLayoutItem != null) {
							boolean is_private = false;		// True if this user meta is private, therefore can only be viewed by current user
							// Private meta is hidden from other viewers; the profile owner sees
							// all entries.
							if((row.getInt(META_PRIVATE) > 0)  && !userId.equalsIgnoreCase(currentUserId)){		// The current user can view all private meta
								is_private = true;
							}

							if(!is_private){
								TextView textContent = (TextView) metaLayoutItem.findViewById(R.id.txtUserMetaContent);
								TextUtil.setLinkableText(textContent, row.getString(META_KEY, true) + ": " + row.getString(META_VALUE, true));
								metaLayout.addView(metaLayoutItem);
								is_empty_content = false;
							}
						}				
					}

					if (!is_empty_content) {											// Show the user meta only if at least one entry was added
						ComponentUtil.setVisibility(metaLayout, View.VISIBLE);
					}
				}
			}
		}	// *******************End of user meta settings***********************************
		String txtExamResults = data.getString(EXAM_RESULT);				// Exam Results will be displayed here
		// A missing exam result hides the whole extra block; an empty string still shows it.
		boolean showExamResults = txtExamResults != null;
		ComponentUtil.setVisibility(fragView.findViewById(R.id.ltUserExtra), (showExamResults ? View.VISIBLE : View.GONE));
		if (showExamResults) {
			ComponentUtil.setText((TextView) fragView.findViewById(R.id.txUserExamResults), txtExamResults);
		}

		if (! SHOW_ALL_REWARDS) {
			ComponentUtil.setOnClickListener(fragView, R.id.txtSeeAllAchievements, this);		// Display both user achievements and see all achievements option
	
			MultiMap achievementData = new MultiMap();
			// In achievements-only mode the header's item list is fed to the list as its data.
			achievementData.putList(getString(R.string.key_list), data.getList(ITEMS));
			// The header is shown again on each resume, so its items replace the list's rows.
			setRefresh(true);
			displayData(achievementData);
		}
		else {
			ComponentUtil.setVisibility(fragView, R.id.txtSeeAllAchievements, View.GONE);		// Only display all achievemnets, no see all option
		}

		ImageButton profileOverflow = (ImageButton) fragView.findViewById(R.id.btnProfileOverflow);
		ImageButton languageSelect = (ImageButton) fragView.findViewById(R.id.btnLanguageSelect);
		ImageButton userSettings = (ImageButton) fragView.findViewById(R.id.btnUserSettings);
		// User Settings should only show for the current User
		if(objectId.equals(AppSession.curUserId())) {
			profileOverflow.setVisibility(View.GONE);		// Current user cannot report themselves
			languageSelect.setOnClickListener(this);
			userSettings.setOnClickListener(this);
		}
		else {		// For other players
			languageSelect.setVisibility(View.GONE);			// Only current user can select language and view settings
			profileOverflow.setOnClickListener(this);	// Set the click listener to the overflow menu icon
			userSettings.setVisibility(View.GONE);
		}
		
		// hide the overflow button if report callback is disabled
		if (App.getReportOption() == getResources().getInteger(R.integer.report_disabled)) {
			profileOverflow.setVisibility(View.GONE);
		}
		
		// The receiver is registered on the first header display, and unregistered in onDestroy.
		if(getLifecycleActivity() != null && teamJoined == null){
			teamJoined = new Receiver();
			IntentFilter intentFilter = new IntentFilter("com.zalvavik.TEAM_JOINED");
			getLifecycleActivity().registerReceiver(teamJoined, intentFilter);
		}
	}

	@Override
	public void displayData(MultiMap data) {
		super.displayData(data);
		// Change empty text
		if (data.getList(getString(R.string.key_list)).isEmpty()) {
			((TextView) getView().findViewById(R.id.txtUserProfileReward)).setText(R.string.txt_empty_achievements_self);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ltUserTeam: {
				Object o = v.getTag(R.id.key_id);
				if(o instanceof Integer){
					gotoActivity(TeamProfileActivity.class, TeamProfileActivity.generateParameterBundle(String.valueOf(o)));
				}
				break;
			}
			case R.id.btUserFollowStatus: {
				// The button is hidden while the request runs so it cannot be pressed again;
				// updateFollowStatus shows it again on success, failure or error.
				hideFollowButton();		// make the follow button invisible
	
				API api = new API(new FollowUserHandler(this), getStringArray(R.array.projection_follow)); // Send a request to update this player
				api.doFollow(objectId, String.valueOf(App.getBundleId()));
				break;
			}
			case R.id.ltUserFollower: {
				gotoActivity(FollowerListActivity.class, FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId, false, false, true));
				break;
			}
			case R.id.ltUserFollowing: {
				gotoActivity(FollowerListActivity.class, FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId, true, false, true));
				break;
			}
			case R.id.ltUserFriend: {
				gotoActivity(FollowerListActivity.class, FollowerListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId, false, true, true));
				break;
			}
			case R.id.ltUserProfileClaims: {
				// With a bundle set, completions are limited to that bundle; otherwise all of the
				// user's completions are listed.
				if (App.getBundleId() > 0) {
					gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId,
							APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), false, false, true));
					break;
				}
				gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId));
				break;
			}
			case R.id.txtSeeAllAchievements: {
				gotoActivity(AchievementListActivity.class, AchievementListActivity.generateParameterBundle(APIConnector.ListScope.USER, objectId));
				break;
			}
			case R.id.imgUserProfileAvatar: {
				// Relies on the tag set in displayHeaderData; the avatar listener is only attached
				// after that tag is set, and only when it holds a URL.
				String url = v.getTag(R.string.webapi_url_param_page).toString();
				gotoActivity(MediaPreviewActivity.class, new MediaPreviewActivity.ParameterBundleBuilder(url).mediaType(MediaPreviewActivity.MediaPreviewType.IMAGE).build());
				break;
			}
			case R.id.btnLanguageSelect: {
				final Context context = getContext();
				// Prepares LanguageUtil.languages, which backs the choice list below and is
				// indexed by the chosen position.
				LanguageUtil.enabledLanguages(context);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.generic_list_item, LanguageUtil.languages);

				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LanguageUtil.updateLocale(context, LanguageUtil.languages[which]);
						dialog.dismiss();

						// Ask the user whether to restart the app for the new language
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(getString(R.string.dialog_title_language_changed))
								.setMessage(getString(R.string.dialog_language_changed))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Restart the app
										PackageManager pm = context.getPackageManager();
										// Relaunches the app's launch activity in a new task and
										// then ends the process, so the new locale applies from a
										// fresh start.
										Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										System.exit(0);
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Declining the restart reverts the locale chosen above.
										App.revertPreviousLocale(context);
									}
								}).show();
					}
				});

				builder.show();
				
				break;
			}
			case R.id.btnProfileOverflow: {
				// call the report player popup layout
				ArrayList<String> optMenuList = new ArrayList<String>();
				optMenuList.add(getString(R.string.report_player));
				generateMenuItems(optMenuList);
				break;
			}
			case R.id.btnUserSettings: {				// If this is current user preview, show the user settings
				Bundle paramBundle = new Bundle();
				paramBundle.putString("title", getResources().getString(R.string.title_profile_settings));
				paramBundle.putBoolean("showActionBar", true);
				paramBundle.putString("url", C.connection.url.webbase
						+ APIConnector.ActionType.SETTINGS.getUrlString());
				paramBundle.putBoolean("useAuthorizationHeader", true);
				// launch the Settings activity
				gotoActivity(PopupWebviewActivity.class, paramBundle);
				break;
			}
			default: {
				super.onClick(v);
				break;
			}
		}
	}
	/**
	 * Displays the overflow menu. Override this method in the derived class to customize menu items.
	 * @param optMenuList		List of string objects to be displayed on the menu.
	 */
	protected void generateMenuItems (final List<String> optMenuList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());		//  Generate an alert dialog builder.
		builder.setAdapter(new MenuAdapter(getContext(), optMenuList),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Items are matched by their displayed text, so subclasses adding items
						// must use distinct strings.
						if (optMenuList.size() > 0) {
							String actionStr = optMenuList.get(which);
							if (actionStr.equals(getString(R.string.report_player))) {
								enquiryCheck(objectId);
							}
						}
					}
				});

		builder.show();																// Show the dialog in the screen.
	}
	
	/**
	 * Called when an option menu item has been selected by the user.
	 *
	 * @param resourceId   The ID of menu item that got clicked by the user.
	 * @param selectedItem The selected menu item position.
	 */
	@Override
	public void onOptionMenuItemSelected(final int resourceId, final int selectedItem) {
		if (resourceId == R.id.option_player_report) {	// Handles the click/touch listener of the optionMenu item - "Report Player".
			enquiryCheck(objectId);
		}
	}
	
	
	public void enquiryCheck(String objectId) {
		// The app's report option decides the channel: a web enquiry form, an email, or nothing
		// when neither value matches.
		if (getResources().getInteger(R.integer.report_via_inbox) == App.getReportOption()) {			// handles the inbox/email option for global enquiry
			Bundle bundle = new Bundle();
			bundle.putString("title", "New Enquiry");
			// Create a URL params map.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(getString(R.string.web_url_param_enquiry_type), getString(R.string.web_report_player_enquiry_type));
			params.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
			params.put(getString(R.string.web_url_param_object_id), objectId);
			String url = URLUtil.buildUrl(getString(R.string.web_url_scheme), getString(R.string.web_url_domain), getString(R.string.web_url_action_new_enquiry),
					params);																			// build a URL to display in webview.
	
					bundle.putBoolean("showActionBar", true);
					bundle.putBoolean("useAuthorizationHeader", true);
					bundle.putString("url", url);
	
					LogUtil.log("Report URL", url);
	
					gotoActivity(PopupWebviewActivity.class, bundle);	
		} else if (getResources().getInteger(R.integer.report_via_email) == App.getReportOption()) {
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse(getString(R.string.report_send_mail_uri)));
			// Falls back to the default report address when the app has no contact email.
			if (App.getContactEmail() != null) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { App.getContactEmail() });						// Use the app's contact email address
			}
			else {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { this.getString(R.string.report_default_email) });	// otherwise use the default address
			}
			i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.report_player_subject), objectId));							// Default subject for the mail.
			try {
				startActivity(Intent.createChooser(i, getString(R.string.report_send_mail)));
			} catch (ActivityNotFoundException ex) {
				App.toastMsg(getString(R.string.report_no_email_apps));
			}
		}
	}
	
	@Override
	public String[] getHeaderDataProjectionArray() {
		return getStringArray(R.array.projection_get_user_profile);
	}

	@Override
	public MultiMap getHeaderListInitialData() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			return null;
		}

		// Returns null when the fragment was created without arguments, as newInstance always
		// supplies them.
		return MultiMap.getMultiMapFromSerializable(bundle.getSerializable(INITIAL_DATA));
	}

	/**
	 * Holds the fragment weakly so a pending follow response does not keep a destroyed fragment
	 * alive; messages arriving after the fragment is gone are dropped.
	 */
	private static class FollowUserHandler extends PauseHandler {
		private final WeakReference<UserProfileHeaderListFragment> fragmentWR;

		FollowUserHandler(UserProfileHeaderListFragment fragment) {
			fragmentWR = new WeakReference<UserProfileHeaderListFragment>(fragment);
		}

		@Override
		protected void processMessage(Message msg) {
			UserProfileHeaderListFragment fragment = fragmentWR.get();
			if ((msg == null) || (msg.getData() == null) || (fragment == null)) {
				return;
			}

			// An error and a result can both be present; on error the button is restored without
			// changing follow state, and processing still continues to the result.
			Exception error = (Exception) msg.getData().getSerializable("error");
			if (error != null) {
				fragment.handleException(error);
				fragment.updateFollowStatus(false);
			}

			MultiMap result = (MultiMap) msg.getData().getSerializable("result");
			if (result == null) {
				return;
			}

			int code = result.getInt(C.api.keyName.code);
			switch (code) {
				// Only code 200 counts as a successful follow toggle; any other code leaves the
				// status unchanged and restores the button.
				case C.api.resultCode.success: {
					// triggers an event and passes the follow data from userProfile
					Intent intent = new Intent();
					intent.setAction("com.zalvavik.USER_FOLLOWED");
					intent.putExtra("userId", fragment.objectId);
					intent.putExtra("followed", !fragment.currentFollowStatus);
					if (fragment.parent != null) {
						fragment.parent.sendBroadcast(intent);
					}

					fragment.updateFollowStatus(true);
					break;
				}

				default: {
					String error_str = result.getString(C.api.keyName.error);
					if (error_str != null) {
						// A server error string may mean the session is no longer valid, so it is
						// passed on for a logout check.
						AppSession.logoutErrorCheck(error_str, true);
					}

					fragment.updateFollowStatus(false);
				}
			}
		}

		@Override
		protected boolean storeMessage(Message msg) {
			// Returning true keeps messages that arrive while paused so they are processed on
			// resume.
			return true;
		}
	}
	
	public void hideFollowButton(){
		View fragView = getView();
		if (fragView == null) {
			return;
		}
		ComponentUtil.setVisibility(fragView, R.id.btUserFollowStatus, View.INVISIBLE);
	}
	
	public void updateFollowStatus(boolean isUpdated){
		View fragView = getView();
		if (fragView == null) {
			return;
		}
		if(isUpdated) {
			TextView followButton = (TextView)fragView.findViewById(R.id.btUserFollowStatus);
			TextView followCount = (TextView)fragView.findViewById(R.id.txtUserFollower);

			// The follow request toggles state, so a successful response flips the stored status
			// rather than setting it from the response; a follower count of 5 becomes 6 after a
			// follow and 4 after an unfollow.
			currentFollowStatus = !currentFollowStatus;
			int btnUpdatedColor = currentFollowStatus ? btnFollowingBgResId : btnFollowBgResId;
			int btnUpdatedString = currentFollowStatus ? R.string.txt_userprofile_btn_following : R.string.txt_userprofile_btn_follow;

			// The follower count is parsed back from the displayed text, so this text must hold a
			// plain integer when a follow succeeds.
			int followCountInt = Integer.parseInt(followCount.getText().toString());
			if (currentFollowStatus) {				// Number of people that are following the player increases by 1 for follow
				followCountInt = followCountInt + 1;
			}
			else {							// Number of people that are following the player decreases by 1 for unfollow
				followCountInt = followCountInt - 1;
			}
			followCount.setText(String.valueOf(followCountInt));
			followButton.setBackgroundResource(btnUpdatedColor);
			followButton.setText(getString(btnUpdatedString));
		}
		ComponentUtil.setVisibility(fragView, R.id.btUserFollowStatus, View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		// Points and claims text is reset to the loading text; the view is normally gone by
		// onDestroy, so this mostly does nothing.
		View fragView = getView();
		if(fragView != null){
			TextView points = (TextView) fragView.findViewById(R.id.txtUserProfilePoints);
			TextView games = (TextView) fragView.findViewById(R.id.txtUserProfileClaims);
			points.setText(R.string.txt_loading);
			games.setText(R.string.txt_loading);
		}
		// Unregisters the receiver registered in displayHeaderData.
		if(getLifecycleActivity() != null && teamJoined != null){
			getLifecycleActivity().unregisterReceiver(teamJoined);
		}
		super.onDestroy();
	}	

	@Override
	public int getHeaderLayoutElementId(){
		return R.id.ltUserProfileHeader;
	}
	
	@Override
	public int getHeaderLayoutId(){
		return R.layout.user_profile_header_list;
	}
	
	private class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			// Only a false teamJoined extra hides the team block; a true value leaves it
			// unchanged.
			boolean joined = intent.getExtras().getBoolean("teamJoined");
			if(!joined){
				if(getView() != null){
					ViewGroup teamLayout = (ViewGroup) getView().findViewById(R.id.ltUserTeam);
					teamLayout.setVisibility(View.GONE);			
				}
			}
		}
	}
}

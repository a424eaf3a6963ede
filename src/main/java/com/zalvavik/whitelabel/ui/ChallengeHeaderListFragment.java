/*
 * Shows a list of challenges and handles every button inside its rows. The hosting
 * ChallengeListActivity's mode decides which list getData requests (accepted, bookmarked, or the
 * general list filtered by keywords and categoryId) and which empty text and analytics name
 * appear. Row buttons reach onClick with their adapter position stored in the view tag. From there
 * they start votes, open the claim list, build an options dialog whose choice comes back through
 * onOptionMenuItemSelected, or launch the claim and QR screens, whose results return in
 * onActivityResult and update the same row. Vote replies arrive on VoteChallengeHandler, which
 * fills the achievement fields before showPoints or moveToAchievement reads them.
 */
package com.zalvavik.whitelabel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.EventTrackingHandler;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.gtbase.GTHeaderListFragment;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;
import com.zalvavik.whitelabel.ui.adapter.ChallengeHeaderListAdapter;
import com.zalvavik.whitelabel.ui.dialog.OptionMenuDialogFragment;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.ShareUtil;
import com.zalvavik.whitelabel.util.URLUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ChallengeHeaderListFragment extends GTHeaderListFragment implements OptionMenuDialogFragment.OptionMenuListener
{
	/**
	 * Last achievement taken from a vote reply. Together with the image and description below, it
	 * is written only by the vote handler and read only by moveToAchievement, so each value stays
	 * until the next reply overwrites it.
	 */
	private String achievementName;
	private String achievementImg;
	private String achievementDesc;
	/**
	 * Optional category filter passed to getChallengeList on every general-list request; it stays
	 * null until setCategoryId is called.
	 */
	private String categoryId = null;

	@Override
	protected String getAnalyticsScreenName()
	{
		// Only a ChallengeListActivity host in accepted or bookmark mode gets a screen name; any
		// other host or mode yields null.
		if(parent != null && parent instanceof ChallengeListActivity) {
			ChallengeListActivity activity = (ChallengeListActivity) parent;
			if(activity.isAccepts()) {
				return getString(R.string.analytics_key_view_todo);
			} else if(activity.isBookmarks()) {
				return getString(R.string.analytics_key_view_bookmarked);
			}
		}
		return null;
	}

	/**
	 * The bundle keys match the item keys the vote handler reads from the reply, so the
	 * achievement screen receives exactly the first item's name, large image and
	 * after-description.
	 */
	protected void moveToAchievement()
	{
		final Bundle achievementBundle = new Bundle();
		achievementBundle.putString("name", achievementName);
		achievementBundle.putString("imageLarge", achievementImg);
		achievementBundle.putString("descriptionAfter", achievementDesc);
		gotoActivity(AchievementUnlockedActivity.class, achievementBundle);
	}

	/**
	 * The view is cast to ViewGroup, so it must be one. Example: points 15 shows "+15" in an
	 * overlay inflated into it, which is removed 2000 ms later before the optional move to the
	 * achievement screen.
	 */
	protected void showPoints(final View view, int points, final boolean moveToAchievement)
	{
		// An earlier popup is removed first, because findViewById returns the first match: if the
		// old one were still attached, the lookup below could pick it up instead of the newly
		// inflated one.
		if(view.findViewById(R.id.popupActionPoints) != null) {
			((ViewGroup) view).removeView(view.findViewById(R.id.popupActionPoints));
		}
		LayoutInflater.from(App.getContext())
					  .inflate(R.layout.view_earned_action_points, (ViewGroup) view);
		final RelativeLayout popupActionPoints = (RelativeLayout) view.findViewById(R.id.popupActionPoints);
		TextView txtActionPoints = (TextView) popupActionPoints.findViewById(R.id.txtActionPoints);
		txtActionPoints.setText("+" + points);
		// The no-argument Handler posts to the Looper of the calling thread. Any exception in the
		// delayed step, such as one raised after the view has gone, is caught and printed so it
		// cannot crash the app.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					popupActionPoints.setVisibility(View.GONE);
					((ViewGroup) view).removeView(popupActionPoints);
					if(moveToAchievement) {
						moveToAchievement();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}

	/**
	 * Returns an empty Bundle for every item; the item is not read.
	 */
	public static Bundle generateItemDisplayBundle(MultiMap item)
	{
		return new Bundle();
	}

	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_challenge_list);
	}

	/**
	 * Search mode is checked first, so a search host shows the search text even if another flag is
	 * also set; any other host gets the generic text.
	 */
	protected String getDefaultEmptyText()
	{
		if(parent != null && parent instanceof ChallengeListActivity) {
			ChallengeListActivity a = (ChallengeListActivity) parent;
			if(a.isSearch()) {
				return getString(R.string.txt_empty_search_challenges);
			} else if(a.isAccepts()) {
				return getString(R.string.txt_empty_challenges_accepted);
			} else if(a.isBookmarks()) {
				return getString(R.string.txt_empty_challenges_bookmarks);
			}
		}
		return getString(R.string.txt_empty_challenges);
	}

	protected String getDefaultLoadingText()
	{
		return getString(R.string.txt_loading);
	}

	protected int getDefaultItemLimit()
	{
		return getResources().getInteger(R.integer.setting_itemlimit_challenges);
	}

	/**
	 * A request is sent only when the base getData returns true, and that same value is returned.
	 * Scope type and id always come from listParent. A non-ChallengeListActivity host gets the
	 * general list with null keywords but still uses categoryId.
	 */
	@Override
	protected boolean getData()
	{
		boolean doFetch = super.getData();
		if(doFetch) {
			FragmentActivity a = getLifecycleActivity();
			if(a instanceof ChallengeListActivity) {
				ChallengeListActivity activity = (ChallengeListActivity) a;
				if(activity.isAccepts()) {
					api.getAcceptsList(listParent.getScopeType(),
									   listParent.getScopeId());
				} else if(activity.isBookmarks()) {
					api.getBoomarksListForCurrentUser(listParent.getScopeType(),
													  listParent.getScopeId());
				} else {
					api.getChallengeList(listParent.getScopeType(),
										 listParent.getScopeId(),
										 activity.getKeywords(),
										 categoryId);
				}
			} else {
				api.getChallengeList(listParent.getScopeType(),
									 listParent.getScopeId(),
									 null,
									 categoryId);
			}
		}
		return doFetch;
	}

	/**
	 * Before building the adapter, this paints the list background and sets lvBuffer to 1.
	 * hasHeader() picks the header-capable adapter or the plain one, and both get this fragment.
	 * The adapter's event subscription is paired with unsubscribeFromEvents in onDestroy.
	 */
	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> data)
	{
		View v;
		if((v = getView()) != null) {
			v.setBackgroundColor(getResources().getColor(R.color.challenge_list_bg_color));
		}
		lvBuffer = 1;
		final ChallengeAdapter
				adapter =
				hasHeader() ?
						new ChallengeHeaderListAdapter(parent,
													   R.layout.challenge_list_item,
													   data,
													   getDataProjectionArray(),
													   this) :
						new ChallengeAdapter(parent,
											 R.layout.challenge_list_item,
											 data,
											 getDataProjectionArray(),
											 this);
		adapter.subscribeToEvents();
		return adapter;
	}

	/**
	 * Only rows that are unlockable but not yet accepted are ignored. Example: UNLOCKABLE false
	 * and ACCEPTED false still opens the profile, and the admin-only flag read here does not
	 * affect navigation.
	 */
	@Override
	protected void onListItemSelected(MultiMap item)
	{
		String challengeId = item.getString(ChallengeAdapter.ID);
		boolean playable, accepted, adminOnly;
		playable = item.getBoolean(ChallengeAdapter.UNLOCKABLE);
		accepted = item.getBoolean(ChallengeAdapter.ACCEPTED);
		adminOnly = item.getBoolean(ChallengeAdapter.ADMIN_TO_CLAIM);
		if(playable) {
			if(!accepted) {
				return; // prevent non-accepted item navigation here
			}
		}
		gotoActivity(ChallengeProfileActivity.class, GTDetailActivity.generateParameterBundle(challengeId));
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		final int id = v.getId();
		// Only views whose tag passes isListItem are handled, and that tag is then read as the row
		// position. A missing adapter or missing row data ends the click without action.
		if(isListItem(v.getTag())) {
			final int position = (Integer) v.getTag();
			final ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
			if(adapter == null) {
				return;
			}
			final MultiMap data = adapter.getItemMap(position);
			if(data == null) {
				return;
			}
			switch(id) {
				case R.id.btnChallengeVote:
					if(data.getString(ChallengeAdapter.ID) != null) {
						// The vote button is hidden at once, before the reply arrives. The handler
						// gets the root view so the points popup can be inflated there, and on
						// failure it calls failVote for this position.
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_vote_start);
						((ChallengeAdapter) getTypedListAdapter()).hideVoteButton(position);
						new API(new VoteChallengeHandler(this, position, v.getRootView()),
								getStringArray(R.array.projection_vote))
								.doVote(getString(R.string.type_challenge), data.getString(ChallengeAdapter.ID));
					}
					break;
				case R.id.ltChallengeClaims:
					gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.CHALLENGE,
																											  data.getString(ChallengeAdapter.ID)));
					break;
				case R.id.btnChallengeOverflow:
					final boolean isBookmarked = data.getBoolean(ChallengeAdapter.BOOKMARKED);
					// With no options menu configured, the overflow button does nothing.
					if(!C.optionsMenu.exists) {
						return;
					}
					OptionMenuDialogFragment.OptionMenuBuilder menuBuilder =
							OptionMenuDialogFragment.OptionMenuBuilder.newInstance();
					if(C.optionsMenu.allowSharing && App.isSharingEnabled()) {
						menuBuilder.addOption(R.id.option_challenge_share,
											  getString(R.string.option_challenge_share));
					}
					if(C.optionsMenu.allowBookmarks) {
						// A single bookmark entry is added, with its id and label chosen from the
						// row's current state, so the menu offers either bookmark or unbookmark,
						// never both.
						menuBuilder.addOption(isBookmarked ?
												  R.id.option_challenge_unbookmark :
												  R.id.option_challenge_bookmark,
											  getString(isBookmarked ?
														R.string.option_challenge_unbookmark :
														R.string.option_challenge_bookmark));
					}
					if(data.getString(ChallengeAdapter.CHALLENGE_REFERRAL) != null) {
						menuBuilder.addOption(R.id.option_challenge_friend,
											  getResources().getString(R.string.option_challenge_friend));
					}
					if(App.getReportOption() != getResources().getInteger(R.integer.report_disabled)) {
						menuBuilder.addOption(R.id.option_challenge_report,
											  getString(R.string.report_challenge));
					}
					OptionMenuDialogFragment om = OptionMenuDialogFragment.newInstance(menuBuilder, position);
					// This fragment is set as the dialog's target, and the position is passed in,
					// so the chosen option returns through onOptionMenuItemSelected for the same
					// row.
					om.setTargetFragment(this, 1);
					parent.showDialog(om);
					break;
				case R.id.btnChallengeAccept:
				case R.id.btnChallengeClaim:
					final String challengeId = data.getString(ChallengeAdapter.ID);
					// The type is stored on the row as an enum object under a literal key. A row
					// without one ignores both buttons.
					ChallengeType challengeType = (ChallengeType) data.get("challengeTypeEnum");
					if(challengeType != null) {
						// API-type and admin-only challenges cannot be claimed from the list; each
						// shows an information dialog and stops there.
						if(challengeType == ChallengeType.API) {
							new AlertDialog.Builder(getLifecycleActivity()).setTitle(getResources().getString(R.string
																													  .dialog_challenge_claim_api_title))
																		   .setIcon(R.drawable.launcher)
																		   .setMessage(getResources().getString(R.string.dialog_challenge_claim_api))
																		   .setPositiveButton(android.R.string.ok,
																							  new DialogInterface
																									  .OnClickListener()
																							  {
																								  @Override
																								  public void onClick(DialogInterface dialog,
																													  int
																															  which)
																								  {
																									  dialog.dismiss();
																								  }
																							  })
																		   .show();
						} else if(data.getBoolean(ChallengeAdapter.ADMIN_TO_CLAIM)) {
							new AlertDialog.Builder(getLifecycleActivity()).setTitle(getResources().getString(R.string
																													  .dialog_challenge_claim_admin_only_title))
																		   .setIcon(R.drawable.launcher)
																		   .setMessage(getResources().getString(R.string.dialog_challenge_claim_admin_only))
																		   .setPositiveButton(android.R.string.ok,
																							  new DialogInterface
																									  .OnClickListener()
																							  {
																								  @Override
																								  public void onClick(DialogInterface dialog,
																													  int
																															  which)
																								  {
																									  dialog.dismiss();
																								  }
																							  })
																		   .show();
						} else {
							// Accept sends the accept request and marks the row accepted locally
							// without waiting for the reply. After that, Accept and Claim take the
							// same path into the claim screens.
							if(id == R.id.btnChallengeAccept) {
								App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_accept_start);
								new API(new EventTrackingHandler(R.string.analytics_key_event_challenge_accept_finish),
										new String[0]).doAccept(challengeId);
								if(adapter != null) {
									adapter.setChallengeAccepted(position);
								}
							}
							if(challengeType == ChallengeType.QR) {
								// The QR scanner uses request code 452, which onActivityResult
								// matches to mark the row claimed.
								gotoActivity(QrScannerActivity.class,
											 QrScannerActivity.generateParameterBundle(position, challengeId),
											 true,
											 452);
							} else {
								String imageUrl = data.getString(ChallengeAdapter.IMG_LRG);
								String smallImageUrl = data.getString(ChallengeAdapter.IMG_MED);
								// The row position goes into the bundle so the claim screen can
								// return it as "item.position".
								CompleteChallengeActivity.BundleBuilder bb =
										new CompleteChallengeActivity.BundleBuilder(challengeId, position)
												.title(data.getString(ChallengeAdapter.TITLE));
								// The large image is passed; the medium one stands in when there
								// is no large one.
								if(imageUrl == null) {
									imageUrl = smallImageUrl;
								}
								// Every claim-related field of the row is copied over. The type is
								// read again from the same "challengeTypeEnum" key checked above.
								bb.image(imageUrl)
								  .footnote(data.getString(ChallengeAdapter.FOOTNOTE))
								  .quizMultiSelect(data.getBoolean(ChallengeAdapter.QUIZ_MULTI_SELECT))
								  .quizOptions(data.getList(ChallengeAdapter.QUIZ_OPTIONS))
								  .multiFields(data.getList(ChallengeAdapter.FIELDS))
								  .medias(data.getList(ChallengeAdapter.MEDIAS))
								  .type(((ChallengeType) data.get("challengeTypeEnum")))
								  .noPhoto(data.getBoolean(ChallengeAdapter.NO_PHOTO))
								  .videoLimit(data.getInt(ChallengeAdapter.VIDEO_LIMIT))
								  .privateClaim(data.getBoolean(ChallengeAdapter.PRIVATE_CLAIM));
								gotoActivity(CompleteChallengeActivity.class, bb.build(), true, CompleteChallengeActivity.CLAIM_INTENT);
							}
						}
					}
					break;
			}
		}
	}

	@Override
	public void onOptionMenuItemSelected(int itemId, int position)
	{
		// The row is looked up again by position, so a missing adapter or a missing row makes the
		// selection a no-op.
		final ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
		if(adapter == null) {
			return;
		}
		final MultiMap data = adapter.getItemMap(position);
		if(data == null) {
			return;
		}
		final String challengeId = data.getString(ChallengeAdapter.ID);
		final boolean isBookmarked = data.getBoolean(ChallengeAdapter.BOOKMARKED);
		switch(itemId) {
			case R.id.option_challenge_report:
				enquiryCheck(challengeId);
				break;

			case R.id.option_challenge_share:
				Intent intent = ShareUtil.createShareIntent(data.getString(ChallengeAdapter.TITLE),
															URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE,
															challengeId);
				startActivity(Intent.createChooser(intent, getString(R.string.txt_sharing_challenge_chooser)));
				break;
			// Both bookmark ids send the opposite of the row's current flag and update the list
			// without waiting for the reply. In a bookmark-list host the row is deleted; anywhere
			// else its flag is flipped in place.
			case R.id.option_challenge_bookmark:
			case R.id.option_challenge_unbookmark:
				final boolean setTo = !isBookmarked;
				App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_bookmark_start);
				new API(new EventTrackingHandler(R.string.analytics_key_event_challenge_bookmark_finish),
						new String[0]).doBookmark(challengeId, setTo);
				if(parent != null && parent instanceof ChallengeListActivity && ((ChallengeListActivity) parent).isBookmarks()) {
					adapter.deleteItem(position);
				} else {
					adapter.setChallengeBookmarked(position, setTo);
				}
				break;
			// The referral link opens in the popup web view with the action bar shown and the
			// authorization header in use.
			case R.id.option_challenge_friend:
				Bundle b = new Bundle();
				String url = data.getString(ChallengeAdapter.CHALLENGE_REFERRAL);
				b.putString("title", getResources().getString(R.string.option_challenge_friend));
				b.putString("url", url);
				b.putBoolean("showActionBar", true);
				b.putBoolean("useAuthorizationHeader", true);
				gotoActivity(PopupWebviewActivity.class, b);
				break;
		}
	}

	/**
	 * The app's report setting picks the path. The inbox value opens the enquiry form in the web
	 * view, the email value opens a mail chooser, and any other value does nothing.
	 */
	public void enquiryCheck(String challengeId)
	{
		int ENQUIRY_OPTION_INBOX = getResources().getInteger(R.integer.report_via_inbox);
		int ENQUIRY_OPTION_EMAIL = getResources().getInteger(R.integer.report_via_email);
		if(ENQUIRY_OPTION_INBOX == App.getReportOption()) {
			Bundle b = new Bundle();
			String enquiryUrl = null;
			b.putString("title", "New Enquiry");
			HashMap<String, Object> params = new HashMap<>();
			// The enquiry type, app bundle id and challenge id become query parameters of the
			// built URL.
			params.put(getString(R.string.web_url_param_enquiry_type), getString(R.string.web_report_challenge_enquiry_type));
			params.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
			params.put(getString(R.string.web_url_param_object_id), challengeId);

			enquiryUrl = URLUtil.buildUrl(getString(R.string.web_url_scheme),
										  getString(R.string.web_url_domain),
										  getString(R.string.web_url_action_new_enquiry), params);
			b.putBoolean("showActionBar", true);
			b.putBoolean("useAuthorizationHeader", true);
			b.putString("url", enquiryUrl);
			LogUtil.log("Report URL", enquiryUrl);
			gotoActivity(PopupWebviewActivity.class, b);
		} else if(ENQUIRY_OPTION_EMAIL == App.getReportOption()) {
			Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
			i.setData(Uri.parse(getString(R.string.report_send_mail_uri)));
			// The app's contact address is used when set; otherwise the default report address
			// from resources is used.
			if(App.getContactEmail() != null) {
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{App.getContactEmail()});
			} else {
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_default_email)});
			}
			i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.report_challenge_subject), challengeId));
			// createChooser is wrapped because ActivityNotFoundException can still be thrown when
			// no mail app can handle the intent; a toast reports that case instead of a crash.
			try {
				startActivity(Intent.createChooser(i, getString(R.string.report_send_mail)));
			} catch(ActivityNotFoundException ex) {
				App.toastMsg(getString(R.string.report_no_email_apps));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both requests are handled only on RESULT_OK, and only then is the result intent read. A
		// missing position extra yields -1 and leaves the list unchanged; any other request code
		// goes to the base class.
		switch(requestCode) {
			case CompleteChallengeActivity.CLAIM_INTENT:
				if(resultCode == Activity.RESULT_OK) {
					final int position = data.getIntExtra("item.position", -1);
					if(position != -1) {
						final ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
						if(adapter != null) {
							// A successful claim sets the row's status to null through the
							// adapter.
							adapter.setChallengeStatus(position, null);
						}
					}
				}
				break;
			case 452:
				if(resultCode == Activity.RESULT_OK) {
					final int position = data.getIntExtra(QrScannerActivity.POSITION, -1);
					if(position != -1) {
						final ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
						if(adapter != null) {
							adapter.setChallengeClaimed(position);
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy()
	{
		// The current adapter leaves the event stream before the base class tears down, matching
		// the subscribe call in getNewAdapter.
		ChallengeAdapter adapter = (ChallengeAdapter) getTypedListAdapter();
		if(adapter != null) {
			adapter.unsubscribeFromEvents();
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// The flag is set before super.onResume so it is already true while the base class
		// resumes.
		fetchNow = true;
		super.onResume();
	}

	/**
	 * The reply's like count is passed on, or -1 when there is no result.
	 */
	private void setChallengeVotedFromHandler(int position, MultiMap result)
	{
		((ChallengeAdapter) getTypedListAdapter()).setChallengeVotedFromHandler(position,
																				result != null ? result.getInt(ChallengeAdapter.LIKE_NO) : -1);
	}

	private void failVote(int position)
	{
		((ChallengeAdapter) getTypedListAdapter()).failVote(position);
	}

	/**
	 * Receives the vote reply for one row. The fragment is held through a WeakReference so a
	 * pending reply does not keep it alive; if the fragment is gone, the message is dropped.
	 */
	private static class VoteChallengeHandler extends PauseHandler
	{
		private final WeakReference<ChallengeHeaderListFragment> fragmentWR;
		private final int position;
		/**
		 * Root view where the earned-points popup is inflated.
		 */
		private View view;

		VoteChallengeHandler(ChallengeHeaderListFragment fragment, int position, View v)
		{
			fragmentWR = new WeakReference<>(fragment);
			this.position = position;
			this.view = v;
		}

		/**
		 * Returns true for every message.
		 */
		@Override protected boolean storeMessage(Message msg)
		{
			return true;
		}

		/**
		 * Error and result are checked separately, so one message carrying both would run both
		 * branches. Example: success with actionPoints 10 and items [A] shows "+10", then opens
		 * A's achievement after 2000 ms. With 0 points and items, the achievement opens at once.
		 * With a negative count, only the row update runs.
		 */
		@Override protected void processMessage(Message msg)
		{
			final ChallengeHeaderListFragment fragment = fragmentWR.get();
			if(msg == null || msg.getData() == null || fragment == null) {
				return;
			}
			final Exception e;
			if((e = (Exception) msg.getData().getSerializable("error")) != null) {
				fragment.handleException(e);
				fragment.failVote(position);
			}
			final MultiMap result;
			if((result = (MultiMap) msg.getData().getSerializable("result")) != null) {
				// Any code other than success counts as failure, but the vote is rolled back and
				// the logout check runs only when the reply carries an error string.
				if(result.getInt(C.api.keyName.code) == C.api.resultCode.success) {
					App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_vote_finish);
					int actionPoints = result.getInt("actionPoints");
					List<MultiMap> items = result.getList("items");
					if(actionPoints > 0) {
						if(items != null && !items.isEmpty()) {
							fragment.setAchievementName(items.get(0).getString("name"));
							fragment.setAchievementImg(items.get(0).getString("imageLarge"));
							fragment.setAchievementDesc(items.get(0).getString("descriptionAfter"));
							fragment.showPoints(view, actionPoints, true);
						} else {
							fragment.showPoints(view, actionPoints, false);
						}
					}
					if(actionPoints == 0 && items != null && items.size() > 0) {
						fragment.setAchievementName(items.get(0).getString("name"));
						fragment.setAchievementImg(items.get(0).getString("imageLarge"));
						fragment.setAchievementDesc(items.get(0).getString("descriptionAfter"));
						fragment.moveToAchievement();
					}
					fragment.setChallengeVotedFromHandler(position, result);

				} else {
					final String error = result.getString(C.api.keyName.error);
					if(error != null) {
						fragment.failVote(position);
						AppSession.logoutErrorCheck(error, true);
					}
				}
			}
		}
	}

	public String getAchievementName()
	{
		return achievementName;
	}

	public String getAchievementImg()
	{
		return achievementImg;
	}

	public String getAchievementDesc()
	{
		return achievementDesc;
	}

	public void setAchievementName(String achievementName)
	{
		this.achievementName = achievementName;
	}

	public void setAchievementImg(String achievementImg)
	{
		this.achievementImg = achievementImg;
	}

	public void setAchievementDesc(String achievementDesc)
	{
		this.achievementDesc = achievementDesc;
	}

	/**
	 * A new category takes effect on the next getData call; it does not trigger a reload.
	 */
	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}

	public String getCategoryId()
	{
		return categoryId;
	}
}

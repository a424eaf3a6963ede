/*
 * Shows the comment thread of one game, challenge or completion, lets the user post to it, and
 * lets them delete a comment after confirming. getData asks the API for the thread, displayData
 * fills the header views from the main comment, and the inherited list code renders the rows
 * through a CommentAdapter. Each post or delete builds a new API object with its own static
 * handler, which holds the fragment weakly and refreshes the list on success. A successful post
 * can also show an earned-points popup and open the achievement screen. isCommenting blocks a
 * second post while one is pending, and attemptRefresh delays a refresh until the fragment
 * resumes.
 */
package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.broadcast.events.CommentCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTListAdapter;
import com.zalvavik.whitelabel.gtbase.GTListFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.CommentAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentThreadListFragment extends GTListFragment {
	
	View rootView;
	/**
	 * Set when a post is sent and cleared when CommentClaimHandler gets the reply or when
	 * updateComments runs. While it is true, the post button does nothing, so no analytics hit is
	 * sent and the keyboard is not hidden.
	 */
	private boolean isCommenting = false;
	/**
	 * Kept only so onDestroy can call onDestroy on the latest handler. Each new delete replaces
	 * the reference, and cch below works the same way for posts.
	 */
	private DeleteCommentHandler dch = null;
	private CommentClaimHandler cch = null;
	/**
	 * Server scope string set by getData through convertScope. onClick does not read it and builds
	 * its own local scope strings.
	 */
	private String scope = null;
	
	/**
	 * Details of the first achievement in a successful post reply, passed on to
	 * AchievementUnlockedActivity by moveToAchievement.
	 */
	private String achievementName;
	private String achievementImg;
	private String achievementDesc;
	/**
	 * Set when a post reply opens the achievement screen right away. onResume then refreshes the
	 * list once and clears the flag.
	 */
	private boolean attemptRefresh = false;
	
	@Override
	protected String getAnalyticsScreenName() {
		// Returns null when the parent or its scope type is missing, and also for GAME, because
		// only CHALLENGE and CLAIM have screen names.
		if (listParent == null || listParent.getScopeType() == null) {
			return null;
		}
		switch (listParent.getScopeType()) {
		case CHALLENGE:
			return getString(R.string.analytics_key_view_challenge_comments);
		case CLAIM:
			return getString(R.string.analytics_key_view_completion_comments);
		default:
			return null;
		}
	}
	
	/**
	 * Always returns an empty Bundle; itemMap is ignored.
	 */
	public static Bundle generateItemDisplayBundle(MultiMap itemMap) {
		return new Bundle();
	}
	
	public void displayData(MultiMap dataMap) {
		// The header is filled only when the result holds a "comment" map and the fragment has an
		// activity; a missing field shows its fallback text. The whole map still goes to the
		// superclass afterwards.
		if (dataMap.containsKey("comment")) {
			MultiMap commentMap = dataMap.getMap("comment");
			if (getLifecycleActivity() != null) {
				TextView txtMainCommentUserName = (TextView)getLifecycleActivity().findViewById(R.id.txtMainCommentUserName);
				TextView txtMainCommentText = (TextView)getLifecycleActivity().findViewById(R.id.txtMainCommentText);
				TextView txtMainCommentTime = (TextView)getLifecycleActivity().findViewById(R.id.txtMainCommentTime);
				ComponentUtil.setText(txtMainCommentUserName, commentMap.get("userName") != null ? commentMap.get("userName").toString() : "No User Found");
				ComponentUtil.setText(txtMainCommentText, commentMap.get("message") != null ? commentMap.get("message").toString() : "No Message Found.");
				ComponentUtil.setText(txtMainCommentTime, commentMap.get("createdAtFormatted") != null ? commentMap.get("createdAtFormatted").toString() : "No date Found.");
			}
		}
		super.displayData(dataMap);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept so the post button and the comment box can be found later.
		rootView = createListView(R.layout.comment_post_fragment, inflater, container);
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		// rootView was set earlier in onCreateView, so the post button can be wired here before
		// the superclass setup runs.
		rootView.findViewById(R.id.btPostComment).setOnClickListener(this);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_comment_thread_list);
	}

	@Override
	protected void onListItemSelected(MultiMap listItemMap) {
		// DO NOTHING
	}

	@Override
	protected String getDefaultEmptyText() {
		return getString(R.string.txt_empty_comments);
	}

	@Override
	protected String getDefaultLoadingText() {
		return getString(R.string.txt_loading);
	}

	@Override
	protected int getDefaultItemLimit() {
		return getResources().getInteger(R.integer.setting_itemlimit_comments);
	}

	@Override
	protected boolean getData() {
		// The superclass decides whether a load starts, and the thread request is sent only then
		// and only if a scope type is known. Example: a CHALLENGE parent sends its scope id with
		// scope "challenge".
		boolean isLoading = super.getData();
		if (isLoading && listParent.getScopeType() != null) {
			scope = convertScope(listParent.getScopeType().name());
			api.setIgnoreError(true);
			api.getCommentThreadList(listParent.getScopeId(), scope);
		}
		return isLoading;
	}
	
	/**
	 * Maps a scope enum name to the API scope string, and returns null for any name not listed.
	 * Example: "CLAIM" gives "completion".
	 */
	private String convertScope(String scopeExtra) {
		switch (scopeExtra) {
			case "GAME": return "topic";
			case "CHALLENGE": return "challenge";
			case "CLAIM": return "completion";
		}
		return null;
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> items) {
		CommentAdapter commentAdapter = new CommentAdapter(parent, R.layout.comment_list_item, 
				items, getStringArray(R.array.projection_get_comment_list), this);
		// Replies are turned off in this view. The event subscription made here is released in
		// onDestroy.
		commentAdapter.setEnable_reply(false);
		commentAdapter.subscribeToEvents();
		return commentAdapter;
	}
	
	@Override
	public void onClick(final View view) {
		super.onClick(view);
		
		final int id = view.getId();
		// List rows carry their position as an Integer tag. If that row has no item, the method
		// returns at once, which also skips the button checks below.
		if (isListItem(view.getTag())) {
			MultiMap itemMap = (MultiMap)getListView().getItemAtPosition(((Integer)view.getTag()).intValue());
			if (itemMap == null) {
				return;
			}
			
			if (id == R.id.txtCommentUserName || id == R.id.imgCommentUserPhoto) {
				String userID = itemMap.getString(CommentAdapter.USER_ID);
				// A resource flag chooses between the user's completion list for the current app
				// bundle and the user's profile pager.
				if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity)) {
					gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER,
							userID, APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), false, true, true));
				} else {
					gotoActivity(UserProfilePagerActivity.class, UserProfilePagerActivity.generateParameterBundle(userID));
				}
			}
		}
		if (id == R.id.btPostComment) {
			if (!isCommenting) {
				// A key of zero means no analytics event is sent; only the three listed scope
				// types set a key.
				int analyticsKey = 0;
				if (listParent.getScopeType() != null) switch (listParent.getScopeType()) {
					case CHALLENGE:
						analyticsKey = R.string.analytics_key_event_challenge_comment_start;
						break;
					case CLAIM:
						analyticsKey = R.string.analytics_key_event_completion_comment_start;
						break;
					case GAME:
						analyticsKey = R.string.analytics_key_event_game_comment_start;
						break;
					default:
						break;
				}
				if (analyticsKey > 0) {
					App.sendAnalyticsEventActionHit(analyticsKey);
				}
				
				final EditText commentBox = (EditText) rootView.findViewById(R.id.etTypeComment);
				String comment = commentBox.getText().toString();
				
				// Text that is only whitespace gets a toast and leaves isCommenting false. The
				// keyboard is hidden in both cases.
				if (!comment.trim().equals("")) {
					isCommenting = true;
					
					// Stays "topic" when no scope type is set and for GAME. For the three known
					// types this gives the same strings as convertScope.
					String scope = "topic";
					if (listParent.getScopeType() != null) switch (listParent.getScopeType()) {
						case CLAIM:
							scope = "completion";
							break;
						case CHALLENGE:
							scope = "challenge";
							break;
					}
					
					// view.getRootView() is the window's top view, which is where showPoints later
					// inflates the points popup.
					cch = new CommentClaimHandler(this, view.getRootView());
					API api = new API(cch, getStringArray(R.array.projection_do_comment_thread));
					api.doCommentThread(scope, listParent.getScopeId(), comment);
				} else {
					App.toastMsg(getString(R.string.txt_error_blank_comment));
				}
				
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentBox.getWindowToken(), 0);
			}
		}
		if (id == R.id.btnCommentOverflow) {
			final Context   context = CommentThreadListFragment.this.getContext();
			final CommentThreadListFragment fragment = CommentThreadListFragment.this;
			// Read when the menu opens, before a refresh can rebind the row to another comment.
			final String commentId = view.getTag(R.string.key_id).toString();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			// The single menu item is the delete title with its "?" removed. Choosing it (index 0)
			// opens a Yes/No dialog, and nothing is sent unless Yes is pressed.
			dialogBuilder.setItems (new String[] {
				getResources().getString(R.string.dialog_delete_comment).replace("?", "")
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							dialog.dismiss();
							final AlertDialog.Builder alert = new AlertDialog.Builder(context);
							alert.setTitle  (getResources().getString(R.string.dialog_delete_comment));
							alert.setMessage(getResources().getString(R.string.dialog_delete_comment_confirm));
							alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									String scope = "topic";
									switch (listParent.getScopeType()) {
										case CLAIM:
											scope = "completion";
											break;
										case CHALLENGE:
											scope = "challenge";
											break;
									}
									dch = new DeleteCommentHandler(fragment);
									// The delete reply needs no projected fields, so an empty
									// projection is passed.
									API api = new API(dch, new String[0]);
									api.doDeleteCommentThread(commentId, scope);
								}
							});
							alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							alert.create().show();
					}
				}
			});
			dialogBuilder.create().show();
		}
	}

	/**
	 * Handles the delete reply. An error goes to the fragment's exception handler, a success code
	 * refreshes the list, and any other code with an error string goes to the session logout
	 * check.
	 */
	public static class DeleteCommentHandler extends PauseHandler {
		private final WeakReference<CommentThreadListFragment> fragmentWR;

		DeleteCommentHandler(CommentThreadListFragment fragment) {
			this.fragmentWR = new WeakReference<CommentThreadListFragment>(fragment);
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return false;
		}
		
		@Override
		protected void processMessage(Message msg) {
			// The fragment may have been collected while the request was pending; the reply is
			// then dropped.
			CommentThreadListFragment fragment = fragmentWR.get();
			if (msg == null || msg.getData() == null || fragment == null) {
				return;
			}
			Exception err = (Exception)msg.getData().getSerializable("error");
			if (err != null) {
				fragment.handleException(err);
				return;
			}
			if (msg.getData() == null) {
				return;
			}
			MultiMap data = (MultiMap)msg.getData().getSerializable("result");
			if (data == null) {
				return;
			}
			if (data.getInt(C.api.keyName.code) == C.api.resultCode.success) {
				fragment.refresh();
			} else {
				String error = data.getString(C.api.keyName.error);
				if (error != null) {
					AppSession.logoutErrorCheck(error, true);
				}
			}
		}
	}
	
	/**
	 * Handles the post reply. It keeps the window's root view so the points popup can be shown
	 * over the whole screen.
	 */
	private static class CommentClaimHandler extends PauseHandler {
		private final WeakReference<CommentThreadListFragment> fragmentWR;
		private final View view;

		CommentClaimHandler(CommentThreadListFragment fragment, View view) {
			this.fragmentWR = new WeakReference<CommentThreadListFragment>(fragment);
			this.view = view;
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return true;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void processMessage(Message msg) {
			CommentThreadListFragment fragment = fragmentWR.get();
			if (msg == null || msg.getData() == null || fragment == null) {
				return;
			}
			// The post is over; a failed one keeps its text for another try.
			fragment.isCommenting = false;
			Exception err = (Exception)msg.getData().getSerializable("error");
			if (err != null) {
				fragment.handleException(err);
				return;
			}
			MultiMap data = (MultiMap)msg.getData().getSerializable("result");
			if (data == null) {
				return;
			}
			
			// Example: 5 points with one achievement shows "+5", refreshes now, and opens the
			// achievement screen two seconds later. 5 points with no achievements only shows the
			// popup and refreshes. 0 points with an achievement opens the achievement screen at
			// once and sets attemptRefresh, so the refresh happens on return. Every other success
			// case refreshes now unless the fragment is detached.
			if (data.getInt(C.api.keyName.code) == C.api.resultCode.success) {
				fragment.updateComments();
				App.sendAnalyticsEventActionHit(R.string.analytics_key_event_completion_vote_finish);
				int actionPoints = data.getInt("actionPoints");
				List<MultiMap> achievementsList = data.getList("items");
				if (actionPoints > 0) {
					if (achievementsList != null && !achievementsList.isEmpty()) {
						fragment.setAchievementName(achievementsList.get(0).getString("name"));
						fragment.setAchievementImg(achievementsList.get(0).getString("imageLarge"));
						fragment.setAchievementDesc(achievementsList.get(0).getString("descriptionAfter"));
						fragment.showPoints(view, actionPoints, true);
					} else {
						fragment.showPoints(view, actionPoints, false);
					}
				}
				if (actionPoints == 0 && achievementsList != null && achievementsList.size()>0) {
					fragment.attemptRefresh = true;
					fragment.setAchievementName(achievementsList.get(0).getString("name"));
					fragment.setAchievementImg(achievementsList.get(0).getString("imageLarge"));
					fragment.setAchievementDesc(achievementsList.get(0).getString("descriptionAfter"));
					
					fragment.moveToAchievement();
				} else if (!fragment.isDetached()) {
					fragment.refresh();	
				}
			} else {
				String error = data.getString(C.api.keyName.error);
				if (error != null) {
					AppSession.logoutErrorCheck(error, true);
				}
			}
		}
	}
	
	/**
	 * Clears the typed text after a successful post and lifts the post lock.
	 */
	public void updateComments() {
		EditText commentBox = (EditText) rootView.findViewById(R.id.etTypeComment);
		commentBox.setText("");
		isCommenting = false;
	}

    /**
     * Raises a CommentCompleteEvent for the current scope id on the local event bus. It needs an
     * attached activity to get the application context.
     */
    private void raiseCommentCompleteEvent(String commentId) {
        CommentCompleteEvent commentCompleteEvent = new CommentCompleteEvent(listParent.getScopeId(), commentId);
        LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).raiseEvent(commentCompleteEvent);
    }

	@Override
	public void onDestroy() {
		// Releases the adapter's event subscription made in getNewAdapter and calls onDestroy on
		// each handler that was created, before the superclass teardown.
		CommentAdapter adapter = (CommentAdapter)getTypedListAdapter();
		if (adapter != null) {
			adapter.unsubscribeFromEvents();
		}
		if (dch != null) {
			dch.onDestroy();
		}
		
		if (cch != null) {
			cch.onDestroy();
		}

		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared right after the refresh, so it runs once per return from the
		// achievement screen.
		if (attemptRefresh) {
			refresh();
			attemptRefresh = false;
		}
	}
	
	/**
	 * Sends the stored achievement fields under the same keys they were read from in the reply;
	 * any field never set goes through as null.
	 */
	protected void moveToAchievement() {		
		Bundle bnd = new Bundle();		
		bnd.putString("name", achievementName);
		bnd.putString("imageLarge", achievementImg);
		bnd.putString("descriptionAfter", achievementDesc);
		
		gotoActivity(AchievementUnlockedActivity.class, bnd);
	}
	
	protected void showPoints(final View container, final int points, final boolean hasAchievement) {
		// A popup left by an earlier post is removed first, so the container holds at most one.
		// The container must be a ViewGroup.
		if (container.findViewById(R.id.popupActionPoints) != null) {
			((ViewGroup)container).removeView(container.findViewById(R.id.popupActionPoints));
		}
		LayoutInflater inflater = LayoutInflater.from(App.getContext());
		inflater.inflate(R.layout.view_earned_action_points, ((ViewGroup)container));
		
		final RelativeLayout popupActionPoints = (RelativeLayout)container.findViewById(R.id.popupActionPoints);
		TextView txtActionPoints = (TextView)popupActionPoints.findViewById(R.id.txtActionPoints);
		
		// Example: 5 points shows "+5".
		txtActionPoints.setText("+" + points);
		
		// After 2000 ms the popup is hidden and removed, and the achievement screen opens if the
		// reply had one. Any exception in this delayed step is printed instead of thrown.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		    try {
		    	popupActionPoints.setVisibility(View.GONE);
		    	((ViewGroup)container).removeView(popupActionPoints);
		    	if (hasAchievement) {
		    		moveToAchievement();
		    	}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		  }
		}, 2000);
	}
	
	public String getAchievementDesc() { return achievementDesc; }
	public String getAchievementImg() { return achievementImg; }
	public String getAchievementName() { return achievementName; }
	
	public void setAchievementDesc(String achievementDesc) { this.achievementDesc = achievementDesc; }
	public void setAchievementImg(String achievementImg) { this.achievementImg = achievementImg; }
	public void setAchievementName(String achievementName) { this.achievementName = achievementName; }
}

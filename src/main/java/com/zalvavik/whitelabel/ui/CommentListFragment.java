/*
 * Shows the comments for the parent list's scope type and id (challenge, completion, game, or no
 * scope) and lets the user post, delete and open reply threads. Posts and deletes go through API
 * calls whose replies arrive at two PauseHandler subclasses. These hold the fragment weakly and
 * skip the reply once it is collected. A successful post clears the input and raises a
 * CommentCompleteEvent. It may also show an action-points popup, open the achievement screen, or
 * both. attemptRefresh makes onResume reload the list once after returning from a reply thread or
 * an achievement. onDestroy unsubscribes the adapter and tells both handlers.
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

import java.lang.ref.WeakReference;
import java.util.List;

public class CommentListFragment extends GTListFragment {
	/**
	 * Blocks a second post while one is in flight; it is set just before the API call and cleared
	 * by the post handler or updateComments.
	 */
	private boolean isCommenting = false;
	private DeleteCommentHandler dch = null;
	private CommentClaimHandler cch = null;
	private String scope = null;
    /**
     * Set before leaving for a reply thread or an achievement screen, and read and cleared in
     * onResume.
     */
    private boolean attemptRefresh = false;
    View rootView;

	private String achievementName;
	private String achievementImg;
	private String achievementDesc;

	@Override
	protected String getAnalyticsScreenName() {
		// With no parent, or a parent without a scope type, no screen name is reported.
		if (listParent == null || listParent.getScopeType() == null) return null;
		switch (listParent.getScopeType()) {
		case CHALLENGE:
			return getString(R.string.analytics_key_view_challenge_comments);
		case CLAIM:
			return getString(R.string.analytics_key_view_completion_comments);
		default:
			return null;
		}
	}
	
    public static Bundle generateItemDisplayBundle(MultiMap item) {
        // The item is ignored and an empty bundle is always returned.
        return new Bundle();

    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// rootView is kept for the post button, the text field and later lookups in click
		// callbacks.
		return rootView = this.createListView(R.layout.comment_post_fragment, inflater, container);
    }

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		// The fragment itself receives the post button's clicks in onClick.
		rootView.findViewById(R.id.btPostComment).setOnClickListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void displayData(MultiMap data) {
		super.displayData(data);

		// The empty-comments label is visible only when both the delivered list and the adapter
		// have no items.
		List<MultiMap> allItems = data.getList(getResources().getString(R.string.key_list));
		parent.findViewById(R.id.txtEmptyComments).setVisibility(
				allItems.isEmpty() && getListAdapter().isEmpty() ? View.VISIBLE : View.GONE);
	}
  
	
	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_comment_list);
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
		// The page size comes from an integer resource.
		return getResources().getInteger(R.integer.setting_itemlimit_comments);
	}
	
	@Override
	protected boolean getData() {
		// The API is asked for comments only when the base getData agrees, and its result is
		// returned unchanged.
		boolean work = super.getData();
		if (work == true) {
			if (listParent.getScopeType() != null) {
				api.getCommentList(listParent.getScopeType(), listParent.getScopeId());
				// For example, a CLAIM scope is stored as "completion" and GAME as "topic".
				scope = convertScope(listParent.getScopeType().name());
			} else {
				api.getCommentList();
			}
		}
		
		return work;
	}
	
	private String convertScope ( String scope ) {
		// Any name other than the three listed leaves newScope null.
		String newScope = null;
		switch (scope) {
			case "CLAIM":
				newScope = "completion";
				break;
				
			case "CHALLENGE":
				newScope = "challenge";
				break;
				
			case "GAME":
				newScope = "topic";
				break;
				
		}
		return newScope;
	}

	@Override
	protected GTListAdapter getNewAdapter(List<MultiMap> resultItems) {
		CommentAdapter ca = new CommentAdapter(parent, R.layout.comment_list_item, resultItems, getDataProjectionArray(), this);
		// The adapter starts listening for events as soon as it is built; onDestroy unsubscribes
		// whichever adapter is current.
		ca.subscribeToEvents();
		return ca;
	}

	@Override
	protected void onListItemSelected(MultiMap item) {
		// Nothing
	}
	
	
	   
    @Override
    public void onClick(View view) {
    	super.onClick(view);
    	
        int id = view.getId();		               

		// List-row views carry their row position as the tag. A click on a user's name or photo
		// opens either that user's completion list in this bundle or their profile, chosen by a
		// boolean setting.
		if (isListItem(view.getTag())) {
			MultiMap item = (MultiMap) this.getListView().getItemAtPosition((Integer) view.getTag());       			
			if (item == null) return;
			if (id == R.id.txtCommentUserName || id == R.id.imgCommentUserPhoto) {
				String userIdOfClickedItem = item.getString(CommentAdapter.USER_ID);
				if (getResources().getBoolean(R.bool.setting_other_user_profile_show_activity)) {
					gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector.ListScope.USER, userIdOfClickedItem, APIConnector.ListScope.BUNDLE, String.valueOf(App.getBundleId()), false, true, true));
				} else {
					gotoActivity(UserProfilePagerActivity.class, UserProfilePagerActivity.generateParameterBundle(userIdOfClickedItem));
				}
				
			}
		}
		
		if (id == R.id.btPostComment) {
			if (!isCommenting) {
				// Zero means no analytics event; resource ids are positive, so only a matched
				// scope type sends one.
				int analyticsKey = 0;
				if (listParent.getScopeType() != null) switch(listParent.getScopeType()) {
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
					analyticsKey = 0;
					break;
				}
				if (analyticsKey > 0) { App.sendAnalyticsEventActionHit(analyticsKey); }
				EditText comment = (EditText) rootView.findViewById(R.id.etTypeComment);
				String commentText = comment.getText().toString();
				// Whitespace-only text is rejected with a toast and isCommenting stays false; the
				// keyboard is hidden either way.
				if (!commentText.trim().equals("")) {
					isCommenting = true;	
					// The handler gets the window's root view so the points popup can be inflated
					// over the whole screen.
					cch = new CommentClaimHandler(this, view.getRootView());
					// The scope goes out as the lowercased enum name, for example CLAIM becomes
					// "claim", and is left out without a scope type. The delete call instead uses
					// "completion".
					new API(cch, getStringArray(R.array.projection_do_comment)).doComment(listParent.getScopeType() != null ? listParent.getScopeType().name().toLowerCase() : null, listParent.getScopeId(), commentText);
				} else {
					App.toastMsg(getString(R.string.txt_error_blank_comment));
				}				
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
			}
		}
		
		final CommentListFragment fragment = this;
		final Context context =  getContext();
		if (id == R.id.btnCommentOverflow) {
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			// Overflow buttons carry the comment id under the key_id tag.
			final String commentID = view.getTag(R.string.key_id).toString();
			String[] options = new String[1];
			// The only option is the delete prompt without its question marks; choosing it (index
			// 0) opens a yes/no confirmation.
			options[0] = getResources().getString(R.string.dialog_delete_comment).replace("?", "");
			ab.setItems(options, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case 0:
							dialog.dismiss();
							
							// Create dialog box below.
							AlertDialog.Builder ab = new AlertDialog.Builder(context);
							ab.setTitle(getResources().getString(R.string.dialog_delete_comment));
							ab.setMessage(getResources().getString(R.string.dialog_delete_comment_confirm));
							ab.setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int whichButton) {
							    	dialog.dismiss();
							    	// Delete comment here.
							    	String newScope = null;
							    	// Delete scopes map CLAIM to "completion", CHALLENGE to
							    	// "challenge" and every other type to "topic".
							    	switch (listParent.getScopeType()) {
							    		case CLAIM:
							    			newScope = "completion";
							    			break;
							    		case CHALLENGE:
							    			newScope = "challenge";
							    			break;
										default:
											newScope = "topic";
											break;							    			
							    	}
									dch = new DeleteCommentHandler(fragment);						
									// No projection is requested, because the delete handler reads
									// only the result code and error text.
									new API(dch, new String[0]).doDeleteComment(commentID, newScope);
							  	}
							});
							ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int whichButton) {
							        dialog.dismiss();
							    }
							});
							ab.create().show();
							break;
					}
				}
			});
			ab.create().show();
		}
		
		// Open the comment thread
		if (id == R.id.ltComment || id == R.id.txtCommentReplies) {
			final String rCommentID = view.getTag(R.string.key_id).toString();
			// Set before leaving so the list reloads in onResume when the user comes back from the
			// thread.
			attemptRefresh = true;
			gotoActivity(CommentThreadListActivity.class, CommentThreadListActivity.generateParameterBundle(listParent.getScopeType(), rCommentID));
		}
    }
    
    public void updateComments() {
    	// Called after a successful post: it empties the text box and allows the next post.
    	EditText comment = (EditText) rootView.findViewById(R.id.etTypeComment);
    	comment.setText("");
    	isCommenting = false;
    }
    
    private void raiseCommentCompleteEvent(String commentID) {
    	
    	// The event carries the parent's scope id and the new comment's id and is sent on the bus
    	// bound to the application context.
    	CommentCompleteEvent event = new CommentCompleteEvent(this.listParent.getScopeId(), commentID);
    	
    	LocalEventBus.getInstance(this.getLifecycleActivity().getApplicationContext()).raiseEvent(event);
    }
    
    @Override
    public void onDestroy() {
    	// The adapter is always built by getNewAdapter, so the cast to CommentAdapter holds.
    	CommentAdapter ca = (CommentAdapter) getTypedListAdapter();
    	if (ca != null) {
    		ca.unsubscribeFromEvents();
    	}
    	
    	// Either handler may still be waiting for a reply, so each is told before the base
    	// teardown.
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
    	// The flag is cleared after the refresh, so each return reloads the list only once.
    	if (attemptRefresh) {
    		refresh();
    		attemptRefresh = false;
    	}
    }
    
    /**
	 * DeleteCommentHandler
	 *   
	 * Listen and respond to callbacks from delete comments 
	 */
	public static class DeleteCommentHandler extends PauseHandler {
		/**
		 * The weak reference lets a pending reply run without keeping the fragment reachable.
		 */
		private final WeakReference<CommentListFragment> fragmentWR;
		
		DeleteCommentHandler (CommentListFragment frag) {
			fragmentWR = new WeakReference<CommentListFragment>(frag);	
		}
		
		@Override
		protected void processMessage(Message msg) {
			CommentListFragment fragment = fragmentWR.get();
			// A message without data, or one arriving after the fragment was collected, is
			// dropped.
			if (msg == null || msg.getData() == null || fragment == null) return;
			
			Exception err = (Exception) msg.getData().getSerializable("error");
			if (err != null) {
				fragment.handleException(err);
			} else {				
				if (msg.getData() == null) return;			
				MultiMap result = (MultiMap) msg.getData().getSerializable("result");			
				
				if (result != null) {					
					// Only a success code reloads the list; any other code passes the error text,
					// if any, to the logout check.
					int resultCode = result.getInt(C.api.keyName.code);					
					if (resultCode == C.api.resultCode.success) {
						fragment.refresh();
					} else {
						String errorDesc = result.getString(C.api.keyName.error);
						if (errorDesc != null) AppSession.logoutErrorCheck(errorDesc, true);
					}
				}
			}
		}

		@Override
		protected boolean storeMessage(Message msg) {
			// Answers false for every message, while CommentClaimHandler answers true.
			return false;
		}
	}
	
	    
	/**
	 * CommentClaimHandler
	 *   
	 * Listen and respond to callbacks from posting comments
	 */
	private static class CommentClaimHandler extends PauseHandler {
		private final WeakReference<CommentListFragment> fragmentWR;
		/**
		 * Unlike the fragment, the root view is held strongly; showPoints inflates the popup into
		 * it.
		 */
		private final View view;
		
		CommentClaimHandler(CommentListFragment frag, View v) {
			fragmentWR = new WeakReference<CommentListFragment>(frag);
			view = v;
		}
		
		@Override
		protected void processMessage(Message msg) {
			// Activity retrieval
			CommentListFragment fragment = fragmentWR.get();
			if (msg == null || msg.getData() == null || fragment == null) return;
			// The post is over; a failed one keeps its text for another try.
			fragment.isCommenting = false;
			
			// Error handling
			Exception err = (Exception) msg.getData().getSerializable("error");
			if (err != null) {
				fragment.handleException(err);
			} else {
				MultiMap result = (MultiMap) msg.getData().getSerializable("result");				
				if (result != null) {					
					int resultCode = result.getInt(C.api.keyName.code);					
					if (resultCode == C.api.resultCode.success) {
						fragment.updateComments();
						// Analytics: comment posted
						App.sendAnalyticsEventActionHit(R.string.analytics_key_event_completion_vote_finish);
						fragment.raiseCommentCompleteEvent(result.getString("id"));

						// Worked cases: points above 0 with achievements show the popup and open
						// the achievement screen after the delay. Points above 0 alone show only
						// the popup. Zero points with achievements skip the popup, set
						// attemptRefresh and open the achievement screen at once. All other cases
						// refresh if the fragment is still attached.
						int actionPoints = result.getInt("actionPoints");

						List<MultiMap> achievements = result.getList("items");

						if (actionPoints > 0) {
							if (achievements != null && !achievements.isEmpty()) {
								// Get achievement values.
								fragment.setAchievementName(achievements.get(0).getString("name"));
								fragment.setAchievementImg(achievements.get(0).getString("imageLarge"));
								fragment.setAchievementDesc(achievements.get(0).getString("descriptionAfter"));

								// Show popup.
								fragment.showPoints(view, actionPoints, true);
							} else {
								// Show points popup message.
								fragment.showPoints(view, actionPoints, false);
							}
						}

						// Only the first achievement in the list is used.
						if (actionPoints == 0 && achievements != null && achievements.size() > 0) {

							// Set flag to refresh when returning from achievement.
							fragment.attemptRefresh = true;

							// Get achievement values.
							fragment.setAchievementName(achievements.get(0).getString("name"));
							fragment.setAchievementImg(achievements.get(0).getString("imageLarge"));
							fragment.setAchievementDesc(achievements.get(0).getString("descriptionAfter"));

							// Move to the achievement activity.
							fragment.moveToAchievement();
						} else if (!fragment.isDetached()) {
							fragment.refresh();
						}
					} else {
						// A failed post passes its error text, if any, to the logout check, as the
						// delete handler does.
						String errorDesc = result.getString(C.api.keyName.error);
						if (errorDesc != null) AppSession.logoutErrorCheck(errorDesc, true);
					}				
				}
			}
		}

		@Override
		protected boolean storeMessage(Message msg) {
			return true;		
		}
	}


	protected void moveToAchievement() {
		// Build the intent and put achievement values under bundle.
		Bundle details = new Bundle();
		// The extras use the same key names that were read from the post result's achievement
		// item.
		details.putString("name", achievementName);
		details.putString("imageLarge", achievementImg);
		details.putString("descriptionAfter", achievementDesc);

		// Move to the achievement activity.
		gotoActivity(AchievementUnlockedActivity.class, details);
	}

	/**
	 * Any earlier popup is removed first, so at most one is shown; the given view must be a
	 * ViewGroup for both the removal and the inflate.
	 */
	protected void showPoints(View view, int pointsAwarded, boolean moveToAchievement) {

		// Remove a pre-existing points popup.
		if (view.findViewById(R.id.popupActionPoints) != null) {
			((ViewGroup) view).removeView(view.findViewById(R.id.popupActionPoints));
		}

		// Add a points popup message to the screen.
		LayoutInflater factory = LayoutInflater.from(App.getContext());
		// Inflating with a root view attaches the popup directly to that view.
		factory.inflate(R.layout.view_earned_action_points, (ViewGroup) view);
		final RelativeLayout popupActionPoints = (RelativeLayout) view.findViewById(R.id.popupActionPoints);

		// Insert text into the points popup.
		TextView pointsText = (TextView) popupActionPoints.findViewById(R.id.txtActionPoints);
		// For example, 15 points show as "+15".
		pointsText.setText("+" + pointsAwarded);

		// Wait 2 seconds and remove the popup.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 2000 ms the popup is hidden and removed, and the achievement screen opens
				// if asked; any exception here is printed and not rethrown.
				try {
					popupActionPoints.setVisibility(View.GONE);
					((ViewGroup) view).removeView(popupActionPoints);

					// Switch activities.
					if (moveToAchievement)
						moveToAchievement();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2000L);
	}


	public String getAchievementDesc() {
		return achievementDesc;
	}

	public String getAchievementImg() {
		return achievementImg;
	}

	public String getAchievementName() {
		return achievementName;
	}

	/**
	 * The three achievement setters are filled from the first achievement of a post result before
	 * moveToAchievement reads them.
	 */
	public void setAchievementDesc(String achievementDesc) {
		this.achievementDesc = achievementDesc;
	}

	public void setAchievementImg(String achievementImg) {
		this.achievementImg = achievementImg;
	}

	public void setAchievementName(String achievementName) {
		this.achievementName = achievementName;
	}
}

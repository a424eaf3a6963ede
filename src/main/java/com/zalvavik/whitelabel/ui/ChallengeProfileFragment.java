package com.zalvavik.whitelabel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.api.API;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.api.exception.APIException;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.events.ChallengeVoteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.events.CommentCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.callback.EventTrackingHandler;
import com.zalvavik.whitelabel.component.callback.PauseHandler;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.component.view.TintableImageButton;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDataFragment;
import com.zalvavik.whitelabel.session.AppSession;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;
import com.zalvavik.whitelabel.util.LogUtil;
import com.zalvavik.whitelabel.util.ShareUtil;
import com.zalvavik.whitelabel.util.TextUtil;
import com.zalvavik.whitelabel.util.URLUtil;
import com.zalvavik.whitelabel.web.HttpTasker;
import com.zalvavik.whitelabel.web.PDFBrowser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import im.delight.android.webview.AdvancedWebView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for displaying details of the challenge and perform actions such as completing a challenge or bookmark a challenge.
 */
public class ChallengeProfileFragment extends GTDataFragment {

	private static String ID, TITLE, CHALLENGE_TYPE, CHALLENGE_TYPE_ID, POINTS, IMG_LRG, IMG_MED, IMG_SML, IMG_TYPE,
			CHALLENGE_REFERRAL, PRIVATE_CLAIM,
			REPEAT, UNLOCKABLE, ADMIN_TO_CLAIM, LOCATION_ONLY, PHOTO_ONLY, CONFIRMATION, NO_PHOTO, EXPIRED, COMMENT_NO,
			VIDEO_LIMIT,
			LIKE_NO, ACCEPTED, BOOKMARKED, CLAIMED, RATED_LIKE, CLAIM_NO, RATINGS, CORRECT_ANSWER, FOOTNOTE, COMPLETION_MESSAGE,
			LATITUDE, LONGITUDE,
			EXPIRED_AT, CREATED_AT, UPDATED_AT, NEXT_CHALLENGE, PREV_CHALLENGE;
	private static String CLAIM_PHOTOS_CLAIM_ID, CLAIM_PHOTOS_PHOTO_LRG, CLAIM_PHOTOS_PHOTO_MED, CLAIM_PHOTOS_PHOTO_SML,
			CLAIM_PHOTOS_PHOTO_TYPE,
			CLAIM_PHOTOS;
	private static String QUIZ_OPTIONS, QUIZ_OPTIONS_ID, QUIZ_OPTIONS_TITLE, QUIZ_OPTIONS_IMAGE, QUIZ_MULTI_SELECT,
			QUIZ_OPTIONS_ANSWER_NO, QUIZ_OPTIONS_ANSWERED, QUIZ_OPTIONS_CORRECT, CORRECT_ANSWER_NO, WRONG_ANSWER_NO,
			CORRECT_ANSWER_TITLE;

	private static String FIELDS, FIELD_ID, FIELD_TITLE, FIELD_TYPE, FIELD_REQUIRED, FIELD_OPTIONS, FIELD_OPTION_ID,
			FIELD_OPTION_TITLE;

	private static String MEDIAS, MEDIAS_URL, MEDIAS_TYPE;
	private VoteChallengeHandler vch = null;
	private ChallengeCompleteEventReceiver challengeCompleteEventReceiver;
	private ChallengeCommentCompleteEventReceiver challengeCommentCompleteEventReceiver;
	private String challengeReferral;
	private int nextChallengeId = 0, prevChallengeId = 0;

	private boolean isPaused;
	private byte[] gifBuffer;
	// Properties used by event listeners to perform actions
	private String objectId;
	private String embedMedia, embedMediaNonSquare, mediaType;
	private AdvancedWebView webChallengeMedia;
	private boolean mediaIsVideo = false, mediaIsLocalVideo = false;
	private String challengeTitle;
	private String challengeImage;
	private String challengeFootnote;
	private String latitude, longitude;
	private boolean quizMultiSelect, mediaIsPdf;
	private boolean privateClaim;
	private boolean noPhoto, adminToClaim;
	private int videoLimit;
	private List<MultiMap> quizOptions, medias;
	private List<MultiMap> multiFields;
	private ChallengeType challengeTypeObject;
	private boolean currentVoteStatus;
	private int currentClaims, currentVotes, currentAccepts, challengePoints, currentComments;
	private String achievementName, achievementImg, achievementDesc;
	private int btnVoteResId, btnVotedResId;
	private String[] menuListItem;
	public static final String MEDIA_TYPE_VIMEO = "vimeo";
	public static final String MEDIA_TYPE_WEBSITE = "website";
	public static final String MEDIA_TYPE_LOCAL = "video";
	public static final String MEDIA_TYPE_PDF = "pdf";

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_challenge_profile);
	}

	protected void moveToAchievement() {
		Bundle bundle = new Bundle();
		bundle.putString("name", achievementName);
		bundle.putString("imageLarge", achievementImg);
		bundle.putString("descriptionAfter", achievementDesc);
		gotoActivity(AchievementUnlockedActivity.class, bundle);
	}


	protected void showPoints(View frameLayout, int actionPoints, boolean hasAchievement) {
		// Any earlier points popup is removed first, so repeated votes never stack two overlays.
		if (frameLayout.findViewById(R.id.popupActionPoints) != null) (
				(ViewGroup) frameLayout).removeView(frameLayout.findViewById(R.id.popupActionPoints));
		LayoutInflater inflater = LayoutInflater.from(App.getContext());
		inflater.inflate(R.layout.view_earned_action_points, (ViewGroup) frameLayout);

		final RelativeLayout popupActionPoints = (RelativeLayout) frameLayout.findViewById(R.id.popupActionPoints);
		final TextView txtActionPoints = (TextView) popupActionPoints.findViewById(R.id.txtActionPoints);
		final ViewGroup containerView = (ViewGroup) frameLayout;
		final boolean displayAchievement = hasAchievement;
		txtActionPoints.setText("+" + actionPoints);

		// The popup stays up for 2000 ms. Then it is removed and, if the vote earned an
		// achievement, the achievement screen opens. Exceptions are caught because the fragment
		// may be gone by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					popupActionPoints.setVisibility(View.GONE);
					containerView.removeView(popupActionPoints);
					if (displayAchievement) {
						moveToAchievement();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}, 2000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// The receivers must exist before subscribeToEvents runs, because it passes these fields
		// to the bus.
		challengeCompleteEventReceiver = new ChallengeCompleteEventReceiver(this);
		challengeCommentCompleteEventReceiver = new ChallengeCommentCompleteEventReceiver(this);
		// Subscribe to the events
		subscribeToEvents();

		// Return the layout
		return inflater.inflate(R.layout.challenge_profile_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Initialize the field list from array resource
		ID = fields.getNext();
		TITLE = fields.getNext();
		CHALLENGE_TYPE = fields.getNext();
		CHALLENGE_TYPE_ID = fields.getNext();
		POINTS = fields.getNext();
		IMG_LRG = fields.getNext();
		IMG_MED = fields.getNext();
		IMG_SML = fields.getNext();
		IMG_TYPE = fields.getNext();
		FOOTNOTE = fields.getNext();
		COMPLETION_MESSAGE = fields.getNext();
		LATITUDE = fields.getNext();
		LONGITUDE = fields.getNext();
		EXPIRED_AT = fields.getNext();
		UPDATED_AT = fields.getNext();
		CREATED_AT = fields.getNext();
		CHALLENGE_REFERRAL = fields.getNext();
		PRIVATE_CLAIM = fields.getNext();
		REPEAT = fields.getNext();
		UNLOCKABLE = fields.getNext();
		ADMIN_TO_CLAIM = fields.getNext();
		LOCATION_ONLY = fields.getNext();
		PHOTO_ONLY = fields.getNext();
		CONFIRMATION = fields.getNext();
		NO_PHOTO = fields.getNext();
		EXPIRED = fields.getNext();
		RATINGS = fields.getNext();
		CLAIM_NO = fields.getNext();
		COMMENT_NO = fields.getNext();
		LIKE_NO = fields.getNext();
		VIDEO_LIMIT = fields.getNext();
		ACCEPTED = fields.getNext();
		BOOKMARKED = fields.getNext();
		CLAIMED = fields.getNext();
		RATED_LIKE = fields.getNext();
		CORRECT_ANSWER = fields.getNext();
		NEXT_CHALLENGE = fields.getNext();
		PREV_CHALLENGE = fields.getNext();
		CLAIM_PHOTOS = fields.getNext();
		CLAIM_PHOTOS_CLAIM_ID = fields.getNext();
		CLAIM_PHOTOS_PHOTO_LRG = fields.getNext();
		CLAIM_PHOTOS_PHOTO_MED = fields.getNext();
		CLAIM_PHOTOS_PHOTO_SML = fields.getNext();
		CLAIM_PHOTOS_PHOTO_TYPE = fields.getNext();
		QUIZ_OPTIONS = fields.getNext();
		QUIZ_OPTIONS_ID = fields.getNext();
		QUIZ_OPTIONS_TITLE = fields.getNext();
		QUIZ_OPTIONS_IMAGE = fields.getNext();
		QUIZ_MULTI_SELECT = fields.getNext();
		QUIZ_OPTIONS_ANSWER_NO = fields.getNext();
		QUIZ_OPTIONS_ANSWERED = fields.getNext();
		QUIZ_OPTIONS_CORRECT = fields.getNext();
		CORRECT_ANSWER_NO = fields.getNext();
		WRONG_ANSWER_NO = fields.getNext();
		CORRECT_ANSWER_TITLE = fields.getNext();

		FIELDS = fields.getNext();
		FIELD_ID = fields.getNext();
		FIELD_TITLE = fields.getNext();
		FIELD_TYPE = fields.getNext();
		FIELD_REQUIRED = fields.getNext();
		FIELD_OPTIONS = fields.getNext();
		FIELD_OPTION_ID = fields.getNext();
		FIELD_OPTION_TITLE = fields.getNext();

		MEDIAS = fields.getNext();
		MEDIAS_URL = fields.getNext();
		MEDIAS_TYPE = fields.getNext();
	}

	/**
	 * The projection of challenge profile data columns.
	 *
	 * @return The challenge profile data projection.
	 */
	@Override
	protected String[] getDataProjectionArray() {
		return getStringArray(R.array.projection_get_challenge_profile);
	}

	@Override
	protected boolean getData() {

		// Get data from the webservice if possible, return false otherwise
		boolean shouldGetDataFromWebService = super.getData();
		if (shouldGetDataFromWebService)
		{
			// Get the data from the webservice to populate data into fields.
			if (isBonusChallenge()) {
				api.getBundleBonusChallenge();
			} else {
				// objectId is kept in a field because the click and menu handlers read it after
				// the fetch.
				objectId = detailParent.getObjectId();
				if (objectId != null) {
					api.getChallenge(detailParent.getObjectId());
				} else {
					handleException(new APIException(getClass() + ": Challenge ID not supplied"));
				}
			}
		}

		return shouldGetDataFromWebService;
	}

	/**
	 * Display the data on fragment screen.
	 *
	 * @param data The data to be displayed.
	 */
	@Override
	public void displayData(MultiMap data) {

		// Call super
		super.displayData(data);
		// Update objectId when fetching a Bonus Challenge.
		if (isBonusChallenge()) {
			// A bonus challenge is fetched without an id, so its id is taken from the response.
			objectId = data.getString(ID);
		}

		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		btnVoteResId = R.drawable.challenge_btn_vote;
		btnVotedResId = R.drawable.challenge_btn_voted;
		//Handle Challenge referral
		challengeReferral = data != null && (data.get(CHALLENGE_REFERRAL) != null) ? data.getString(CHALLENGE_REFERRAL) : null;
		privateClaim = (data != null && data.get(PRIVATE_CLAIM) != null) && data.getBoolean(PRIVATE_CLAIM);
		populateDataFromDataMap();
		//Set ABTitle
		ChallengeProfileActivity parentActivity = (ChallengeProfileActivity) getLifecycleActivity();

		// The action bar title depends on the type resolved in populateDataFromDataMap, so that
		// call must come first.
		parentActivity.setABTitle(getString(challengeTypeObject.getTextResourceId()));

		// Toggle locked/general layouts
		boolean isUnlockable = data.getBoolean(UNLOCKABLE);
		View lockedLayout = view.findViewById(R.id.ltChallengeProfileLocked);
		View generalLayout = view.findViewById(R.id.ltChallengeProfileGeneral);
		if (generalLayout != null && lockedLayout != null) {
			// The general layout is shown for non-unlockable challenges and for unlockable ones
			// the user has already accepted. Otherwise only the locked layout is visible.
			if (!isUnlockable || data.getBoolean(ACCEPTED)) {
				generalLayout.setVisibility(View.VISIBLE);
				lockedLayout.setVisibility(View.GONE);
			} else {
				generalLayout.setVisibility(View.GONE);
				lockedLayout.setVisibility(View.VISIBLE);
			}
		}

		// A locked challenge stops here, so none of the fields, listeners or media below are bound
		// for it.
		if (isUnlockable && !data.getBoolean(ACCEPTED)) {
			return;
		}

		// Populate the data into the fields
		ImageView imgChallengeProfile = (ImageView) view.findViewById(R.id.imgChallengeProfile);

		ImageView challengeIcon = (ImageView) view.findViewById(R.id.imgChallengeProfileTypeIcon);
		TextView txtChallengeAwardedPoints = (TextView) view.findViewById(R.id.txtChallengeAwardedPoints);
		webChallengeMedia = (AdvancedWebView) view.findViewById(R.id.webChallengeMedia);
		final TextView txtChallengeTitle = (TextView) view.findViewById(R.id.txtChallengeProfileTitle);
		TextView txtChallengeCondition = (TextView) view.findViewById(R.id.txtChallengeProfileCondition);
		TextView txtChallengeFootnote = (TextView) view.findViewById(R.id.txtChallengeProfileFootnote);
		ImageView imgExpand = (ImageView) view.findViewById(R.id.expand_image);
		TextView txtChallengeProfileCommentCount = (TextView) view.findViewById(R.id.txtChallengeProfileCommentsCount);
		TextView txtChallengeProfileCommentText = (TextView) view.findViewById(R.id.txtChallengeProfileCommentsText);
		TextView txtChallengeVoteCount = (TextView) view.findViewById(R.id.txtChallengeProfileVotesCount);
		TextView txtChallengeVoteText = (TextView) view.findViewById(R.id.txtChallengeProfileVotesText);
		TextView txtChallengeAcceptCount = (TextView) view.findViewById(R.id.txtChallengeProfileAcceptsCount);
		TextView txtChallengeClaimCount = (TextView) view.findViewById(R.id.txtChallengeProfileClaimsCount);
		View ltChallengeVoteButton = view.findViewById(R.id.ltChallengeProfileVoteButton);
		View ltChallengeCTAButton = view.findViewById(R.id.ltChallengeProfileCTAButton);

		// Bind challenge img
		if (imgChallengeProfile != null) {
			if (challengeImage != null) {
				DisplayUtil.bindUrlImage(imgChallengeProfile, challengeImage, 0, getLifecycleActivity());
			} else {
				imgChallengeProfile.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_challenge_photo));
			}

			// Add click listener to open full size image preview
			imgChallengeProfile.setOnClickListener(this);
		}

		/*
		Binding media to show
 		*/
		if (webChallengeMedia != null && embedMedia != null) {
			//Show loading image
			if (imgChallengeProfile != null)
				DisplayUtil.bindResourceImage(imgChallengeProfile, R.drawable.placeholder_media_loading, 0, getContext());
			/*Modify views*/
			imgExpand.setVisibility(View.GONE);
			webChallengeMedia.setBackgroundColor(getResources().getColor(R.color.transparent));
			webChallengeMedia.setVisibility(View.VISIBLE);
			/*Webviews characteristics */
			FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.customWebViewContainer);
			webChallengeMedia = DisplayUtil.activateWebView(webChallengeMedia, frameLayout, parent.getSupportActionBar(), (ChallengeProfileActivity) getLifecycleActivity());
			/*Load media*/
			loadMedia();
		}

		// Bind challenge type icon
		if (challengeIcon != null) {
			challengeIcon.setImageResource(challengeTypeObject.getIconResourceId());
		}
		//Not show points for POLL or INFO, or points  = 0
		//todo map points to these type of queries
		int visibilityPoints = (challengeTypeObject == ChallengeType.POLL || challengeTypeObject == ChallengeType.INFO ||
				challengePoints <= 0) ? View.GONE : View.VISIBLE;


		ComponentUtil.setVisibility(txtChallengeAwardedPoints, visibilityPoints);
		ComponentUtil.setText(txtChallengeAwardedPoints, "+" + challengePoints);
		// Bind challenge title
		if (txtChallengeTitle != null) {
			TextUtil.setLinkableText(txtChallengeTitle, challengeTitle);
		}

		// Bind challenge footer note
		if (txtChallengeFootnote != null) {
			if (!TextUtils.isEmpty(challengeFootnote)) {
				TextUtil.setLinkableText(txtChallengeFootnote, challengeFootnote);
			} else {
				txtChallengeFootnote.setVisibility(View.GONE);
			}
		}

		// Bind challenge comment count.
		if (txtChallengeProfileCommentCount != null) {
			currentComments = data.getInt(COMMENT_NO);
			txtChallengeProfileCommentCount.setText(String.valueOf(currentComments));
		}

		if (txtChallengeProfileCommentText != null) {
			txtChallengeProfileCommentText.setText(getResources().getQuantityString(R.plurals.txt_comments, data.getInt(COMMENT_NO)));
		}

		// Add click listener to comment button
		TintableImageButton btnChallengeComment = (TintableImageButton) view
				.findViewById(R.id.btnChallengeProfileComment);
		btnChallengeComment.setOnClickListener(this);

		// Deal with INFO
		if (challengeTypeObject == ChallengeType.INFO) {
			// Hide condition and CTA button
			if (txtChallengeCondition != null) {
				txtChallengeCondition.setVisibility(View.GONE);
			}
			TextView accepts = (TextView) view.findViewById(R.id.txtChallengeProfileAcceptsText);
			TextView claims = (TextView) view.findViewById(R.id.txtChallengeProfileClaimsText);

			if (txtChallengeAcceptCount != null) {
				txtChallengeAcceptCount.setVisibility(View.GONE);
			}
			if (txtChallengeClaimCount != null) {
				txtChallengeClaimCount.setVisibility(View.GONE);
			}
			if (accepts != null) {
				accepts.setVisibility(View.GONE);
			}
			if (claims != null) {
				claims.setVisibility(View.GONE);
			}

			if (txtChallengeVoteCount != null) {
				currentVotes = data.getInt(LIKE_NO);
				txtChallengeVoteCount.setText(String.valueOf(currentVotes));
			}

			// Hide CTA button
			if (ltChallengeCTAButton != null) {
				ltChallengeCTAButton.setVisibility(View.GONE);
			}

			// Set up vote button UI
			if (ltChallengeVoteButton != null) {
				// Update button based on RATED_LIKE field value
				currentVoteStatus = data.getBoolean(RATED_LIKE);
				TintableImageButton btnChallengeProfileVote = (TintableImageButton) view
						.findViewById(R.id.btnChallengeProfileVote);
				// If user has voted this challenge, set ii's voted image
				if (currentVoteStatus) {
					btnChallengeProfileVote.setBackgroundDrawable(getResources().getDrawable(btnVotedResId));
				}
				// Otherwise, set it's un-voted image
				else {
					btnChallengeProfileVote.setBackgroundDrawable(getResources().getDrawable(btnVoteResId));
				}
				// Add event listener to button
				btnChallengeProfileVote.setOnClickListener(this);

				// Enable the layout
				ltChallengeVoteButton.setVisibility(View.VISIBLE);
			}
		}
		// Deal with non-info
		else {
			// Hide votes
			if (txtChallengeVoteCount != null) {
				txtChallengeVoteCount.setVisibility(View.GONE);
			}
			if (txtChallengeVoteText != null) txtChallengeVoteText.setVisibility(View.GONE);
			// Set condition string.
			if (txtChallengeCondition != null) {
				if (data.getBoolean(REPEAT)) {
					txtChallengeCondition.setText(getResources().getString(R.string.txt_challenge_repeatable));
				} else {
					txtChallengeCondition.setText(getResources().getString(R.string.txt_challenge_nonrepeatable));
				}
			}

			// Bind accepts count
			if (txtChallengeAcceptCount != null) {
				currentAccepts = data.getInt(RATINGS);
				txtChallengeAcceptCount.setText(String.valueOf(currentAccepts));
			}

			// Bind claims count
			if (txtChallengeClaimCount != null) {
				currentClaims = data.getInt(CLAIM_NO);
				txtChallengeClaimCount.setText(String.valueOf(currentClaims));
			}

			// Update CTA button for non-info
			updateCTAButton(data, challengeTypeObject, view);

			// Hide vote button
			if (ltChallengeVoteButton != null) {
				ltChallengeVoteButton.setVisibility(View.GONE);
			}
		}

		//Show quiz summary sections question challenges
		if (challengeTypeObject.isOptions()) {
			View ltChallengeProfileQuizSummarySection = view
					.findViewById(R.id.ltChallengeProfileQuizSummarySection);
			if (ltChallengeProfileQuizSummarySection != null) {

				View ltChallengeProfileQuizResultsSection = view
						.findViewById(R.id.ltChallengeProfileQuizResultsSection);
				/*Deal with KEY OR QUIZ */
				if ((challengeTypeObject == ChallengeType.QUIZ || challengeTypeObject == ChallengeType.QUIZREPEAT ||
						challengeTypeObject == ChallengeType.KEY) && ltChallengeProfileQuizResultsSection != null) {
					TextView txtChallengeProfileQuizCorrect = (TextView) view
							.findViewById(R.id.txtChallengeProfileQuizCorrect);
					if (txtChallengeProfileQuizCorrect != null) {
						int correctAnswerNumber = data.getInt(CORRECT_ANSWER_NO);
						txtChallengeProfileQuizCorrect.setText(String.valueOf(correctAnswerNumber));
					}

					if (challengeTypeObject == ChallengeType.QUIZ || challengeTypeObject == ChallengeType.QUIZREPEAT) {
						// Bind the information about challenge answers
						View ltChallengeProfileQuizWrong = view
								.findViewById(R.id.ltChallengeProfileQuizWrong);
						TextView txtChallengeProfileQuizWrong = (TextView) view
								.findViewById(R.id.txtChallengeProfileQuizWrong);
						if (ltChallengeProfileQuizWrong != null && txtChallengeProfileQuizWrong != null) {
							int wrongAnswerNumber = data.getInt(WRONG_ANSWER_NO);
							txtChallengeProfileQuizWrong.setText(String.valueOf(wrongAnswerNumber));
							ltChallengeProfileQuizWrong.setVisibility(View.VISIBLE);
						}
					}
					ltChallengeProfileQuizResultsSection.setVisibility(View.VISIBLE);

					//todo MAY INSTEAD SET GONE FOR KEY AND OTHERS...THEN REMEMBER???
				}

				// Set user progress in quiz challenges
				if (data.getBoolean(CLAIMED)) {
					if (challengeTypeObject == ChallengeType.QUIZ || challengeTypeObject == ChallengeType.QUIZREPEAT) {
						View ltChallengeProfileUserProgress = view
								.findViewById(R.id.lltChallengeProfileUserProgress);
						ImageView imgChallengeProfileUserPhoto = (ImageView) view
								.findViewById(R.id.imgChallengeProfileUserPhoto);
						TextView txtChallengeProfileQuizProgress = (TextView) view
								.findViewById(R.id.txtChallengeProfileQuizProgress);
						if (ltChallengeProfileUserProgress != null) {
							// Bind user photo
							if (imgChallengeProfileUserPhoto != null) {
								DisplayUtil.bindUrlImage(imgChallengeProfileUserPhoto, AppSession
										.curUserPhoto(), 0, getLifecycleActivity());
								imgChallengeProfileUserPhoto.setClipToOutline(true);
							}

							// Bind the message indicating whether challenge has been completed correctly
							if (txtChallengeProfileQuizProgress != null) {
								String currentProgress;
								String correctAnswer = data.getString(CORRECT_ANSWER_TITLE);
								currentProgress = String.format(getResources().getString(R.string.txt_challenge_quiz_progress), correctAnswer);
								boolean isCorrectAnswer = data.getBoolean(CORRECT_ANSWER);
								if (isCorrectAnswer) {
									currentProgress += " " + getResources().getString(R.string.txt_challenge_quiz_correct) + "!";
								} else {
									currentProgress += " " + getResources().getString(R.string.txt_challenge_quiz_wrong) + "!";
								}
								txtChallengeProfileQuizProgress.setText(currentProgress);
								ltChallengeProfileUserProgress.setVisibility(View.VISIBLE);
							}
						}
					}

					if (challengeTypeObject == ChallengeType.PREDICTION || challengeTypeObject == ChallengeType.POLL ||
							challengeTypeObject == ChallengeType.CONFIRMATION) {
						List<MultiMap> quizOptionsList = data.getList(QUIZ_OPTIONS);
						ViewGroup ltChallengeProfileQuizBreakdownSection = (ViewGroup) view.findViewById(R.id.ltChallengeProfileQuizBreakdownSection);

						if (quizOptionsList != null && ltChallengeProfileQuizBreakdownSection != null) {
							for (int i = 0; i < quizOptionsList.size(); i++) {

								MultiMap quizOption = quizOptionsList.get(i);

								String quizOptionsTitle = quizOption.getString(QUIZ_OPTIONS_TITLE);
								String quizOptionsImage = quizOption.getString(QUIZ_OPTIONS_IMAGE);

								String quizOptionAnswerNumber = String.valueOf(quizOption.getInt(QUIZ_OPTIONS_ANSWER_NO));

								boolean quizOptionsAnswered = quizOption.getBoolean(QUIZ_OPTIONS_ANSWERED);

								boolean quizOptionsCorrect = quizOption.getBoolean(QUIZ_OPTIONS_CORRECT);

								// Each option row is inflated straight into the breakdown section,
								// and the row just added is taken as the last child. This only
								// works while nothing else is appended to the section during the
								// loop.
								getLifecycleActivity().getLayoutInflater().inflate(R.layout.quiz_breakdown, ltChallengeProfileQuizBreakdownSection);

								View lastAdded = ltChallengeProfileQuizBreakdownSection.getChildAt(ltChallengeProfileQuizBreakdownSection.getChildCount() - 1);

								if (lastAdded != null) {
									View addedRltQuizBreakdownUserPhoto = view.findViewById(R.id.rltQuizBreakdownUserPhoto);

									TextView txtQuizBreakdownTitle = (TextView) lastAdded.findViewById(R.id.txtQuizBreakdownTitle);

									TextView txtQuizBreakdownCount = (TextView) lastAdded.findViewById(R.id.txtQuizBreakdownCount);

									if (challengeTypeObject == ChallengeType.POLL || challengeTypeObject == ChallengeType.PREDICTION) {
										if (quizOptionsImage != null && !quizOptionsImage.isEmpty()) {
											ImageView imageView = (ImageView) lastAdded.findViewById(R.id.imgOptions);
											imageView.setClipToOutline(true);
											imageView.setVisibility(View.VISIBLE);
											DisplayUtil.bindUrlImage(imageView, quizOptionsImage, 0, getLifecycleActivity());
										}
									}

									if (addedRltQuizBreakdownUserPhoto != null) {
										ImageView imgQuizBreakdownUserPhoto = (ImageView) lastAdded.findViewById(R.id.imgQuizBreakdownUserPhoto);
										ImageView imgQuizBreakdownUserPhotoMask = (ImageView) lastAdded.findViewById(R.id.imgQuizBreakdownUserPhotoMask);
										if (imgQuizBreakdownUserPhoto != null) {
											if (quizOptionsAnswered) {
												DisplayUtil.bindUrlImage(imgQuizBreakdownUserPhoto, AppSession.curUserPhoto(), 0, getLifecycleActivity());
												ImageView imgQuizBreakdownUserPhotoCorrectMask = (ImageView) lastAdded
														.findViewById(R.id.imgQuizBreakdownUserPhotoCorrectMask);
												if (quizOptionsCorrect && imgQuizBreakdownUserPhotoCorrectMask != null) {
													imgQuizBreakdownUserPhotoCorrectMask.setVisibility(View.VISIBLE);
												}
											} else {
												imgQuizBreakdownUserPhoto.setVisibility(View.INVISIBLE);
												imgQuizBreakdownUserPhotoMask.setVisibility(View.INVISIBLE);
											}
										}
										//todo, examine state correctIndex changes
										// Hide the correct icon in Polls
										if (!quizOptionsCorrect || challengeTypeObject == ChallengeType.POLL) {
											ImageView imgQuizBreakdownCorrect = (ImageView) lastAdded.findViewById(R.id.imgQuizBreakdownCorrect);
											if (imgQuizBreakdownCorrect != null) {
												imgQuizBreakdownCorrect.setVisibility(View.INVISIBLE);
											}
										}
										if (quizOptionsCorrect && quizOptionsAnswered) {
											ImageView imgQuizBreakdownUserPhotoCorrectMask = (ImageView) lastAdded
													.findViewById(R.id
															.imgQuizBreakdownUserPhotoCorrectMask);
											if (imgQuizBreakdownUserPhotoCorrectMask != null) {
												imgQuizBreakdownUserPhotoCorrectMask.setVisibility(View
														.VISIBLE);
											}
										}
									}
									//todo, at this point onscreen change if users has answered quickly?

									if (txtQuizBreakdownTitle != null) {
										txtQuizBreakdownTitle.setText(quizOptionsTitle);
									}

									if (txtQuizBreakdownCount != null) {
										txtQuizBreakdownCount.setText(quizOptionAnswerNumber);
									}
								}
							}
							ltChallengeProfileQuizBreakdownSection.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			ltChallengeProfileQuizSummarySection.setVisibility(View.VISIBLE);
		}

		// Show completion message
		if (data.getBoolean(CLAIMED) && !TextUtils.isEmpty(data.getString(COMPLETION_MESSAGE))) {
			View ltChallengeProfileCompletionMessageSection = view
					.findViewById(R.id.ltChallengeProfileCompletionMessageSection);
			TextView txtChallengeProfileCompletionMessage = (TextView) view
					.findViewById(R.id.txtChallengeProfileCompletionMessage);
			if (ltChallengeProfileCompletionMessageSection != null
					&& txtChallengeProfileCompletionMessage != null) {
				TextUtil.setLinkableText(txtChallengeProfileCompletionMessage, data
						.getString(COMPLETION_MESSAGE));
				ltChallengeProfileCompletionMessageSection.setVisibility(View.VISIBLE);
			}
		}

		// Display location for challenges if it has Google Map
		if (App.isMapsEnabled() && !TextUtils.isEmpty(data.getString(LATITUDE)) && !TextUtils.isEmpty(data
				.getString(LONGITUDE))) {
			View ltChallengeProfileLocationSection = view.findViewById(R.id.ltChallengeProfileLocationSection);
			if (ltChallengeProfileLocationSection != null) {
				SupportMapFragment locationMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id
						.frgChallengeProfileLocation);
				latitude = data.getString(LATITUDE);
				longitude = data.getString(LONGITUDE);
				if (locationMap != null && locationMap.getView() != null) {
					locationMap.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							// These parse the coordinate strings checked above, and the marker is
							// placed at zoom level 18.
							double lat = Double.parseDouble(latitude);
							double lng = Double.parseDouble(longitude);
							LatLng location = new LatLng(lat, lng);
							googleMap.addMarker(new MarkerOptions().position(location));
							googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
						}
					});
				}
				// Show layout that contains the location map
				ltChallengeProfileLocationSection.setVisibility(View.VISIBLE);
				// Add click listener to location overlay to allow user go to map view page
				View locationOverlay = view.findViewById(R.id.ltChallengeProfileLocationOverlay);
				if (locationOverlay != null) {
					locationOverlay.setOnClickListener(this);
				}
			}
		}

		/*Handling of submissions for all except info*/

		// Bind image preview of all completed of this challenge
		if (challengeTypeObject != ChallengeType.INFO) {
			View ltChallengeProfileSubmissionsSection = view
					.findViewById(R.id.ltChallengeProfileSubmissionsSection);
			if (ltChallengeProfileSubmissionsSection != null) {
				int claims = data.getInt(CLAIM_NO);
				// Multi-field challenges never show photo previews, but the submissions section
				// itself is still shown and clickable.
				if (challengeTypeObject != ChallengeType.MULTIFIELD && claims > 0) {
					View ltChallengeProfileSubmissionsPreviewImages = view
							.findViewById(R.id.ltChallengeProfileSubmissionsPreviewImages);
					List<MultiMap> claimPhotos = data.getList(CLAIM_PHOTOS);
					if (claimPhotos != null && claimPhotos.size() > 0) {
						ImageView[] imaegPreviews = new ImageView[] { (ImageView) view
								.findViewById(R.id.imgChallengeProfileClaimPreview1),
								(ImageView) view
										.findViewById(R.id.imgChallengeProfileClaimPreview2),
								(ImageView) view
										.findViewById(R.id.imgChallengeProfileClaimPreview3) };
						// At most three claim photos are previewed, one per preview view. An entry
						// with an empty small-photo URL leaves its preview unbound.
						for (int i = 0, imax = Math.min(claimPhotos.size(), 3); i < imax; i++) {
							MultiMap claimPhoto = claimPhotos.get(i);
							String url = claimPhoto.getString(CLAIM_PHOTOS_PHOTO_SML);
							// Bind to image preview
							if (!TextUtils.isEmpty(url)) {
								DisplayUtil.bindUrlImage(imaegPreviews[i], url, 0, getLifecycleActivity());
							}
						}

						ltChallengeProfileSubmissionsPreviewImages.setVisibility(View.VISIBLE);
					}
				}

				ltChallengeProfileSubmissionsSection.setVisibility(View.VISIBLE);
				ltChallengeProfileSubmissionsSection.setOnClickListener(this);
			}
		}

		/*Handling of viewing quizz solution for keys and quizzes */

		if (challengeTypeObject == ChallengeType.KEY) {
			// Set user progress for key challenges
			if (data.getBoolean(CLAIMED)) {
				View ltChallengeProfileQuizSummarySection = view
						.findViewById(R.id.ltChallengeProfileQuizSummarySection);

				View ltChallengeProfileUserProgress = view
						.findViewById(R.id.lltChallengeProfileUserProgress);
				ImageView imgChallengeProfileUserPhoto = (ImageView) view
						.findViewById(R.id.imgChallengeProfileUserPhoto);
				TextView txtChallengeProfileQuizProgress = (TextView) view
						.findViewById(R.id.txtChallengeProfileQuizProgress);
				if (ltChallengeProfileUserProgress != null) {
					// Bind user photo
					if (imgChallengeProfileUserPhoto != null) {
						DisplayUtil.bindUrlImage(imgChallengeProfileUserPhoto, AppSession
								.curUserPhoto(), R.drawable.placeholder_user_avatar, getLifecycleActivity());
					}

					// Bind the message indicating whether challenge has been completed correctly
					if (txtChallengeProfileQuizProgress != null) {
						String currentProgress;
						String correctAnswer = data.getString(CORRECT_ANSWER_TITLE);
						currentProgress = String.format(getResources().getString(R.string.txt_challenge_quiz_progress), correctAnswer);
						boolean isCorrectAnswer = data.getBoolean(CORRECT_ANSWER);
						if (isCorrectAnswer) {
							currentProgress += " " + getResources().getString(R.string.txt_challenge_quiz_correct) + "!";
						} else {
							currentProgress += " " + getResources().getString(R.string.txt_challenge_quiz_wrong) + "!";
						}
						txtChallengeProfileQuizProgress.setText(currentProgress);
						ltChallengeProfileUserProgress.setVisibility(View.VISIBLE);
						ltChallengeProfileQuizSummarySection.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (data.getBoolean(CLAIMED)) {
			// Hide question challenge summary section if it has been completed
			if (!challengeTypeObject.isOptions()) {
				View ltChallengeProfileQuizSummarySection = view
						.findViewById(R.id.ltChallengeProfileQuizSummarySection);
				// This hides the summary section for completed non-option types. For option types
				// other than quizzes, only the user progress row is hidden.
				ltChallengeProfileQuizSummarySection.setVisibility(View.GONE);
			} else if (challengeTypeObject != ChallengeType.QUIZREPEAT && challengeTypeObject != ChallengeType.QUIZ) {
				// Hide user progress for non-quiz question challenge
				View ltChallengeProfileUserProgress = view
						.findViewById(R.id.lltChallengeProfileUserProgress);
				ltChallengeProfileUserProgress.setVisibility(View.GONE);
			}
		}

		// Show my submissions
		if (challengeTypeObject != ChallengeType.INFO) {
			View ltChallengeProfileMySubmissionsSection = view
					.findViewById(R.id.ltChallengeProfileMySubmissionsSection);
			ltChallengeProfileMySubmissionsSection.setVisibility(View.VISIBLE);
			ltChallengeProfileMySubmissionsSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle(APIConnector
							.ListScope.CHALLENGE, objectId, APIConnector.ListScope.USER, AppSession.curUserId(), false, false, false));
				}
			});
		}

		//todo fix if we want to use
		nextChallengeId = data.getInt(NEXT_CHALLENGE);
		prevChallengeId = data.getInt(PREV_CHALLENGE);

		ImageView ivNextChallenge = (ImageView) view.findViewById(R.id.ivNextChallenge);
		ImageView ivPrevChallenge = (ImageView) view.findViewById(R.id.ivPrevChallenge);

		// Only show next/previous buttons if there is a valid challenge id
		if (nextChallengeId != 0) {
			ivNextChallenge.setOnClickListener(this);
		} else {
			ivNextChallenge.setVisibility(View.GONE);
		}
		if (prevChallengeId != 0) {
			ivPrevChallenge.setOnClickListener(this);
		} else {
			ivPrevChallenge.setVisibility(View.GONE);
		}

		// Add click listener to challenge profile menu button
		final ImageButton btnChallengeProfileMenu = (ImageButton) view.findViewById(R.id.btnChallengeProfileOverflow);
		btnChallengeProfileMenu.setOnClickListener(this);

		// Set watermark
		if (App.isWatermarkEnabled()) {

			TextView watermark = (TextView) view.findViewById(R.id.watermark);
			if (watermark != null) {
				watermark.setText(String.format(getResources().getString(R.string.txt_watermark), App.getActiveSession().getUserId()));
				watermark.setVisibility(View.VISIBLE);
			}
		}
		// The options menu is rebuilt after binding, because the media group's visibility depends
		// on embedMedia, which is set during population.
		parent.supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_challenge_media_expand, menu);
		menu.setGroupVisible(R.id.mnuGrp_menu_challenge_share, C.optionsMenu.allowSharing);
		menu.setGroupVisible(R.id.mnuGrp_menu_challenge_media, embedMedia != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Sanity check

		if (data == null) {
			return false;
		}


		// Get challenge bookmark status and ID
		int itemId = item.getItemId();

		String challengeId = data.getString(ID);

		boolean bookmarked = data.getBoolean(BOOKMARKED);

		switch (itemId) {
		// Handle challenge bookmark/unbookmark
		case R.id.option_challenge_bookmark:
		case R.id.option_challenge_unbookmark:
			// Change challenge bookmark status
			bookmark(bookmarked, objectId);
			parent.supportInvalidateOptionsMenu();
			break;
			case R.id.option_challenge_expand_media:
				Bundle bundle = new Bundle();
				// PDF media is opened through the Google Docs viewer, the same wrapping loadPdf
				// uses. Other media is opened from its URL unchanged.
				String urlMedia = !mediaIsPdf ? embedMedia : "https://docs.google.com/gview?embedded=true&url="
						+ Uri.encode(embedMedia);
				bundle.putString("title", "Embedded Media");
				bundle.putBoolean("ISVIDEO", mediaIsVideo);
				// Only local videos ask the popup to send the authorization header, matching the
				// header added in loadVideoorWeb.
				if (mediaIsLocalVideo) bundle.putBoolean("useAuthorizationHeader", true);
				bundle.putBoolean("ISPDF", mediaIsPdf);
				bundle.putBoolean("ISCHALLENGEIMAGE", !mediaIsVideo && !mediaIsPdf);
				bundle.putBoolean("showActionBar", true);
				bundle.putString("url", urlMedia);
				// Fire go to activity
				gotoActivity(PopupWebviewActivity.class, bundle);


			break;
		// Handle challenge friend
		case R.id.option_challenge_friend:
			challengeFriend();
			break;
		// Handle challenge report
		case R.id.option_challenge_report:
			// Set up report title & report url
			challengeReport(challengeId);
			break;
		case R.id.option_challenge_share:
			// Set up share title, type, id, send sharing intent

			startActivity(Intent.createChooser(ShareUtil.createShareIntent(data.getString(TITLE),
					URLHandlerActivity.WebLinkType.CHALLENGE_PROFILE, challengeId), getString(R.string.txt_sharing_challenge_chooser)));
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Use the specifid ChallengeType to update the CTA (Call To Action) button
	 *
	 * @param data The data that represents a challenge profile.
	 * @param type The ChallengeType.
	 */
	private void updateCTAButton(MultiMap data, ChallengeType type) {
		updateCTAButton(data, type, null);
	}

	/**
	 * Use the specified ChallengeType to update the CTA (Call To Action) button.
	 *
	 * @param data The data that represents a challenge profile.
	 * @param type The ChallengeType.
	 */
	private void updateCTAButton(MultiMap data, ChallengeType type, View view) {
		if (data == null) {
			return;
		}
		if (view == null) view = getView();
		if (view == null) {
			return;
		}
		// Get and show CTA button area
		View ltChallengeProfileCTAButton = view.findViewById(R.id.ltChallengeProfileCTAButton);
		if (ltChallengeProfileCTAButton != null) {
			// Hide the area by default
			ltChallengeProfileCTAButton.setVisibility(View.GONE);

			// Check challenge type
			if (type.isClaimable()) {
				ltChallengeProfileCTAButton.setVisibility(View.VISIBLE);
				// Set up components
				TextView btnChallengeProfileAccept = (TextView) view.findViewById(R.id.btnChallengeProfileAccept);
				TextView btnChallengeProfileClaim = (TextView) view.findViewById(R.id.btnChallengeProfileClaim);
				TextView btnChallengeProfileExpired = (TextView) view.findViewById(R.id.btnChallengeProfileExpired);

				btnChallengeProfileAccept.setOnClickListener(this);
				btnChallengeProfileClaim.setOnClickListener(this);

				// Check if components are ill-shaped
				if (btnChallengeProfileAccept == null || btnChallengeProfileClaim == null || btnChallengeProfileExpired == null) {

					return;
				}

				// Reset state of the buttons
				btnChallengeProfileAccept.setVisibility(View.GONE);
				btnChallengeProfileClaim.setVisibility(View.GONE);
				btnChallengeProfileClaim.setEnabled(true);
				btnChallengeProfileExpired.setVisibility(View.GONE);
				// Update content for accept/claim button
				btnChallengeProfileClaim.setText(R.string.txt_challenge_btn_claim_challenge);
				// Check if user has accepted the challenge (in case of non-info, repeat question challenges), and display proper button accordingly
				if (!data.getBoolean(EXPIRED)) {
					if (!data.getBoolean(ACCEPTED)) {
						btnChallengeProfileAccept.setVisibility(View.VISIBLE);
					} else {
						btnChallengeProfileClaim.setVisibility(View.VISIBLE);
					}
					// Disable completed challengeQuizRepeat
					if (data.getBoolean(CLAIMED)) {
						btnChallengeProfileClaim.setText(R.string.txt_challenge_btn_challenge_completed);
						btnChallengeProfileClaim.setEnabled(false);
					}
				}
				// Set up the button to state "Expired"
				else {
					btnChallengeProfileExpired.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Allocate storage for data
		int id = view.getId();
		switch (id) {
		// Handle the events on information section

		case R.id.btnChallengeProfileOverflow:
			Context dialogContext = getContext(); // of calling Activity
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			menuListItem = getMenuList();
			ListAdapter listAdapter = new ArrayAdapter<>(dialogContext, R.layout.generic_list_item, menuListItem);
			// set adapter to builder
			builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Compare selected item to challenge options array, and fire corresponding methods
					if (menuListItem[item].equals(getResources().getString(R.string.option_challenge_unbookmark))) {
						bookmark(true, objectId);
					} else if (menuListItem[item].equals(getResources().getString(R.string.option_challenge_bookmark))) {
						bookmark(false, objectId);
					} else if (menuListItem[item].equals(getResources().getString(R.string.option_challenge_friend))) {
						challengeFriend();
					} else if (menuListItem[item].equals(getResources().getString(R.string.option_challenge_expand_browser))) {
						openBrowser();
					} else if (menuListItem[item].equals(getResources().getString(R.string.report_challenge))) {
						challengeReport(objectId);
					}
				}
			});
			builder.show();
			break;




		// Handle the event of commenting on a challenge
		case R.id.btnChallengeProfileComment:
			gotoActivity(CommentListActivity.class, CommentListActivity.generateParameterBundle
					(APIConnector.ListScope.CHALLENGE, objectId));
			break;

		// Handle the event of voting a challenge
		case R.id.btnChallengeProfileVote:
			// The vote button is hidden until the vote result arrives so a second tap cannot send
			// a second request. setChallengeVoted makes it visible again on both success and
			// failure.
			hideVoteButton();
			App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_vote_start);
			vch = new VoteChallengeHandler(this, view.getRootView());
			new API(vch, getStringArray(R.array.projection_vote)).doVote(getString(R.string.type_challenge),
					objectId);
			break;

		// Handle the event of opening image preview
		case R.id.imgChallengeProfile:
			if (data != null) {
				gotoActivity(MediaPreviewActivity.class, new MediaPreviewActivity.ParameterBundleBuilder(data.getString(IMG_LRG)).mediaType
						(MediaPreviewActivity.MediaPreviewType.IMAGE).build());
			}
			break;

		case R.id.ivNextChallenge:
			gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(String.valueOf(nextChallengeId)));
			// The current screen is finished after opening the neighbour, so moving through
			// challenges does not stack profile activities.
			parent.finish();
			break;

		case R.id.ivPrevChallenge:
			gotoActivity(ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle(String.valueOf(prevChallengeId)));
			parent.finish();
			break;
		// Handle the event of opening map overlay
		case R.id.ltChallengeProfileLocationOverlay:
			gotoActivity(MapViewActivity.class, MapViewActivity.generateParameterBundle(objectId, latitude,
					longitude));
			break;

		// Handle the event of viewing my completions
		case R.id.ltChallengeProfileMySubmissionsSection:
			gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle
					(APIConnector.ListScope.USER, objectId));
			break;

		// Handle the event of viewing all completions
		case R.id.ltChallengeProfileSubmissionsSection:
			gotoActivity(CompletionListActivity.class, CompletionListActivity.generateParameterBundle
					(APIConnector.ListScope.CHALLENGE, objectId));
			break;

		// Handle the accept/complete button click
		case R.id.btnChallengeProfileClaim:
		case R.id.btnChallengeProfileAccept:
			if (challengeTypeObject == ChallengeType.API) {
				// NOTE HERE THAT WE CREATE THE DIALOG ON getActivity OF FRAGMENT AND NOT JUST this
				new AlertDialog.Builder(getLifecycleActivity())
						.setTitle(getResources().getString(R.string.dialog_challenge_claim_api_title))
						.setMessage(getResources().getString(R.string.dialog_challenge_claim_api))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				break;
			}

			// Check if this is admin to claim challenge. If it is, display dialog and return
			if (data.getBoolean(ADMIN_TO_CLAIM)) {
				new AlertDialog.Builder(getLifecycleActivity())
						.setTitle(getResources().getString(R.string.dialog_challenge_claim_admin_only_title))
						.setIcon(R.drawable.launcher)
						.setMessage(getResources().getString(R.string.dialog_challenge_claim_admin_only))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				break;
			}

			// Set challenge as accepted if this is accept button
			if (id == R.id.btnChallengeProfileAccept) {
				App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_accept_start);
				new API(new EventTrackingHandler(R.string.analytics_key_event_challenge_accept_finish), new
						String[0]).doAccept(objectId);

				setChallengeAccepted();
			}

			if (challengeTypeObject == ChallengeType.QR) {

				// 452 and 451 are the request codes for the QR scanner and the completion screen.
				// Whatever handles the activity results must use the same values.
				gotoActivity(QrScannerActivity.class, QrScannerActivity.generateParameterBundle(-1, objectId),
						true, 452);
			} else {
				// Otherwise, fire complete challenge activity
				gotoActivity(CompleteChallengeActivity.class,
						new CompleteChallengeActivity.BundleBuilder(objectId).title(challengeTitle)
								.image(!TextUtils.isEmpty(data.getString(IMG_LRG)) ? data.getString(IMG_LRG) : data.getString(IMG_MED))
								.footnote(challengeFootnote).quizMultiSelect
										(quizMultiSelect).quizOptions(quizOptions).multiFields(multiFields).type
										(challengeTypeObject)
								.medias(medias).noPhoto(noPhoto).videoLimit(videoLimit).privateClaim
										(privateClaim)
								.build(), true, CompleteChallengeActivity.CLAIM_INTENT);
			}

			break;
		}
	}

	/*Report challenge*/
	private void challengeReport(String challengeId) {
		Bundle bundle = new Bundle();
		bundle.putString("title", "New Enquiry");
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put(getString(R.string.web_url_param_enquiry_type),
				getString(R.string.web_report_challenge_enquiry_type));
		paramsMap.put(getString(R.string.web_url_param_bundle_id), App.getBundleId());
		paramsMap.put(getString(R.string.web_url_param_object_id), challengeId);
		String urlWebform = URLUtil.buildUrl(getString(R.string.web_url_https), getString(R.string
				.web_url_domain), getString(R.string.web_url_action_new_enquiry), paramsMap);
		bundle.putBoolean("showActionBar", true);
		bundle.putBoolean("useAuthorizationHeader", true);
		bundle.putString("url", urlWebform);
		LogUtil.log("Report URL", urlWebform);

		// Fire go to activity
		gotoActivity(PopupWebviewActivity.class, bundle);
	}

	/*Challenge referral*/
	private void challengeFriend() {
		Bundle bundle = new Bundle();
		String url = challengeReferral;
		bundle.putString("title", getResources().getString(R.string.option_challenge_friend));
		bundle.putString("url", url);
		bundle.putBoolean("showActionBar", true);
		bundle.putBoolean("useAuthorizationHeader", true);
		// Fire go to activity
		gotoActivity(PopupWebviewActivity.class, bundle);
	}

	/*Bookmark challenge*/
	private void bookmark(boolean bookmarked, String challengeId) {
		// WE NEED TO FILL IN THE UI NOTIFICATION CHANGE!!!!!
		// Deal with bookmark
		boolean bookmark = !bookmarked;
		// Will bookmark
		App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_bookmark_start);
		new API(new EventTrackingHandler(R.string.analytics_key_event_challenge_bookmark_finish), new
				String[0]).doBookmark(challengeId, bookmark);

		// The bookmark state is flipped locally right away, so the next menu shows the opposite
		// option. This does not wait for the server to confirm.
		data.putBoolean(BOOKMARKED, bookmark);
	}

	private void openBrowser() {
		// Open URL in browser
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(embedMedia)));
	}

	/*Creates a menu with users actions according to bookmarks and presence of embedded links*/
	private String[] getMenuList() {
		List<String> optionsMenu = new ArrayList<>();
		// The bookmark and unbookmark options are mutually exclusive, and both are offered only
		// when bookmarks are allowed and data is loaded.
		if (C.optionsMenu.allowBookmarks && data != null && data.getBoolean(BOOKMARKED)) {

			optionsMenu.add(getResources().getString(R.string.option_challenge_unbookmark));
		}
		if (C.optionsMenu.allowBookmarks && data != null && !data.getBoolean(BOOKMARKED)) {
			optionsMenu.add(getResources().getString(R.string.option_challenge_bookmark));
		}
		if (challengeReferral != null) {
			optionsMenu.add(getResources().getString(R.string.option_challenge_friend));
		}
		//Option to expand in browser
		if (embedMedia != null && getResources().getBoolean(R.bool.setting_challenge_show_open_browser)) {
			optionsMenu.add(getResources().getString(R.string.option_challenge_expand_browser));
		}
		// The report option is always the last entry, so the menu is never empty.
		optionsMenu.add(getResources().getString(R.string.report_challenge));
		return optionsMenu.toArray(new String[0]);
	}

	private void populateDataFromDataMap() {

		// Get Challenge object through "challengeTypeEnum" if it was previously placed into the map, otherwise resolve and store it
		this.challengeTypeObject = (ChallengeType) data.get("challengeTypeEnum");
		if (challengeTypeObject == null) {
			challengeTypeObject = ChallengeType.from(data.getInt(CHALLENGE_TYPE_ID),
					data.getBoolean(PHOTO_ONLY), data.getBoolean(CONFIRMATION));
			data.put("challengeTypeEnum", challengeTypeObject);
		}

		// Get points
		noPhoto = data.getBoolean(NO_PHOTO);
		// The ternary condition is the whole OR expression. The server value is used when the map
		// has a POINTS key, and also for the four listed types even when the key is missing, in
		// which case getInt supplies its own fallback. Every other type without POINTS gets
		// R.integer.setting_challenge_default_points.
		this.challengePoints = data.containsKey(POINTS) || (challengeTypeObject == ChallengeType.PERSONALITY_QUIZ ||
				challengeTypeObject == ChallengeType
				.MULTIFIELD || challengeTypeObject == ChallengeType.MULTIFIELD_PHOTO || challengeTypeObject == ChallengeType.API) ? data.getInt(POINTS) : getResources().getInteger(R.integer.setting_challenge_default_points);

		// Get title
		this.challengeTitle = data.getString(TITLE);

		// Get footnote
		this.challengeFootnote = data.getString(FOOTNOTE);

		// Get options
		quizMultiSelect = data.getBoolean(QUIZ_MULTI_SELECT);
		quizOptions = data.getList(QUIZ_OPTIONS);
		// Multifields

		multiFields = data.getList(FIELDS);
		// Get number of videos to record
		videoLimit = data.getInt(VIDEO_LIMIT);

		//get attached medias
		// Get list of medias
		medias = data.getList(MEDIAS);
		/*Find the origin of the media*/
		if (medias != null && medias.size() > 0) {
			// Only the first entry of the media list drives the embedded player. Any further
			// entries are passed on to the completion screen through medias but are never shown
			// here.
			MultiMap multiMap = medias.get(0);
			if (multiMap != null) {
				mediaType = multiMap.getString(MEDIAS_TYPE, true);
				embedMedia = multiMap.getString(MEDIAS_URL);
				// If embed script contains .pdf
				mediaIsPdf = (mediaType != null &&
						mediaType.toLowerCase()
						.equals(MEDIA_TYPE_PDF)) ||
						(embedMedia != null && embedMedia.toLowerCase().contains(".pdf"));
				// Should not open this as site, but within webview
				if (!mediaIsPdf && mediaType.toLowerCase()
						.equals(MEDIA_TYPE_WEBSITE)) {
					embedMedia = null;
				}

				if (mediaType != null && embedMedia != null) {
					// If embed is a Vimeo link, use the Vimeo player URL
					if (mediaType.toLowerCase()
							.equals(MEDIA_TYPE_VIMEO) || embedMedia.contains("https://vimeo.com")) {
						embedMedia = "https://player.vimeo.com/video/" + embedMedia.substring(embedMedia.lastIndexOf('/') + 1);
						multiMap.putString(MEDIAS_URL, embedMedia);
					}

					if (mediaType.toLowerCase().equals(MEDIA_TYPE_LOCAL)) {
						//Not matching domains then its a video record
						if (!embedMedia.contains(C.connection.url.domain)) {
							embedMedia = C.connection.url.webdomain + embedMedia;
						}
						// Keep a copy of the url without the square display option
						if (embedMedia.contains("display=square")) {
							// This strips the display=square parameter together with the '?' or
							// '&' before it. For example "v.mp4?id=1&display=square" becomes
							// "v.mp4?id=1". When the parameter is absent, the field is reset to
							// null so a value from an earlier load cannot remain.
							embedMediaNonSquare = embedMedia.replaceAll("([&?])" + "display=square", "");
						} else {
							embedMediaNonSquare = null;
						}
						// The possibly prefixed URL is stored back into the map, so later readers
						// of MEDIAS_URL get the absolute form.
						multiMap.putString(MEDIAS_URL, embedMedia);
					}
				}
			}
		}
		// Get image
		String imgLrg = data.getString(IMG_LRG);
		String imgMed = data.getString(IMG_MED);
		// The medium image is preferred, but only when a large one exists. For large="L" and
		// medium="M" the result is "M". For large="L" and medium empty it is "L". When large is
		// empty the result is null even if a medium image is present, and null later selects the
		// placeholder drawable.
		this.challengeImage = !TextUtils.isEmpty(imgLrg) ? (!TextUtils.isEmpty(imgMed) ? imgMed : imgLrg) : null;
	}

	// Hide vote CTA button. This button needs to be hidden only when the vote is triggered.
	public void hideVoteButton() {
		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		// Hide the button
		view.findViewById(R.id.btnChallengeProfileVote).setVisibility(View.INVISIBLE);
	}

	// Handles challenge voting, which is only for INFO challenge type
	public void setChallengeVoted(boolean voted) {
		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		if (voted) {
			ImageButton votedButton = (ImageButton) view.findViewById(R.id.btnChallengeProfileVote);
			TextView txtChallengeVoteCount = (TextView) view.findViewById(R.id.txtChallengeProfileVotesCount);
			// The vote call toggles the vote, so a successful response flips the local status and
			// moves the count by one in the matching direction. For example, 7 votes with the
			// challenge not yet voted becomes 7 → 8 and the voted image. Calling this with false
			// only restores the button.
			currentVoteStatus = !currentVoteStatus;
			if (currentVoteStatus) {
				votedButton.setBackgroundDrawable(getResources().getDrawable(btnVotedResId));
				currentVotes++;
			} else {
				votedButton.setBackgroundDrawable(getResources().getDrawable(btnVoteResId));
				currentVotes--;
			}

			txtChallengeVoteCount.setText(String.valueOf(currentVotes));
			raiseVoteCompleteEvent();
		}
		// This runs whether or not the vote succeeded, undoing hideVoteButton.
		view.findViewById(R.id.btnChallengeProfileVote).setVisibility(View.VISIBLE);
	}

	// Handles challenge accepting
	public void setChallengeAccepted() {
		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		// Hide "Accept" button and display "Complete" button
		TextView btnChallengeProfileAccept = (TextView) view
				.findViewById(R.id.btnChallengeProfileAccept);
		TextView btnChallengeProfileClaim = (TextView) view.findViewById(R.id.btnChallengeProfileClaim);
		if (btnChallengeProfileAccept != null) {
			btnChallengeProfileAccept.setVisibility(View.GONE);
		}
		if (btnChallengeProfileClaim != null) {
			btnChallengeProfileClaim.setVisibility(View.VISIBLE);
		}

		// Increment accept count
		TextView txtChallengeProfileAcceptsCount = (TextView) view
				.findViewById(R.id.txtChallengeProfileAcceptsCount);
		// The shown value is currentAccepts + 1, but the field itself is not incremented. Repeated
		// calls therefore keep showing the same number, such as 5 → 6 each time.
		txtChallengeProfileAcceptsCount.setText(String.valueOf(currentAccepts + 1));
	}

	// Handles challenge claiming
	public void setChallengeClaimed() {
		// Kept in data too, as updateCTAButton rebuilds the buttons from it
		if (data != null) {
			data.putBoolean(ACCEPTED, true);
			data.putBoolean(CLAIMED, true);
		}
		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		// Change the text/color of Complete button so that it implies the completion of challenge, and disable it so user can not click it again
		Button btnChallengeProfileClaim = (Button) view.findViewById(R.id.btnChallengeProfileClaim);
		btnChallengeProfileClaim.setText(R.string.txt_challenge_btn_challenge_completed);
		btnChallengeProfileClaim.setEnabled(false);

		// Increment claim count
		TextView txtChallengeProfileClaimsCount = (TextView) view
				.findViewById(R.id.txtChallengeProfileClaimsCount);
		// Like the accept count, this displays currentClaims + 1 without storing it.
		txtChallengeProfileClaimsCount.setText(String.valueOf(currentClaims + 1));
	}

	/**
	 * Method to set whether the challenge has expired.
	 * <p>
	 * If it is set to {@code true}, re-draw the CTA button to "Expired" button. Every time a challenge has been completed, despite whether it is expired or not, the body of its
	 * data must be updated because the value for claim count has been changed. This method is able to set the status of challenge and update the CTA button to reflect that change.
	 *
	 * @param expired {@code boolean} specifying if this challenge should be set
	 *                to expired.
	 */
	public void setChallengeExpired(boolean expired) {
		// Sanity check
		if (data == null) {
			return;
		}
		data.putBoolean(EXPIRED, expired);
		updateCTAButton(data, challengeTypeObject);
	}

	public void updateCommentCount() {
		// Sanity check
		View view = getView();
		if (view == null) {
			return;
		}
		TextView txtChallengeProfileCommentsCount = (TextView) view
				.findViewById(R.id.txtChallengeProfileCommentsCount);
		txtChallengeProfileCommentsCount.setText(String.valueOf(++currentComments));
	}

	public void subscribeToEvents() {
		// Subscribe to receive challenge complete events
		LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).subscribe(ChallengeCompleteEvent
				.class, challengeCompleteEventReceiver);
		LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).subscribe(CommentCompleteEvent.class,
				challengeCommentCompleteEventReceiver);
	}

	public void unsubscribeFromEvents() {
		LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).unsubscribe
				(challengeCompleteEventReceiver);
		LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).unsubscribe
				(challengeCommentCompleteEventReceiver);
	}

	private void raiseVoteCompleteEvent() {
		ChallengeVoteCompleteEvent event = new ChallengeVoteCompleteEvent(objectId);
		LocalEventBus.getInstance(getLifecycleActivity().getApplicationContext()).raiseEvent(event);
	}

	@Override
	public void onResume() {
		isPaused = false;
		// Loads video for youtube ,other embedded media
		if (!mediaIsPdf) loadMedia();
		super.onResume();
		// This is set after super.onResume(). A ChallengeCompleteEvent received while the fragment
		// is away sets it to false, and resuming turns automatic fetching back on for the next
		// cycle.
		fetchNow = true;
	}

	@Override
	public void onPause() {
		isPaused = true;
		// Make sure YouTube and other embedded medias stop playing
		// Pdf cannot run in background
		if (!mediaIsPdf && webChallengeMedia != null) {
			// Loading about:blank is what stops audio and video from continuing to play while the
			// fragment is paused. The cache is cleared in both cases.
			webChallengeMedia.loadUrl("about:blank");
		}
		if (webChallengeMedia != null) {
			webChallengeMedia.clearCache(true);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The receivers were subscribed in onCreateView, so they are unsubscribed here to keep the
		// event bus from holding them after the fragment is gone.
		unsubscribeFromEvents();
		if (webChallengeMedia != null) {
			((RelativeLayout) webChallengeMedia.getParent()).removeView(webChallengeMedia);
			webChallengeMedia.destroy();
		}
		// This tells the vote handler that the fragment is being torn down, so it can drop pending
		// work for it.
		if (vch != null) {
			vch.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Only a ChallengeProfileActivity parent can mark this challenge as a bonus challenge. Any
	 * other parent means false.
	 */
	private boolean isBonusChallenge() {
		return (parent instanceof ChallengeProfileActivity) && ((ChallengeProfileActivity) parent)
				.isBonusChallenge();
	}

	@Override
	public void handleAPIError(int code, String message) {
		// For a bonus challenge, HTTP 500 is read as "no bonus challenge available". The user sees
		// a toast and the screen closes instead of getting the generic error handling.
		if (isBonusChallenge() && code == 500) {
			// This is a 'Bonus Challenge' that is not available.
			App.toastMsg(getString(R.string.txt_failure_unavailable_bonuschallenge));
			parent.finish();
		}
		// If this is a locked challenge handle the failure and close this fragment
		else if (message.contains("lock")) {
			parent.finish();
			App.toastMsg(message);
		}
		else {
			super.handleAPIError(code, message);
		}
	}

	private void loadGif(String url) {

		APIConnector.httpRequest(url, null, false, new HttpTasker.HttpResponseListener<byte[]>() {
			@Override
			public Class<byte[]> getResponseType() {
				return byte[].class;
			}

			@Override
			public void onHttpResponse(byte[] response, Exception exception) {

			}
		}, null);
	}

	/*Handles arrangement of media */
	private void loadMedia() {
		if (mediaIsPdf) {
			loadPdf();
		} else {
			loadVideoorWeb();
		}
	}

	private void loadVideoorWeb() {
		if (webChallengeMedia != null) {
			if (TextUtils.isEmpty(embedMedia)) {
				return;
			}

			HashMap<String, String> extraHeaders = null;
			// Vimeo, local and YouTube links mark the media as video. The expand-media option
			// reads mediaIsVideo, so this flag is only set once the media has been loaded at least
			// once.
			if (mediaType.toLowerCase().equals(MEDIA_TYPE_VIMEO) || embedMedia.contains("https://vimeo.com")
					|| mediaType.toLowerCase().equals(MEDIA_TYPE_LOCAL) || embedMedia.contains("youtube")) {
				mediaIsVideo = true;

				// Insert Authorization header for local videos only
				if (mediaType.toLowerCase().equals(MEDIA_TYPE_LOCAL)) {
					mediaIsLocalVideo = true;
					String authHeader = "Bearer " + AppSession.curSessionKey();
					extraHeaders = new HashMap<>();
					extraHeaders.put("Authorization", authHeader);
				}
			}
			/*Correct images from phone highly zoomed in*/
			if (embedMedia.toLowerCase().contains(".jpg") || embedMedia.toLowerCase()
					.contains(".jpeg") || embedMedia.toLowerCase().contains(".png")) {
				webChallengeMedia.getSettings().setLoadWithOverviewMode(true);
				webChallengeMedia.getSettings().setUseWideViewPort(true);
			}

			Log.d("TESTTEST", embedMedia);
			if (extraHeaders != null) {
				webChallengeMedia.loadUrl(embedMedia, extraHeaders);
			} else {
				webChallengeMedia.loadUrl(embedMedia);
			}
		}
	}

	/*
	 * Loads the pdf through the Google Docs viewer
	 */
	private void loadPdf() {
		if (webChallengeMedia != null) {
			if (TextUtils.isEmpty(embedMedia)) {
				return;
			}
			//Pdf with webview
			webChallengeMedia.setWebViewClient(new PDFBrowser(parent));
			//URL for html
			String urlPdf = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(embedMedia);
			webChallengeMedia = PDFBrowser.initializeSettings(webChallengeMedia, urlPdf);
			webChallengeMedia.loadUrl(urlPdf);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (webChallengeMedia != null) {
			// The web view state is saved into the same bundle as the fragment's own state.
			webChallengeMedia.saveState(outState);
		}
	}

	public String getAchievementName() {
		return achievementName;
	}

	public String getAchievementImg() {
		return achievementImg;
	}

	public String getAchievementDesc() {
		return achievementDesc;
	}

	public void setAchievementName(String achievementName) {
		this.achievementName = achievementName;
	}

	public void setAchievementImg(String achievementImg) {
		this.achievementImg = achievementImg;
	}

	public void setAchievementDesc(String achievementDesc) {
		this.achievementDesc = achievementDesc;
	}

	/*Handling challenge vote*/
	private static class VoteChallengeHandler extends PauseHandler {

		// NOTE HERE THAT WE USE A WEAK REFERENCE TO THE HANDLER TO AVOID MEMORY LEAKS
		private final WeakReference<ChallengeProfileFragment> fragmentWR;
		private View frameLayout;

		/**
		 * Constructs an instance of {@link VoteChallengeHandler} using the specified {@link ChallengeProfileFragment}.
		 *
		 * @param fragment The owner {@link ChallengeProfileFragment} instance. My view.
		 */
		VoteChallengeHandler(ChallengeProfileFragment fragment, View frameLayout) {
			fragmentWR = new WeakReference<>(fragment);
			this.frameLayout = frameLayout;
		}

		@Override
		protected void processMessage(Message message) {
			ChallengeProfileFragment fragment = fragmentWR.get();
			// Sanity checks
			if (message == null || message.getData() == null || fragment == null) {
				return;
			}
			// Handle exceptions first
			Exception exception = (Exception) message.getData().getSerializable("error");
			MultiMap result;
			// After an exception the code still reads "result", so a message carrying both an
			// error and a result is processed twice.
			if (exception != null) {
				// Handle the exception
				fragment.handleException(exception);
				// Restore UI state
				fragment.setChallengeVoted(false);
			}

			// Display details of the challenge
			result = (MultiMap) message.getData().getSerializable("result");

			if (result != null) {
				int status = result.getInt(C.api.keyName.code);
				if (status == HttpURLConnection.HTTP_OK) {
					App.sendAnalyticsEventActionHit(R.string.analytics_key_event_challenge_vote_finish);
					// Show new points and achievements, if any

					int actionPoints = result.getInt("actionPoints");
					List<MultiMap> achievements = result.getList("items");
					if (actionPoints > 0) {
						if (achievements != null && achievements.size() > 0) {
							fragment.setAchievementName(achievements.get(0).getString("name"));
							fragment.setAchievementImg(achievements.get(0).getString("imageLarge"));
							fragment.setAchievementDesc((achievements.get(0).getString("descriptionAfter")));
							fragment.showPoints(frameLayout, actionPoints, true);
						} else fragment.showPoints(frameLayout, actionPoints, false);
					}
					// When a vote earns no points but does unlock an achievement, the achievement
					// screen opens straight away without the popup.
					if (actionPoints == 0 && achievements != null && achievements.size() > 0) {
						fragment.setAchievementName(achievements.get(0).getString("name"));
						fragment.setAchievementImg(achievements.get(0).getString("imageLarge"));
						fragment.setAchievementDesc((achievements.get(0).getString("descriptionAfter")));
						fragment.moveToAchievement();
					}
					fragment.setChallengeVoted(true);

				} else {
					// Display toast error message
					String errorMessage = result.getString(C.api.keyName.error);
					// Restore UI state
					fragment.setChallengeVoted(false);
					// Handle error message based on status
					if (errorMessage != null) {
						// Check if session is over
						AppSession.logoutErrorCheck(errorMessage, true);
					}
				}
			}
		}

		@Override
		protected boolean storeMessage(Message message) {
			// Returning true for every message asks the base class to keep each one instead of
			// dropping it.
			return true;
		}

	}

	/**
	 * Local event receiver for challenge complete event.
	 * <p>
	 * This is used to handle the event of the completion of a challenge, on which the UI should be updated to reflect the change. For example, its "accepts" and "claims" should be
	 * updated.
	 */
	private static class ChallengeCompleteEventReceiver extends LocalEventReceiver<ChallengeCompleteEvent> {

		// WEAK REFERENCE TO THE FRAGMENT TO AVOID MEMORY LEAK
		private WeakReference<ChallengeProfileFragment> fragmentWeakReference;

		/**
		 * Constructs an instance of {@link ChallengeCompleteEventReceiver} using the specified {@link ChallengeProfileFragment}.
		 *
		 * @param fragment The {@link ChallengeProfileFragment} owner of this -event receiver.
		 */
		ChallengeCompleteEventReceiver(ChallengeProfileFragment fragment) {
			fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void onEvent(ChallengeCompleteEvent event) {
			ChallengeProfileFragment fragment = fragmentWeakReference.get();

			if (fragment != null && event.getChallengeId().equals(fragment.objectId)) {
				// Auto fetch is not necessary, UI will be updated after challenge been completed
				fragment.fetchNow = false;
				fragment.setChallengeClaimed();
				fragment.setChallengeExpired(event.isChallengeExpired());
			}
		}
	}

	private static class ChallengeCommentCompleteEventReceiver extends
			LocalEventReceiver<CommentCompleteEvent> {

		private WeakReference<ChallengeProfileFragment> fragmentWeakReference;

		ChallengeCommentCompleteEventReceiver(ChallengeProfileFragment fragment) {
			fragmentWeakReference = new WeakReference<ChallengeProfileFragment>(fragment);
		}

		@Override
		public void onEvent(CommentCompleteEvent event) {
			ChallengeProfileFragment fragment = fragmentWeakReference.get();
			if (fragment != null) {
				fragment.updateCommentCount();
			}
		}
	}
}

/*
 * Shows the result of a finished challenge claim: a header for the challenge type with points, a
 * quiz verdict and unlock notes, then an optional completion message, personality-quiz result and
 * the last reward item, plus buttons to leave or open related screens. The hosting
 * CompletionFeedbackActivity owns the claim response, and getData hands it to displayData.
 * displayData reads its map keys from the inherited fields in order, fills the views, and stores
 * the challenge ids and referral URL that onClick later uses. The personality result is also
 * copied into static fields of TopicHeaderListFragment.
 */
package com.zalvavik.whitelabel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.type.ChallengeType;
import com.zalvavik.whitelabel.component.view.CustomFontButton;
import com.zalvavik.whitelabel.constant.C;
import com.zalvavik.whitelabel.gtbase.GTDataFragment;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;
import com.zalvavik.whitelabel.util.ComponentUtil;
import com.zalvavik.whitelabel.util.DisplayUtil;

import java.util.List;

public class CompletionFeedbackFragment extends GTDataFragment {

    private CompletionFeedbackActivity activity;
    private String challengeId;
    private String nextChallengeId;
    private String challengeReferral;

    @Override
    protected String getAnalyticsScreenName() {
	return this.getString(R.string.analytics_key_view_completion_feedback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);
	this.setHasOptionsMenu(true);

	// The cast means this fragment can only be hosted by CompletionFeedbackActivity; getData and
	// onClick rely on this reference.
	activity = (CompletionFeedbackActivity) this.getLifecycleActivity();
	return inflater.inflate(R.layout.completion_feedback_fragment,
		container, false);
    }

    @Override
    protected String[] getDataProjectionArray() {
	return this.getStringArray(R.array.projection_claim_api);
    }

    @Override
    protected boolean getData() {
	// The inherited load result is returned unchanged, and a claim response already held by the
	// activity is drawn at once.
	boolean start = super.getData();
	if (activity.getClaimResponse() != null) {
	    displayData(activity.getClaimResponse());
	}
	return start;
    }

    @Override
    public void displayData(final MultiMap map) {
	super.displayData(map);
	// Keys not used here are skipped
	fields.getNext();
	fields.getNext();
	fields.getNext();
	String challengeIdKey = fields.getNext();
	String challengeType = fields.getNext();
	String nextChallengeIdKey = fields.getNext();
	String completionMessageKey = fields.getNext();
	String points = fields.getNext();
	String quizAnswer = fields.getNext();
	String quizResult = fields.getNext();
	String unlockedGame = fields.getNext();
	String unlockedChallenge = fields.getNext();
	String challengeReferralKey = fields.getNext();
	fields.getNext();
	fields.getNext();
	fields.getNext();
	String itemListKey = fields.getNext();
	String itemNameKey = fields.getNext();
	String itemImageKey = fields.getNext();
	String itemDescKey = fields.getNext();
	String personalityKey = fields.getNext();
	String personalityNameKey = fields.getNext();
	String personalityImageKey = fields.getNext();
	String personalityDescKey = fields.getNext();

	View rootView = this.getView();
	// With no inflated view there is nothing to fill, so nothing is read from the map and the
	// challenge ids are not stored.
	if (rootView == null) {
	    return;
	}
	activity.isPhotoClaim();

	View claimPoints = rootView
		.findViewById(R.id.lltClaimWithPointsFeedback);
	View claimPrediction = rootView
		.findViewById(R.id.lltClaimPredictionFeedback);
	TextView txtClaimPoints = (TextView) rootView
		.findViewById(R.id.txtClaimPoints);

	// A missing or non-numeric type string throws NumberFormatException here, before any view is
	// changed.
	int challengeTypeInt = Integer.parseInt(map.getString(challengeType));
	// The derived enum is written back into the shared map only if absent, so an existing value is
	// never overwritten.
	if (map.get("challengeTypeEnum") == null) {
		map.put("challengeTypeEnum", ChallengeType.from(
				challengeTypeInt, false, false));
	}
	boolean unlockedGameBool = map.getBoolean(unlockedGame);
	boolean unlockedChallengeBool = map.getBoolean(unlockedChallenge);

	// Hide both on the onset, if necessary another one will be added
	// later
	if (claimPoints != null) {
	    claimPoints.setVisibility(View.GONE);
	}
	if (claimPrediction != null) {
	    claimPrediction.setVisibility(View.GONE);
	}

	// Prediction challenges show the prediction header,
	// otherwise the points header is shown
	if (challengeTypeInt == C.challengeType.prediction
		&& claimPrediction != null) {
	    claimPrediction.setVisibility(View.VISIBLE);
	} else if (claimPoints != null) {
	    claimPoints.setVisibility(View.VISIBLE);

	    ImageView imgClaimPasscodeCorrect;
	    // The feedback text starts empty, so challenge types other than quiz get only the unlock
	    // note, if any.
	    String fb = "";
	    if (challengeTypeInt == C.challengeType.quiz
		    || challengeTypeInt == C.challengeType.quizrepeat) {
		ImageView imgClaimQuizCorrect = (ImageView) rootView
			.findViewById(R.id.imgClaimQuizCorrect);
		ImageView imgClaimQuizWrong = (ImageView) rootView
			.findViewById(R.id.imgClaimQuizWrong);
		if (map.getBoolean(quizResult)) {
		    if (imgClaimQuizCorrect != null) {
			imgClaimQuizCorrect.setVisibility(View.VISIBLE);
		    }
		    fb = this
			    .getString(R.string.txt_claimfeedback_quizcorrect);
		} else {
		    if (imgClaimQuizWrong != null) {
			imgClaimQuizWrong.setVisibility(View.VISIBLE);
		    }

		    // A wrong quiz answer hides the points line as well as showing the wrong icon. The
		    // points text is still set below but stays hidden.
		    fb = this
			    .getString(R.string.txt_claimfeedback_quizwrong);
		    // If wrong, don't display points
		    txtClaimPoints.setVisibility(View.GONE);

		}

		String quizAnswerText = map.getString(quizAnswer);
		boolean hasQuizAnswerText = !TextUtils
			.isEmpty(quizAnswerText);

		TextView txtClaimQuizAnswerHeader = (TextView) rootView
			.findViewById(R.id.txtClaimQuizAnswerHeader);
		// The correct-answer line appears only when the response carries a non-empty answer,
		// whether the user was right or wrong.
		if (txtClaimQuizAnswerHeader != null && hasQuizAnswerText) {
		    String format = this
			    .getString(R.string.txt_claimfeedback_quizcorrectanswertext);
		    txtClaimQuizAnswerHeader.setVisibility(View.VISIBLE);
		    txtClaimQuizAnswerHeader.setText(String.format(format,
			    quizAnswerText));
		}

	    } else if (challengeTypeInt == C.challengeType.key) {
		imgClaimPasscodeCorrect = (ImageView) rootView
			.findViewById(R.id.imgClaimPasscodeCorrect);

		if (imgClaimPasscodeCorrect != null) {
		    imgClaimPasscodeCorrect.setVisibility(View.VISIBLE);
		}

	    } else if (challengeTypeInt == C.challengeType.normal
		    || challengeTypeInt == C.challengeType.poll
		    || challengeTypeInt == C.challengeType.qr) {
		ImageView imgClaimStandard = (ImageView) rootView
			.findViewById(R.id.imgClaimStandard);
		if (imgClaimStandard != null) {
		    imgClaimStandard.setVisibility(View.VISIBLE);
		}
	    }

	    TextView txtClaimPointsDesc = (TextView) rootView
		    .findViewById(R.id.txtClaimPointsDesc);

	    // Unlocked game takes priority over unlocked challenge
	    if (unlockedGameBool) {
		fb += " "
			+ this.getString(R.string.txt_claimfeedback_unlockedgame);
	    } else if (unlockedChallengeBool) {
		fb += " "
			+ this.getString(R.string.txt_claimfeedback_unlocked_challenge);
	    }

	    if (fb != null && !fb.equals("") && txtClaimPointsDesc != null) {
		txtClaimPointsDesc.setText(fb);
	    }
	    if (txtClaimPoints != null) {
		// The point count is both the plural selector and the format argument. For example, 1
		// picks the singular form and 25 the plural form, each with the number inserted.
		int pointsInt = map.getInt(points);
		txtClaimPoints.setText(this
			.getQuantityString(R.plurals.plu_claimfeedback_points,
				pointsInt, pointsInt));
	    }
	}

	String completionMsg = map.getString(completionMessageKey);
	// The completion bar is only ever made visible here. A null or empty message leaves it as the
	// layout defines it.
	if ((completionMsg != null) && (!completionMsg.equals(""))) {
	    View completionBar = rootView
		    .findViewById(R.id.lltCompletionMessage);
	    TextView completionText = (TextView) rootView
		    .findViewById(R.id.txtCompletionMessageText);
	    if (completionBar != null) {
		completionBar.setVisibility(View.VISIBLE);
	    }
	    if (completionText != null) {
		completionText.setText(completionMsg);
	    }
	}

	MultiMap personality = map.getMap(personalityKey);
	boolean has_personality = personality != null;
	// The personality block is shown only when the response holds a nested map under the
	// personality key, and hidden otherwise.
	ComponentUtil.setVisibility(rootView, R.id.ltPersonalityQuizResult,
		has_personality ? View.VISIBLE : View.GONE);
	if (has_personality) {
	    ComponentUtil.setText(
		    (TextView) rootView
			    .findViewById(R.id.txtPersonalityQuizResultName),
		    personality, personalityNameKey);
	    ComponentUtil.setText(
		    (TextView) rootView
			    .findViewById(R.id.txtPersonalityQuizResultDesc),
		    personality, personalityDescKey);

	    String personalityImageUrl = personality
		    .getString(personalityImageKey);
	    boolean hasImage = !TextUtils.isEmpty(personalityImageUrl);
	    ImageView imgPersonalityQuizResultImage = (ImageView) rootView
		    .findViewById(R.id.imgPersonalityQuizResultImage);
	    if (imgPersonalityQuizResultImage != null && hasImage) {
		DisplayUtil
			.bindUrlImage(
				imgPersonalityQuizResultImage,
				personalityImageUrl,
				R.drawable.placeholder_reward_loading,
				getLifecycleActivity());
	    }
	    ComponentUtil.setVisibility(rootView,
		    R.id.imgPersonalityQuizResultImage,
		    hasImage ? View.VISIBLE : View.GONE);

	    // These static fields keep the latest personality result for TopicHeaderListFragment. Each
	    // claim with a personality result overwrites them, and claims without one leave the
	    // previous values in place.
	    TopicHeaderListFragment.personalityQuizTagName = personality
		    .getString(personalityNameKey);
	    TopicHeaderListFragment.personalityQuizTagDescription = personality
		    .getString(personalityDescKey);
	    TopicHeaderListFragment.personalityQuizTagImage = personalityImageUrl;
	}

	String itemName = null;
	String itemDesc = null;
	String itemImgUrl = null;
	boolean hasItem = false;
	List<MultiMap> rewards = map.getList(itemListKey);
	// Only the last entry of the reward list is shown. If that entry is null, no item is shown
	// even when earlier entries exist.
	if (rewards != null && rewards.size() > 0) {
	    int lastIndex = rewards.size() - 1;
	    if (rewards.get(lastIndex) != null) {
		MultiMap itemMap = rewards.get(lastIndex);
		itemName = itemMap.getString(itemNameKey);
		itemDesc = itemMap.getString(itemDescKey);
		itemImgUrl = itemMap.getString(itemImageKey);
		hasItem = true;
	    }
	}

	View lltFeedbackItem = rootView.findViewById(R.id.rltFeedbackItem);
	TextView txtItemName = (TextView) rootView
		.findViewById(R.id.txtItemName);
	TextView txtItemDesc = (TextView) rootView
		.findViewById(R.id.txtItemDesc);
	ImageView imgItemImage = (ImageView) rootView
		.findViewById(R.id.imgItemImage);

	if (lltFeedbackItem != null) {
	    if (hasItem) {
		lltFeedbackItem.setVisibility(View.VISIBLE);
		ComponentUtil.setText(txtItemName, itemName);
		ComponentUtil.setText(txtItemDesc, itemDesc);
		// An empty image URL leaves the item image untouched, while the name and description are
		// still set.
		if (imgItemImage != null && !TextUtils.isEmpty(itemImgUrl)) {
		    DisplayUtil.bindUrlImage(imgItemImage, itemImgUrl,
			    R.drawable.placeholder_reward_loading,
			    getLifecycleActivity());
		}
	    } else {
		lltFeedbackItem.setVisibility(View.GONE);
	    }
	}

	ImageView imgClaimBackClose = (ImageView) rootView
		.findViewById(R.id.imgClaimBackClose);
	if (imgClaimBackClose != null) {
	    imgClaimBackClose.setOnClickListener(this);
	}

	CustomFontButton btnChallengeFriend = (CustomFontButton) rootView
		.findViewById(R.id.btnChallengeFriend);
	CustomFontButton btnViewCompletedChallenge = (CustomFontButton) rootView
		.findViewById(R.id.btnViewCompletedChallenge);
	CustomFontButton btnViewNextChallenge = (CustomFontButton) rootView
		.findViewById(R.id.btnViewNextChallenge);

	// These values are kept on the fragment because onClick opens its targets with them after this
	// method returns.
	this.challengeId = map.getString(challengeIdKey);
	this.nextChallengeId = map.getString(nextChallengeIdKey);
	this.challengeReferral = map.getString(challengeReferralKey);

	// If challenge id is available, allow option to view completed
	// challenge
	if (btnViewCompletedChallenge != null && this.challengeId != null
		&& Integer.valueOf(this.challengeId) > 0) {
	    btnViewCompletedChallenge.setVisibility(View.VISIBLE);
	    btnViewCompletedChallenge.setOnClickListener(this);
	}

	if (btnViewNextChallenge != null && this.nextChallengeId != null
		&& Integer.valueOf(this.nextChallengeId) > 0) {
	    btnViewNextChallenge.setVisibility(View.VISIBLE);
	    btnViewNextChallenge.setOnClickListener(this);
	}

	if (this.challengeReferral != null) {
	    String btnChallengeFriendLabel = this.getResources().getString(
		    R.string.option_challenge_friend);
	    // Any non-null referral, even an empty one, shows the challenge-friend button, whose label
	    // is the option string in lower case.
	    btnChallengeFriend.setText(btnChallengeFriendLabel.toLowerCase());
	    btnChallengeFriend.setVisibility(View.VISIBLE);
	    btnChallengeFriend.setOnClickListener(this);

	}
    }

    @Override
    public void onClick(View view) {

	int id = view.getId();
	switch (id) {
	case R.id.btnViewCompletedChallenge:
	    // The feedback screen is closed first and then the completed challenge's profile is
	    // opened, so going back does not return to this feedback.
	    activity.finish();

	    this.gotoActivity(ChallengeProfileActivity.class,
		    GTDetailActivity.generateParameterBundle(challengeId));
	    break;
	case R.id.btnViewNextChallenge:
	    // The broadcast action asks any listening screens to close before this one finishes and
	    // opens the next challenge.
	    Intent intent = new Intent();
	    intent.setAction("com.zalvavik.FINISH_ACTIVITY");
	    activity.sendBroadcast(intent);

	    activity.finish();

	    this.gotoActivity(ChallengeProfileActivity.class,
		    GTDetailActivity.generateParameterBundle(nextChallengeId));
	    break;
	case R.id.btnChallengeFriend:

	    Bundle bundle = new Bundle();

	    // The stored referral URL opens in a popup web view that keeps its action bar and is told
	    // to send an authorization header.
	    String url = this.challengeReferral;
	    String title = this.getResources().getString(
		    R.string.option_challenge_friend);
	    bundle.putString("title", title);
	    bundle.putBoolean("useAuthorizationHeader", true);
	    bundle.putString("url", url);
	    bundle.putBoolean("showActionBar", true);
	    this.gotoActivity(PopupWebviewActivity.class, bundle);

	    break;
	case R.id.imgClaimBackClose:
	    activity.finish();
	    break;
	}
    }

}

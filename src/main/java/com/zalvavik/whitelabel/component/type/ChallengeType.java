package com.zalvavik.whitelabel.component.type;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.constant.C;

/**
 * The kinds of challenge the app knows. Each one names the server's type number, the icon and
 * the name shown for it, and how the claim screen builds its input: options, a multi-field form,
 * a text answer only, or the standard text block with an optional photo.
 * Photo challenges are normal challenges with the photoOnly flag; a prediction with the
 * confirmation flag is a confirmation; a multi-field challenge with photoOnly needs a photo as well.
 */
public enum ChallengeType
{
	NORMAL(C.challengeType.normal, R.drawable.challenge_type_normal, R.string.txt_challenge_type_normal),
	PHOTO(C.challengeType.normal, R.drawable.challenge_type_photo, R.string.txt_challenge_type_photo),
	VIDEO(C.challengeType.video, R.drawable.challenge_type_video, R.string.txt_challenge_type_video),
	KEY(C.challengeType.key, R.drawable.challenge_type_key, R.string.txt_challenge_type_key),
	CODE(C.challengeType.code, R.drawable.challenge_type_code, R.string.txt_challenge_type_code),
	QUIZ(C.challengeType.quiz, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_quiz),
	QUIZREPEAT(C.challengeType.quizrepeat, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_quiz),
	PREDICTION(C.challengeType.prediction, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_prediction),
	POLL(C.challengeType.poll, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_poll),
	CONFIRMATION(C.challengeType.prediction, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_confirmation),
	PERSONALITY_QUIZ(C.challengeType.personalityQuiz, R.drawable.challenge_type_quiz, R.string.txt_challenge_type_personality_quiz),
	MULTIFIELD(C.challengeType.multifield, R.drawable.challenge_type_normal, R.string.txt_challenge_type_multifield),
	MULTIFIELD_PHOTO(C.challengeType.multifield, R.drawable.challenge_type_photo, R.string.txt_challenge_type_multifield),
	QR(C.challengeType.qr, R.drawable.challenge_type_qr, R.string.txt_challenge_type_qr),
	API(C.challengeType.api, R.drawable.challenge_type_normal, R.string.txt_challenge_type_api),
	INFO(C.challengeType.noninteractive, R.drawable.challenge_type_info, R.string.txt_challenge_type_info),
	INVITATION(C.challengeType.invitation, R.drawable.challenge_type_normal, R.string.txt_challenge_type_name_invitation);

	private final int typeIndex;
	private final int iconResourceId;
	private final int textResourceId;

	ChallengeType(int typeIndex, int iconResourceId, int textResourceId)
	{
		this.typeIndex = typeIndex;
		this.iconResourceId = iconResourceId;
		this.textResourceId = textResourceId;
	}

	/**
	 * An unknown type number gives NORMAL, so a row can always be drawn.
	 */
	public static ChallengeType from(int typeId, boolean photoOnly, boolean confirmation)
	{
		if (typeId == C.challengeType.normal) return photoOnly ? PHOTO : NORMAL;
		if (typeId == C.challengeType.multifield) return photoOnly ? MULTIFIELD_PHOTO : MULTIFIELD;
		if (typeId == C.challengeType.prediction) return confirmation ? CONFIRMATION : PREDICTION;
		for (ChallengeType type : values())
		{
			if (type.typeIndex == typeId) return type;
		}
		return NORMAL;
	}

	public int getTypeIndex()
	{
		return typeIndex;
	}

	public int getIconResourceId()
	{
		return iconResourceId;
	}

	public int getTextResourceId()
	{
		return textResourceId;
	}

	/**
	 * Info challenges are voted on and invitations are not completed in the app; every other
	 * type shows the accept and complete buttons.
	 */
	public boolean isClaimable()
	{
		return this != INFO && this != INVITATION;
	}

	public boolean isOptions()
	{
		return this == QUIZ || this == QUIZREPEAT || this == PREDICTION || this == POLL
				|| this == CONFIRMATION || this == PERSONALITY_QUIZ;
	}

	public boolean isMultiField()
	{
		return this == MULTIFIELD || this == MULTIFIELD_PHOTO;
	}

	/**
	 * Types with their own input layout hide the standard text and photo block.
	 */
	public boolean isCustomXml()
	{
		return isOptions() || isMultiField();
	}

	public boolean isTextOnly()
	{
		return this == KEY || this == CODE;
	}

	public boolean requiresPhoto()
	{
		return this == PHOTO || this == MULTIFIELD_PHOTO;
	}
}

package com.zalvavik.whitelabel.ui;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.gtbase.GTDetailActivity;

/**
 * Hosts ChallengeProfileFragment, which shows one challenge. In bonus mode the fragment asks for
 * the project's bonus challenge instead of the one with the given id.
 */
public class ChallengeProfileActivity extends GTDetailActivity {

	private static final String BONUS_CHALLENGE = "challengeProfile.isBonusChallenge";

	@Override
	protected int getContentViewResourceId() {
		return R.layout.challenge_profile;
	}

	public boolean isBonusChallenge() {
		return getIntent().getBooleanExtra(BONUS_CHALLENGE, false);
	}
}

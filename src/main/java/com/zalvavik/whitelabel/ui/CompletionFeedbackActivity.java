package com.zalvavik.whitelabel.ui;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDataActivity;
import com.zalvavik.whitelabel.service.ClaimChallengeService;
import com.zalvavik.whitelabel.translation.JSONTranslator;

import org.json.JSONException;

/**
 * Hosts CompletionFeedbackFragment after a claim. ClaimChallengeService hands over the server's
 * raw reply, which is read here through projection_claim_api.
 */
public class CompletionFeedbackActivity extends GTDataActivity {

	private MultiMap claimResponse;

	@Override
	protected String getAnalyticsScreenName() {
		return getString(R.string.analytics_key_view_completion_feedback);
	}

	@Override
	protected String[] getDataProjectionArray() {
		return getResources().getStringArray(R.array.projection_claim_api);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.completion_feedback;
	}

	/**
	 * The claim reply; null when the screen was opened without a readable one.
	 */
	public MultiMap getClaimResponse() {
		if (claimResponse == null) {
			String json = getIntent().getStringExtra(ClaimChallengeService.CLAIM_RESPONSE);
			try {
				claimResponse = (json == null) ? null : new JSONTranslator(getDataProjectionArray()).parseJSONString(json);
			} catch (JSONException e) {
				claimResponse = null;
			}
		}
		return claimResponse;
	}

	public boolean isPhotoClaim() {
		return getIntent().getBooleanExtra(ClaimChallengeService.IS_PHOTO_CLAIM, false);
	}
}

package com.zalvavik.whitelabel.component.callback;

/**
 * Hears the course of a claim deletion.
 */
public interface ClaimDeleteListener {

	void onClaimDeleteStarted(String objectId);

	void onClaimDeleted(String objectId);

	void onClaimDeleteFailed(String objectId);
}

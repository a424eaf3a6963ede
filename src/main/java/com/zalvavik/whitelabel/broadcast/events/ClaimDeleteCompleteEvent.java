package com.zalvavik.whitelabel.broadcast.events;

/**
 * Raised when the server has answered the deletion of a claim.
 */
public class ClaimDeleteCompleteEvent {

	private final String claimId;
	private final boolean deleted;

	/**
	 * @param claimId the claim that was to be deleted
	 * @param deleted true when the server deleted it, false when the deletion failed
	 */
	public ClaimDeleteCompleteEvent(String claimId, boolean deleted) {
		this.claimId = claimId;
		this.deleted = deleted;
	}

	public String getClaimId() {
		return claimId;
	}

	public boolean isDeleted() {
		return deleted;
	}
}

package com.zalvavik.whitelabel.broadcast.events;

/**
 * Raised when the user's vote on a challenge has been accepted by the server.
 */
public class ChallengeVoteCompleteEvent {

	private final String challengeId;

	public ChallengeVoteCompleteEvent(String challengeId) {
		this.challengeId = challengeId;
	}

	public String getChallengeId() {
		return challengeId;
	}
}

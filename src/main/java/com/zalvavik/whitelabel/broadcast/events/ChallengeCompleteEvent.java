/*
 * Carries a completed challenge's id, the ids it unlocked, and whether it had expired. The id is
 * fixed when the Builder is created; the other two are optional setters that return the builder
 * for chaining. build copies the three builder fields into the event, whose fields are final.
 */
package com.zalvavik.whitelabel.broadcast.events;

/**
 * Raised when a claim of a challenge has been accepted by the server.
 */
public class ChallengeCompleteEvent {

	private final String challengeId;
	/**
	 * The array is stored and returned as the same reference. It stays null when
	 * unlockedChallengeIds is never called.
	 */
	private final String[] unlockedChallengeIds;
	/**
	 * false unless challengeExpired(true) was called on the builder.
	 */
	private final boolean challengeExpired;

	private ChallengeCompleteEvent(Builder builder) {
		challengeId = builder.challengeId;
		unlockedChallengeIds = builder.unlockedChallengeIds;
		challengeExpired = builder.challengeExpired;
	}

	public String getChallengeId() {
		return challengeId;
	}

	public String[] getUnlockedChallengeIds() {
		return unlockedChallengeIds;
	}

	public boolean isChallengeExpired() {
		return challengeExpired;
	}

	public static class Builder {
		private final String challengeId;
		private String[] unlockedChallengeIds;
		private boolean challengeExpired;

		public Builder(String challengeId) {
			this.challengeId = challengeId;
		}

		public Builder unlockedChallengeIds(String[] unlockedChallengeIds) {
			this.unlockedChallengeIds = unlockedChallengeIds;
			return this;
		}

		public Builder challengeExpired(boolean challengeExpired) {
			this.challengeExpired = challengeExpired;
			return this;
		}

		public ChallengeCompleteEvent build() {
			return new ChallengeCompleteEvent(this);
		}
	}
}

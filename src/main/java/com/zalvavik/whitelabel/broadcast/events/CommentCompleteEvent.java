package com.zalvavik.whitelabel.broadcast.events;

/**
 * Raised when a comment has been posted on the object of the given scope.
 */
public class CommentCompleteEvent {

	private final String scopeId;
	private final String commentId;

	public CommentCompleteEvent(String scopeId, String commentId) {
		this.scopeId = scopeId;
		this.commentId = commentId;
	}
}

/*
 * Passes a ClaimDeleteCompleteEvent from the LocalEventBus to the listener given at construction.
 * It calls onClaimDeleted or onClaimDeleteFailed with the claim id, depending on the event's
 * deleted flag.
 */
package com.zalvavik.whitelabel.broadcast.receivers;

import com.zalvavik.whitelabel.broadcast.events.ClaimDeleteCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventReceiver;
import com.zalvavik.whitelabel.component.callback.ClaimDeleteListener;

import java.lang.ref.WeakReference;

/**
 * Hands a finished claim deletion to its listener, as deleted or as failed.
 */
public class ClaimDeleteCompleteEventReceiver extends LocalEventReceiver<ClaimDeleteCompleteEvent> {

	/**
	 * Held weakly, so subscribing this receiver does not keep the listener alive.
	 */
	private final WeakReference<ClaimDeleteListener> listenerWeakReference;

	public ClaimDeleteCompleteEventReceiver(ClaimDeleteListener listener) {
		listenerWeakReference = new WeakReference<>(listener);
	}

	@Override
	public void onEvent(ClaimDeleteCompleteEvent event) {
		ClaimDeleteListener listener = listenerWeakReference.get();
		// Once the listener has been collected, events are ignored.
		if (listener == null) {
			return;
		}
		// onClaimDeleteStarted is never called from here; only the outcome is delivered.
		if (event.isDeleted()) {
			listener.onClaimDeleted(event.getClaimId());
		} else {
			listener.onClaimDeleteFailed(event.getClaimId());
		}
	}
}

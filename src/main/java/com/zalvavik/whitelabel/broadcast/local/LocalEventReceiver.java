package com.zalvavik.whitelabel.broadcast.local;

/**
 * Receives the events of one type that are raised on the {@link LocalEventBus} after it
 * subscribed for them.
 *
 * @param <E> the event type
 */
public abstract class LocalEventReceiver<E> {

	public abstract void onEvent(E event);
}

package com.zalvavik.whitelabel.broadcast.local;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process event bus. Receivers subscribe for an event class, and each raised event is
 * handed, on the main thread, to every receiver subscribed for its class at the time it is raised.
 */
public class LocalEventBus {

	private static LocalEventBus instance;

	private final Handler mainHandler;
	private final Map<Class<?>, List<LocalEventReceiver<?>>> receivers = new HashMap<>();

	private LocalEventBus(Context context) {
		mainHandler = new Handler(context.getMainLooper());
	}

	public static synchronized LocalEventBus getInstance(Context context) {
		if (instance == null) {
			instance = new LocalEventBus(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized <E> void subscribe(Class<E> eventClass, LocalEventReceiver<E> receiver) {
		if (receiver == null) {
			return;
		}
		List<LocalEventReceiver<?>> list = receivers.get(eventClass);
		if (list == null) {
			list = new ArrayList<>();
			receivers.put(eventClass, list);
		}
		// A receiver subscribed twice still hears each event once.
		if (!list.contains(receiver)) {
			list.add(receiver);
		}
	}

	/**
	 * Removes the receiver from every event class it was subscribed for.
	 */
	public synchronized void unsubscribe(LocalEventReceiver<?> receiver) {
		for (List<LocalEventReceiver<?>> list : receivers.values()) {
			list.remove(receiver);
		}
	}

	@SuppressWarnings("unchecked")
	public void raiseEvent(final Object event) {
		final List<LocalEventReceiver<?>> targets;
		synchronized (this) {
			List<LocalEventReceiver<?>> list = receivers.get(event.getClass());
			if (list == null) {
				return;
			}
			targets = new ArrayList<>(list);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (LocalEventReceiver<?> receiver : targets) {
					// A receiver that unsubscribed after the event was raised is skipped.
					synchronized (LocalEventBus.this) {
						List<LocalEventReceiver<?>> list = receivers.get(event.getClass());
						if (list == null || !list.contains(receiver)) {
							continue;
						}
					}
					((LocalEventReceiver<Object>) receiver).onEvent(event);
				}
			}
		});
	}
}

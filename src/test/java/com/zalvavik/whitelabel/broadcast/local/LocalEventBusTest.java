/*
 * Checks that an event raised on the local bus reaches only receivers subscribed for that event's
 * class, and only when the main looper runs, not inside raiseEvent. A receiver subscribed twice,
 * one removed before the raise, and one removed after the raise but before the looper idles all
 * hear nothing. Receivers still subscribed are removed at the end, since the bus comes from
 * getInstance on the application.
 */
package com.zalvavik.whitelabel.broadcast.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.events.ChallengeVoteCompleteEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalEventBusTest {

	/**
	 * Keeps the challenge id of each event it is handed, in arrival order, so the test can check
	 * both who heard and how often.
	 */
	private static class Recorder extends LocalEventReceiver<ChallengeCompleteEvent> {
		final List<String> heard = new ArrayList<>();

		@Override
		public void onEvent(ChallengeCompleteEvent event) {
			heard.add(event.getChallengeId());
		}
	}

	@Test
	public void raisedEventReachesSubscribersOnlyOfItsClass() {
		LocalEventBus bus = LocalEventBus.getInstance(RuntimeEnvironment.getApplication());
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		Recorder gone = new Recorder();
		final List<String> votes = new ArrayList<>();
		LocalEventReceiver<ChallengeVoteCompleteEvent> voteReceiver = new LocalEventReceiver<ChallengeVoteCompleteEvent>() {
			@Override
			public void onEvent(ChallengeVoteCompleteEvent event) {
				votes.add(event.getChallengeId());
			}
		};
		bus.subscribe(ChallengeCompleteEvent.class, first);
		bus.subscribe(ChallengeCompleteEvent.class, second);
		// A second subscription of the same receiver; the single unsubscribe after the raise still
		// leaves it hearing nothing.
		bus.subscribe(ChallengeCompleteEvent.class, second);
		bus.subscribe(ChallengeCompleteEvent.class, gone);
		bus.subscribe(ChallengeVoteCompleteEvent.class, voteReceiver);
		bus.unsubscribe(gone);

		bus.raiseEvent(new ChallengeCompleteEvent.Builder("7").build());
		// A receiver that unsubscribes before delivery hears nothing either.
		bus.unsubscribe(second);
		// Runs the queued deliveries; second was removed after raiseEvent and still hears nothing,
		// so delivery happens here.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one entry: first was subscribed once and the event was raised once.
		assertEquals(List.of("7"), first.heard);
		assertTrue(second.heard.isEmpty());
		assertTrue(gone.heard.isEmpty());
		assertTrue(votes.isEmpty());

		bus.unsubscribe(first);
		bus.unsubscribe(voteReceiver);
	}
}

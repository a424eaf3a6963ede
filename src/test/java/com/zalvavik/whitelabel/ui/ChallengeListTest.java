/*
 * Opens ChallengeListActivity against the test server with bundle 11 and checks what the challenge
 * list does with its rows: opening a profile, accepting into the claim screen, which image that
 * screen gets, the share, report and bookmark menu items, and marking a row claimed when a
 * completion event arrives. It also checks search and to-do modes, and that one adapter still
 * hears completions after another adapter for the same list unsubscribes. Each call to open starts
 * a new activity and waits for its first rows, and started activities are read back from the
 * activity's shadow one at a time.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.api.APIConnector;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.ui.adapter.ChallengeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeListTest {

	/**
	 * The bundle becomes the intent's extras; the wait ends once the fragment's adapter exists and
	 * holds a row.
	 */
	private ChallengeHeaderListFragment open(Bundle params) {
		Intent intent = new Intent(App.getContext(), ChallengeListActivity.class).putExtras(params);
		ChallengeListActivity activity = Robolectric.buildActivity(ChallengeListActivity.class, intent).setup().get();
		final ChallengeHeaderListFragment fragment = (ChallengeHeaderListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.frgChallengeList);
		TestServer.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
		return fragment;
	}

	/**
	 * Linear search by challenge id; it throws when the id is absent, so a bare call asserts that
	 * the row is there.
	 */
	private static int position(ChallengeAdapter adapter, String id) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (id.equals(adapter.getItemMap(i).getString(ChallengeAdapter.ID))) return i;
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void listsOpenRowsBookmarkAndFollowClaims() {
		TestServer.loginAlice();
		// Bundle id 11, the same one the bookmarks list below is opened with.
		App.setBundleId(11);
		ChallengeHeaderListFragment list = open(ChallengeListActivity.generateParameterBundle(APIConnector.ListScope.GAME, "104", null));
		ChallengeAdapter adapter = (ChallengeAdapter) list.getListAdapter();
		ChallengeListActivity activity = (ChallengeListActivity) list.getActivity();

		// a locked challenge does not open; an open one opens its profile
		list.onListItemSelected(adapter.getItemMap(position(adapter, "218")));
		// Row 218 starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.onListItemSelected(adapter.getItemMap(position(adapter, "215")));
		assertEquals(ChallengeProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// accepting a row opens the claim screen; the to-do list then holds it
		android.view.View accept = new android.view.View(activity);
		accept.setId(R.id.btnChallengeAccept);
		accept.setTag(position(adapter, "213"));
		list.onClick(accept);
		assertEquals(CompleteChallengeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the claim screen gets the large image, or the medium one where there is no large one
		MultiMap run = adapter.getItemMap(position(adapter, "213"));
		// With both a large and a medium image, the claim screen gets the large one.
		run.putString(ChallengeAdapter.IMG_MED, "/media/medium.png");
		list.onClick(accept);
		assertEquals(run.getString(ChallengeAdapter.IMG_LRG), shadowOf(activity).getNextStartedActivity().getStringExtra(CompleteChallengeActivity.IMAGE));
		run.remove(ChallengeAdapter.IMG_LRG);
		list.onClick(accept);
		assertEquals("/media/medium.png", shadowOf(activity).getNextStartedActivity().getStringExtra(CompleteChallengeActivity.IMAGE));

		// the row menu shares and bookmarks; the bookmarks list then holds the challenge
		int row = position(adapter, "215");
		list.onOptionMenuItemSelected(R.id.option_challenge_share, row);
		// The started intent carries the share intent in EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("challenge?id=215"));
		list.onOptionMenuItemSelected(R.id.option_challenge_report, row);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").contains("object_id=215"));
		list.onOptionMenuItemSelected(R.id.option_challenge_bookmark, row);
		// Bookmarking sets the flag on the row's map in place.
		assertTrue(adapter.getItemMap(row).getBoolean(ChallengeAdapter.BOOKMARKED));
		ChallengeAdapter bookmarks = (ChallengeAdapter) open(ChallengeListActivity.generateParameterBundleForBookmarks(
				APIConnector.ListScope.BUNDLE, "11")).getListAdapter();
		position(bookmarks, "215");

		// a finished claim marks the row completed
		assertFalse(adapter.getItemMap(row).getBoolean(ChallengeAdapter.CLAIMED));
		LocalEventBus.getInstance(App.getContext()).raiseEvent(new ChallengeCompleteEvent.Builder("215").build());
		// Event delivery waits for the main looper, so it is run here before the row is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MultiMap claimed = adapter.getItemMap(row);
		assertTrue(claimed.getBoolean(ChallengeAdapter.CLAIMED));

		// search and to-do modes
		Bundle search = new Bundle();
		// A bundle holding only a search key opens the list in search mode.
		search.putString("searchKey", "plaque");
		ChallengeHeaderListFragment searched = open(search);
		assertTrue(((ChallengeListActivity) searched.getActivity()).isSearch());
		ChallengeAdapter found = (ChallengeAdapter) searched.getListAdapter();
		assertEquals(1, found.getCount());
		assertEquals("215", found.getItemMap(0).getString(ChallengeAdapter.ID));
		ChallengeHeaderListFragment todo = open(ChallengeListActivity.generateParameterBundleForAccepts());
		// Waits for more than one row before looking for the accepted challenge 213.
		TestServer.waitFor(() -> todo.getListAdapter().getCount() > 1);
		position((ChallengeAdapter) todo.getListAdapter(), "213");
	}

	@Test
	public void aListKeepsHearingCompletionsAfterAnotherListLetsGo() {
		TestServer.loginAlice();
		App.setBundleId(11);
		ChallengeAdapter first = (ChallengeAdapter) open(ChallengeListActivity.generateParameterBundle(APIConnector.ListScope.GAME, "104", null)).getListAdapter();
		ChallengeAdapter second = (ChallengeAdapter) open(ChallengeListActivity.generateParameterBundle(APIConnector.ListScope.GAME, "104", null)).getListAdapter();
		first.unsubscribeFromEvents();
		MultiMap plaque = second.getItemMap(position(second, "215"));
		assertFalse(plaque.getBoolean(ChallengeAdapter.CLAIMED));
		LocalEventBus.getInstance(App.getContext()).raiseEvent(new ChallengeCompleteEvent.Builder("215").build());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The row map read before the event is changed in place.
		assertTrue(plaque.getBoolean(ChallengeAdapter.CLAIMED));
	}
}

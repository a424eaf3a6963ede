/*
 * Drives the challenge profile screen in Robolectric against the local TestServer and checks what
 * it shows and which screens its buttons start. open builds the activity from the parameter bundle
 * and blocks until the title is filled, so every later check sees loaded data.
 * signInNewPlayerWith49Points uses post to send claims and comments straight to the server's JSON
 * API, then hands that session to AppSession. This lets a single vote in the test cross an
 * achievement threshold. The last tests drive completion events and an edited data map into a live
 * screen.
 */
package com.zalvavik.whitelabel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.TestServer;
import com.zalvavik.whitelabel.broadcast.events.ChallengeCompleteEvent;
import com.zalvavik.whitelabel.broadcast.local.LocalEventBus;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.type.ChallengeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.gtbase.GTDataFragment;
import com.zalvavik.whitelabel.session.AppSession;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengeProfileTest {

	/**
	 * Starts the profile with all lifecycle steps run, then waits on the title text, because the
	 * screen's data loads asynchronously and the title stays empty until it arrives.
	 */
	private static ChallengeProfileActivity open(String id) {
		Intent intent = new Intent(App.getContext(), ChallengeProfileActivity.class)
				.putExtras(ChallengeProfileActivity.generateParameterBundle(id));
		final ChallengeProfileActivity activity = Robolectric.buildActivity(ChallengeProfileActivity.class, intent).setup().get();
		TestServer.waitFor(() -> text(activity, R.id.txtChallengeProfileTitle).length() > 0);
		return activity;
	}

	/**
	 * Reads the current text of a TextView by id; the cast fails if the id belongs to another view
	 * type.
	 */
	private static String text(ChallengeProfileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next started activity off the shadow's queue and returns its class name, so each
	 * call checks only the launch caused by the click just before it.
	 */
	private static String next(ChallengeProfileActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void profileShowsTheChallengeAndItsActions() {
		TestServer.loginAlice();
		ChallengeProfileActivity quiz = open("205");
		assertEquals("Capital quiz", text(quiz, R.id.txtChallengeProfileTitle));
		assertEquals("+15", text(quiz, R.id.txtChallengeAwardedPoints));
		assertTrue(text(quiz, R.id.txtChallengeProfileQuizProgress).contains("Paris"));
		// The next-challenge arrow must start another profile whose id extra is the following
		// challenge, 206 after 205.
		quiz.findViewById(R.id.ivNextChallenge).performClick();
		Intent nextProfile = shadowOf(quiz).getNextStartedActivity();
		assertEquals("206", nextProfile.getStringExtra(App.getContext().getString(R.string.key_id)));

		// accept opens the claim screen with the options
		ChallengeProfileActivity rivers = open("206");
		// For a repeatable quiz, Accept must forward the challenge type and all three quiz options
		// to the claim screen.
		rivers.findViewById(R.id.btnChallengeProfileAccept).performClick();
		Intent claim = shadowOf(rivers).getNextStartedActivity();
		assertEquals(CompleteChallengeActivity.class.getName(), claim.getComponent().getClassName());
		assertEquals(ChallengeType.QUIZREPEAT, claim.getSerializableExtra(CompleteChallengeActivity.CHALLENGE_TYPE));
		assertEquals(3, ((List<?>) claim.getSerializableExtra(CompleteChallengeActivity.QUIZ_OPTIONS)).size());

		// the map, the completions and the comments
		ChallengeProfileActivity hello = open("201");
		// A challenge the signed-in user has already completed hides Accept, while its location,
		// completions and comments stay reachable.
		assertEquals(View.GONE, hello.findViewById(R.id.btnChallengeProfileAccept).getVisibility()); // Alice completed it
		assertEquals(View.VISIBLE, hello.findViewById(R.id.ltChallengeProfileLocationSection).getVisibility());
		hello.findViewById(R.id.ltChallengeProfileLocationOverlay).performClick();
		assertEquals(MapViewActivity.class.getName(), next(hello));
		hello.findViewById(R.id.ltChallengeProfileSubmissionsSection).performClick();
		assertEquals(CompletionListActivity.class.getName(), next(hello));
		hello.findViewById(R.id.btnChallengeProfileComment).performClick();
		assertEquals(CommentListActivity.class.getName(), next(hello));
	}

	/**
	 * Posts a URL-encoded form to the test server's API and returns the parsed reply. Setting
	 * doOutput makes HttpURLConnection send a POST. The "\\A" delimiter makes the Scanner return
	 * the whole body as one token. Any reply code other than 200 fails the test, with the full
	 * reply as the message.
	 */
	private static JSONObject post(String action, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.PORT + "/api/" + action + ".json").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			JSONObject reply = new JSONObject(in.useDelimiter("\\A").next());
			assertEquals(reply.toString(), 200, reply.getInt("code"));
			return reply;
		}
	}

	/** Signs in a new player with 49 points in project 11: three completions and two comments. */
	static void signInNewPlayerWith49Points() throws Exception {
		TestServer.loginAlice();
		// System.nanoTime makes the email different on each call, so every test gets a new player
		// with no earlier completions or votes.
		JSONObject login = post("login_api", "email=voter" + System.nanoTime() + "@test.local&username=Voter");
		// Builds the "session_key=...&" prefix that each later form starts with, so those requests
		// count for the new player and not for the earlier login.
		String key = "session_key=" + login.getString("session_key") + "&";
		post("claim", key + "challenge_id=201&comment=hi");
		post("claim", key + "challenge_id=205&quiz_option_id=31");
		// The entries list is URL-encoded because its JSON holds braces, quotes and commas that
		// would otherwise break the form.
		post("claim", key + "challenge_id=213&entries=" + URLEncoder.encode("[{\"field_id\":1,\"field_entry\":\"5\"},"
				+ "{\"field_id\":2,\"field_entry\":\"2026-12-01\"},{\"field_id\":5,\"field_entry\":\"1\"}]", "UTF-8"));
		post("comment", key + "type=challenge&type_id=201&content=one");
		post("comment", key + "type=challenge&type_id=201&content=two");
		MultiMap session = new MultiMap();
		session.putString("session_key", login.getString("session_key"));
		session.putString("user_id", login.getString("user_id"));
		// Switches the app's own session to the new player, so the screens opened afterwards act
		// as that player.
		new AppSession(AppSession.SessionType.EMAIL).webViewCompleteLogin(session);
	}

	@Test
	public void theRightKeyUnlocksItsChallenge() throws Exception {
		signInNewPlayerWith49Points();
		// Claims challenge 210 with its key text through TopicScreensTest's helper; the profile of
		// challenge 218 must then show its general section.
		TopicScreensTest.claim("210", "Open Sesame", null);
		ChallengeProfileActivity inner = open("218");
		assertEquals(View.VISIBLE, inner.findViewById(R.id.ltChallengeProfileGeneral).getVisibility());
	}

	@Test
	public void voteThatEarnsAnAchievementOpensIt() throws Exception {
		signInNewPlayerWith49Points();

		// the vote counts, shows the point won, which makes 50 and earns "Point Collector"
		ChallengeProfileActivity info = open("204");
		// The count is read before voting so the check stays true whatever number of votes the
		// server already holds.
		String votes = text(info, R.id.txtChallengeProfileVotesCount);
		info.findViewById(R.id.btnChallengeProfileVote).performClick();
		// Waits for the points popup to be attached to the window, which shows the vote reply has
		// come back.
		TestServer.waitFor(() -> info.getWindow().getDecorView().findViewById(R.id.popupActionPoints) != null);
		// For example, a count of 4 before the click must read 5 after it.
		assertEquals(String.valueOf(Integer.parseInt(votes) + 1), text(info, R.id.txtChallengeProfileVotesCount));
		assertEquals(R.drawable.challenge_btn_voted,
				shadowOf(info.findViewById(R.id.btnChallengeProfileVote).getBackground()).getCreatedFromResId());
		assertEquals("+1", ((TextView) info.getWindow().getDecorView().findViewById(R.id.txtActionPoints)).getText().toString());
		// Moves the main looper's clock forward three seconds so that any delayed start of the
		// achievement screen runs before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent achievement = shadowOf(info).getNextStartedActivity();
		assertEquals(AchievementUnlockedActivity.class.getName(), achievement.getComponent().getClassName());
		assertEquals("Point Collector", achievement.getStringExtra("name"));
		// Opens the achievement intent as its own activity to check its description: 49 points
		// plus the 1 from the vote gives 50.
		AchievementUnlockedActivity screen = Robolectric.buildActivity(AchievementUnlockedActivity.class, achievement).setup().get();
		assertEquals("You earned 50 points!", ((TextView) screen.findViewById(R.id.txtAchievementDesc)).getText().toString());
	}

	@Test
	public void aCompletionMarksItsOwnChallengeCompletedAndKeepsItSo() throws Exception {
		signInNewPlayerWith49Points();
		ChallengeProfileActivity skyline = open("202");
		// Accept shows the claim button, which the completion events below act on.
		skyline.findViewById(R.id.btnChallengeProfileAccept).performClick();
		View claim = skyline.findViewById(R.id.btnChallengeProfileClaim);
		// A completion of a different challenge, 201, must leave this profile's claim button
		// enabled.
		LocalEventBus.getInstance(App.getContext()).raiseEvent(new ChallengeCompleteEvent.Builder("201").build());
		// Idling runs whatever the event bus queued on the main looper, so the assertions see the
		// screen after the event.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(claim.isEnabled());
		// A completion of this profile's own challenge hides Accept and leaves the claim button
		// visible but disabled.
		LocalEventBus.getInstance(App.getContext()).raiseEvent(new ChallengeCompleteEvent.Builder("202").build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, skyline.findViewById(R.id.btnChallengeProfileAccept).getVisibility());
		assertEquals(View.VISIBLE, claim.getVisibility());
		assertFalse(claim.isEnabled());
	}

	@Test
	public void aMediaWithoutATypeIsShown() throws Exception {
		TestServer.loginAlice();
		// The controller is kept, not only the activity, so the test can pause and resume the
		// screen after changing its data.
		ActivityController<ChallengeProfileActivity> controller = Robolectric.buildActivity(ChallengeProfileActivity.class,
				new Intent().putExtras(ChallengeProfileActivity.generateParameterBundle("204"))).setup();
		ChallengeProfileActivity guide = controller.get();
		TestServer.waitFor(() -> text(guide, R.id.txtChallengeProfileTitle).length() > 0);
		ChallengeProfileFragment fragment = (ChallengeProfileFragment) guide.getSupportFragmentManager().findFragmentById(R.id.frgChallengeProfile);
		// Reads the private "data" field of GTDataFragment through reflection to get the map the
		// fragment is showing.
		Field field = GTDataFragment.class.getDeclaredField("data");
		field.setAccessible(true);
		MultiMap data = (MultiMap) field.get(fragment);
		// Removes the type from the first media entry, and displayData re-renders the changed map,
		// so the screen must cope with a media that has only a URL.
		data.getList("medias").get(0).remove("type");
		fragment.displayData(data);
		// The pause and resume pass lets the WebView take up the media; its last loaded URL must
		// be the media's URL.
		controller.pause().resume();
		assertEquals("http://localhost:8765/guide", shadowOf((WebView) guide.findViewById(R.id.webChallengeMedia)).getLastLoadedUrl());
	}
}

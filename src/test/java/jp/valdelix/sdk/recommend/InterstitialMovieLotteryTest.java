/*
 * Checks that when two movie interstitials share a location, the ad picked for the movie screen is
 * also the one named in the read registration (L12) and the impression (AN2). It fetches the
 * server's L14 answer and adds ad 502 as a copy of the list's second entry. It gives 501's display
 * spec priority 0 and 502's copy priority 4, then makes that text the fixed L14 answer before the
 * game starts. After the native ad data is ready, it opens the movie interstitial and reads the
 * started screen's query and the posts that follow.
 */
package jp.valdelix.sdk.recommend;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.since;
import static jp.valdelix.sdk.AdTestSupport.startGameWithSdk;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport.ShadowAdvertisingIdClient;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** S2, the interstitial movie: the video screen plays the ad that the lottery picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class InterstitialMovieLotteryTest {

	@Test
	public void theMoviePlayedIsTheAdThatIsCounted() throws Exception {
		// Two movie interstitials at one location: 501 with priority 0 first, then 502, the only one that can win.
		JSONObject l14 = new JSONObject(new String(new URL(server.baseUrl() + "/api/L14").openStream().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray list = l14.getJSONArray("list");
		// Copying through the JSON text lets the edits change only the new entry; the movie URL's
		// _id_to=501 becomes _id_to=502 so the copy links to itself.
		JSONObject second = new JSONObject(list.getJSONObject(1).toString());
		second.put("ad_id", 502).put("appli_id", "502").put("movie_url", second.getString("movie_url").replace("_id_to=501", "_id_to=502"));
		list.put(second);
		JSONArray spec = l14.getJSONObject("interstitial_spec_list").getJSONArray("ad_display_spec");
		spec.getJSONObject(0).put("priority", 0);
		// The new spec copies spec 0 after its priority was set to 0, so only ad_id_to and the
		// priority 4 differ.
		spec.put(new JSONObject(spec.getJSONObject(0).toString()).put("ad_id_to", 502).put("priority", 4));
		// Set before the game starts, so the L14 data the SDK loads at start is this edited body.
		server.answer("L14", l14.toString());
		ShadowAdvertisingIdClient.id = "stand-in-ad-id";
		AppActivity activity = startGameWithSdk("movie-user");
		waitFor("native ad data", Utils::isAdNativeInitialized);
		// Requests before this index came from the start; since(from, ...) ignores them.
		int from = server.requests().size();

		RecommendNetwork.openInterstitialMovie(activity, "ADL_INTERSTITIAL", (ValdelixWebViewListener2) null);

		waitFor("the movie screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		String query = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("videoQuery");
		// The '&' on both sides keeps a longer id, such as 5021, from matching.
		assertTrue(query, query.contains("&ad_id_to=502&"));
		waitFor("the read registration and the impression", () -> !since(from, "L12").isEmpty() && !since(from, "AN2").isEmpty());
		assertEquals("502", since(from, "L12").get(0).param("ad_id_list[]"));
		assertEquals("502", since(from, "AN2").get(0).param("appli_id_to_list[]"));
	}
}

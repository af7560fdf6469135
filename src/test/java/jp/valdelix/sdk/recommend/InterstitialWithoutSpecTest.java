/*
 * Checks that interstitials still open when the L14 answer has no display specs and holds an
 * image-only ad 503 beside movie ad 501. The edited L14 text is made the server's fixed answer
 * before the game starts, so the SDK loads it at start. The test opens the plain interstitial and
 * waits for onOpened, then opens the movie interstitial and waits for a started screen. It asserts
 * nothing else, so it passes only by getting past both waits.
 */
package jp.valdelix.sdk.recommend;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.startGameWithSdk;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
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
import java.util.List;

/** S2, interstitials whose ads have no display spec, beside an image-only interstitial ad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class InterstitialWithoutSpecTest {

	@Test
	public void adsWithoutADisplaySpecStillShow() throws Exception {
		// The movie ad 501 and 503, a copy of it with a picture and no movie; no ad has a display spec.
		JSONObject l14 = new JSONObject(new String(new URL(server.baseUrl() + "/api/L14").openStream().readAllBytes(), StandardCharsets.UTF_8));
		// 503 is copied from list entry 1 through its JSON text, so removing movie_url and setting
		// ad_content_kind to 1 leave 501 as it was.
		JSONObject image = new JSONObject(l14.getJSONArray("list").getJSONObject(1).toString()).put("ad_id", 503).put("appli_id", "503");
		image.remove("movie_url");
		image.getJSONObject("external_ad_disp_mng").put("ad_content_kind", 1);
		l14.getJSONArray("list").put(image);
		// An empty ad_display_spec array means that no ad, 501 or 503, has a spec.
		l14.getJSONObject("interstitial_spec_list").put("ad_display_spec", new JSONArray());
		server.answer("L14", l14.toString());
		ShadowAdvertisingIdClient.id = "stand-in-ad-id";
		AppActivity activity = startGameWithSdk("no-spec-user");
		waitFor("native ad data", Utils::isAdNativeInitialized);

		List<String> events = RecommendNetworkTest.newEvents();
		RecommendNetwork.openInterstitial(activity, "ADL_INTERSTITIAL", (ValdelixWebViewListener2) RecommendNetworkTest.recorder(events));
		waitFor("the interstitial", () -> events.contains("onOpened"));
		// The plain interstitial is not closed first, so the movie screen must open while it is
		// still shown.
		RecommendNetwork.openInterstitialMovie(activity, "ADL_INTERSTITIAL", (ValdelixWebViewListener2) null);
		waitFor("the movie screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
	}
}

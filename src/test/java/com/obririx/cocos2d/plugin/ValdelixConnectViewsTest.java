package com.obririx.cocos2d.plugin;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.since;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;


import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.sdk.AdTestSupport.ShadowAdvertisingIdClient;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.standin.AdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** V4, V6, V7, V8, V10: the ad screens and views the engine opens through ValdelixConnect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAdvertisingIdClient.class,
		ValdelixConnectViewsTest.ShadowNativeConnect.class, ValdelixConnectViewsTest.ShadowLoadingWebView.class})
public class ValdelixConnectViewsTest {
	// The opening of a successful answer body: callers append an "info" object and the closing
	// brace, so a body built from it is valid JSON only with that trailing "}".
	private static final String OK = "{\"status\":true,\"error_code\":\"100000000\",";

	@Implements(ValdelixConnect.class)
	public static class ShadowNativeConnect {
		/**
		 * Static because Robolectric runs all of this class's tests in one sandbox. reset() zeroes
		 * it before each test.
		 */
		static int recommendCloses;

		/**
		 * Replaces the real onRecommendClose, so a test can count how often the close was
		 * reported.
		 */
		@Implementation
		protected static void onRecommendClose() { recommendCloses++; }
	}

	/** Every URL a web view, attached or not, was asked to load. */
	@Implements(WebView.class)
	public static class ShadowLoadingWebView extends ShadowWebView {
		/**
		 * Static and shared by every web view, so a view that was never attached still shows up.
		 * reset() clears it.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The super call keeps getLastLoadedUrl working for the tests that read it.
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	@Before
	public void reset() {
		// Null means no Play services, so each test starts without an advertising id unless it
		// sets one after this.
		ShadowAdvertisingIdClient.id = null;
		ShadowNativeConnect.recommendCloses = 0;
		ShadowLoadingWebView.loaded.clear();
	}

	private static AppActivity start() {
		AppActivity activity = AdTestSupport.startGameWithSdk("user1");
		// Waits until the SDK's Play-services check agrees with the shadow: available only when an
		// id is set.
		waitFor("advertising id check", () -> GoogleAdvertisingId.isGooglePlayServiceAvailable() == (ShadowAdvertisingIdClient.id != null));
		waitFor("native ad data", Utils::isAdNativeInitialized);
		// Each test has a fresh data dir: wait until this start's cache build has put the templates there.
		String dir = StorageFileManager.getCacheDirPath();
		waitFor("templates", () -> new File(dir, "tpl_banner_2.html").exists() && new File(dir, "tpl_inter_5.html").exists());
		// Recommend status must be known before a test opens the recommend list.
		waitFor("recommend status", ValdelixConnect::is_openRecommendAppliView);
		return activity;
	}

	private static void idle() {
		// Runs the main-thread tasks the code under test posted, so a check for absence sees their
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static IntentForResult screenStarted(AppActivity activity, String sdkType) {
		// The screen starts asynchronously. Peek waits without using up the intent that getNext
		// then takes.
		waitFor("screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(sdkType, started.intent.getStringExtra("sdktype"));
		return started;
	}

	private static Rect frame(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame;
	}

	private static WebView pageOf(IntentForResult started) {
		// Robolectric does not launch the started screen, so it is built here from the same
		// intent.
		Activity screen = Robolectric.buildActivity(ValdelixWebViewActivity.class, started.intent).setup().get();
		return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String template(WebView view) throws Exception {
		// The last loaded URL is a file URL of the filled template, so the file is read to check
		// its text.
		return Files.readString(Paths.get(Uri.parse(shadowOf(view).getLastLoadedUrl()).getPath()));
	}

	@Test
	public void rewardScreenOpensOnStatusOne() {
		AppActivity activity = start();
		waitFor("reward status 1", ValdelixConnect::is_openRewardAppliView);
		ValdelixConnect.openRewardAppliView("ADL_REWARD");
		String url = shadowOf(pageOf(screenStarted(activity, "ValdelixReward"))).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "/api/L2?is_sdk=1&ad_model=1&ad_location=ADL_REWARD"));
	}

	@Test
	public void rewardScreenStaysShutWithoutStatusOne() {
		AppActivity activity = start();
		try {
			// Status "0" turns the reward screen off. The finally block restores the default R10
			// answer for later tests.
			server.answer("R10", OK + "\"info\":{\"status\":\"0\",\"expire\":\"0\"}}");
			waitFor("reward status 0", () -> !ValdelixConnect.is_openRewardAppliView());
			ValdelixConnect.openRewardAppliView("ADL_REWARD");
			idle();
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
		} finally {
			server.answer("R10", null);
		}
	}

	@Test
	public void recommendListOpensRefreshesUnreadAndReportsItsClose() {
		AppActivity activity = start();
		ValdelixConnect.openRecommendAppliView("ADL_PERMANENT");
		IntentForResult started = screenStarted(activity, "ValdelixRecommend");
		WebView page = pageOf(started);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "/api/L2?is_sdk=1&ad_model=1&ad_location=ADL_PERMANENT"));

		// Counts the L11 requests first, so a new one can be told apart after the page finishes.
		int counts = server.requests("L11").size();
		// Robolectric loads no page, so the finish callback is called directly.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		waitFor("unread count asked again", () -> server.requests("L11").size() > counts);

		// The page's close link ends the screen; its result comes back to the game's activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "valdelix://ext-app:80/close");
		Activity screen = (Activity) page.getContext();
		assertTrue(screen.isFinishing());
		// Robolectric does not deliver the screen's result, so it is passed to the game's activity
		// by hand. That is what reports the close.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(1, ShadowNativeConnect.recommendCloses);
	}

	@Test
	public void interstitialShowsTheFilledTemplateCentredAndCloses() throws Exception {
		AppActivity activity = start();
		ValdelixConnect.openInterstitial("ADL_INTERSTITIAL");
		waitFor("interstitial", () -> popup() != null);
		PopupWindow popup = popup();
		assertTrue(popup.isShowing());
		// Popup content, then container, then the ad's web view.
		WebView ad = (WebView) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0);

		Rect frame = frame(activity);
		// The side is 70% of the frame's shorter edge. For example, a 480x800 frame gives 336.
		int side = (int) (Math.min(frame.width(), frame.height()) * 0.7);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ad.getLayoutParams();
		assertEquals(side, popup.getWidth() - lp.leftMargin - lp.rightMargin);
		assertEquals(lp.leftMargin, lp.rightMargin);
		// A tolerance of 1 allows for the integer halving when height minus side is odd.
		assertEquals((frame.height() - side) / 2, lp.topMargin, 1);
		String page = template(ad);
		// No "[[" may be left in the filled page.
		assertTrue(page.contains("data-ad-location=\"ADL_INTERSTITIAL\"") && page.contains("\"ad_id\":501") && !page.contains("[["));

		ValdelixConnect.closeInterstitial();
		idle();
		assertFalse(popup.isShowing());
		assertNull(ad.getParent());
	}

	@Test
	public void bannerAreaIsPlacedByTheMarginsAndCloses() throws Exception {
		AppActivity activity = start();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The test expects the top margin to be the frame height minus 150 and the bottom margin
		// 50. With an 800 frame that is 650 and 50, leaving 100 between them.
		ValdelixConnect.openAdArea("ADL_AREA", 100, 50);
		// The banner is added as the content view's last child.
		waitFor("banner", () -> content.getChildAt(content.getChildCount() - 1) instanceof ValdelixAdViewArea);
		WebView area = (WebView) content.getChildAt(content.getChildCount() - 1);

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) area.getLayoutParams();
		assertEquals(frame(activity).height() - 150, lp.topMargin);
		assertEquals(50, lp.bottomMargin);
		String page = template(area);
		assertTrue(page.contains("data-ad-location=\"ADL_AREA\"") && page.contains("\"ad_id\":201"));
		// The ad's text reaches the page's script as the server gave it: quotes, "$" and a newline.
		JSONObject ad = AdTestSupport.apps(page).getJSONObject(0);
		assertEquals("Ad \"201\" for $1", ad.getString("title"));
		assertEquals("Line one\nline two", ad.getString("description"));

		ValdelixConnect.closeAdArea();
		idle();
		assertNull(area.getParent());
	}

	@Test
	public void adsStayHiddenForAnUnknownLocation() {
		AppActivity activity = start();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Child count taken first, to prove that nothing gets added.
		int views = content.getChildCount();
		ValdelixConnect.openInterstitial("ADL_UNKNOWN");
		ValdelixConnect.openAdArea("ADL_UNKNOWN", 100, 50);
		idle();
		assertNull(popup());
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void ownAdImpressionAndClickArePostedAndTheClickOpensTheStorePage() {
		ShadowAdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
		start();
		// Request count before the calls. since() looks only at later requests.
		int n = server.requests().size();
		ValdelixConnect.showOwnAd("ADL_AREA", "201", "banner201.png");
		ValdelixConnect.touchOwnAd("ADL_AREA", "201", "banner201.png");
		waitFor("impression and click", () -> since(n, "AN2").size() == 1 && since(n, "AN3").size() == 1);
		AdServer.Request shown = since(n, "AN2").get(0);
		AdServer.Request touched = since(n, "AN3").get(0);
		assertEquals("201", shown.param("appli_id_to_list[]"));
		assertEquals("201", touched.param("appli_id_to"));
		// The same impression_id ties the click to its impression.
		assertEquals(shown.param("impression_id"), touched.param("impression_id"));
		// Not installed (an installed app would be launched): the target's store page is loaded.
		idle();
		assertTrue(ShadowLoadingWebView.loaded.contains(server.baseUrl() + "/page/store201"));
	}

	@Test
	public void ownAdPostsNothingWithoutAnAdvertisingIdALocationOrAKnownAd() {
		// No advertising id (no Play services): the code's own refusal, AD_TRACKING_LIMITED for the click.
		assertNothingPosted(start(), () -> {
			ValdelixConnect.showOwnAd("ADL_AREA", "201", "banner201.png");
			ValdelixConnect.touchOwnAd("ADL_AREA", "201", "banner201.png");
		});
		// With an id set, an empty location or an unknown ad ("999") must still post nothing.
		ShadowAdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
		assertNothingPosted(start(), () -> {
			ValdelixConnect.showOwnAd("", "201", "banner201.png");
			ValdelixConnect.touchOwnAd("", "201", "banner201.png");
			ValdelixConnect.touchOwnAd("ADL_AREA", "999", "banner999.png");
		});
	}

	private static void assertNothingPosted(AppActivity activity, Runnable calls) {
		int n = server.requests().size();
		calls.run();
		// A later request to wait for, so the earlier calls get time to post before the check that
		// they did not.
		ValdelixConnect.postAnalysisData("marker");
		waitFor("marker", () -> since(n, "AN1").stream().anyMatch(r -> r.params().toString().contains("marker")));
		idle();
		assertTrue(since(n, "AN2").isEmpty() && since(n, "AN3").isEmpty());
		// Nothing opened: no activity and no store page.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowLoadingWebView.loaded.isEmpty());
	}
}

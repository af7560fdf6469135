/*
 * Calls RecommendNetwork's public methods in a started AppActivity whose SDK talks to the local ad
 * server, and checks the started screens, the added views, the posted requests and the listener
 * callbacks. Listener callbacks are captured by recorder, a dynamic proxy that appends each call
 * to a list, and handler answers are captured by Answer and awaitAnswer. Asynchronous results are
 * awaited with waitFor polling, and several tests read server requests only from an index taken
 * before the call. Before each test, start sets the advertising id and starts the game with the
 * SDK.
 */
package jp.valdelix.sdk.recommend;

import static jp.valdelix.sdk.AdTestSupport.apps;
import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.startGameWithSdk;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport.ShadowAdvertisingIdClient;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.standin.AdServer;
import jp.valdelix.standin.AdServer.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** S2: RecommendNetwork's public calls, run in the game's AppActivity against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class RecommendNetworkTest {
	/** A listener of every form; it records each event as its method name and error code. */
	@SuppressWarnings("unchecked")
	static <T> T recorder(List<String> events) {
		// The proxy implements ValdelixWebViewListener4 and ValdelixWebViewListener at once, so
		// the same recorder can be passed to the call overloads that take either form.
		return (T) Proxy.newProxyInstance(RecommendNetworkTest.class.getClassLoader(),
				new Class<?>[] {ValdelixWebViewListener4.class, ValdelixWebViewListener.class}, (p, m, args) -> {
					// Object methods such as toString, equals and hashCode go to the events list
					// itself, so a recorder prints as its events and these calls are never
					// recorded.
					if (m.getDeclaringClass() == Object.class) return m.invoke(events, args);
					// Keeps only the first Integer argument; for example, onFailedOpen called with
					// an error and 8 records "onFailedOpen 8", onClosed with no arguments records
					// "onClosed", and int arguments arrive boxed, so they count too.
					events.add(m.getName() + Arrays.stream(args == null ? new Object[0] : args).filter(Integer.class::isInstance)
							.map(x -> " " + x).findFirst().orElse(""));
					return null;
				});
	}

	static List<String> newEvents() {
		return new ArrayList<String>();
	}

	/** The one answer of a handler. */
	static class Answer extends ValdelixNetworkHandler {
		/**
		 * Both fields are volatile because the handler is called back on another thread while
		 * waitFor polls them.
		 */
		volatile Object ok;
		volatile Throwable fail;
		public void onSuccess(Object result) { ok = result; }
		public void onFailure(Throwable e) { fail = e; }
	}

	/**
	 * Returns ok, which stays null if the answer was a failure, so a failed call shows up as an
	 * assertEquals mismatch rather than an exception.
	 */
	static Object awaitAnswer(Consumer<Answer> call) {
		Answer answer = new Answer();
		call.accept(answer);
		waitFor("an answer", () -> answer.ok != null || answer.fail != null);
		return answer.ok;
	}

	private AppActivity activity;

	@Before
	public void start() {
		// The shadow's id is static; it is set before the start so the SDK can read an advertising
		// id during start.
		ShadowAdvertisingIdClient.id = "stand-in-ad-id";
		activity = startGameWithSdk("s2-user");
	}

	/**
	 * Each screen is closed before the next opens. The older listener form reports "OnClosed" with
	 * a capital O and the newer forms report "onClosed", which is why closeScreen is given the
	 * expected name.
	 */
	@Test
	public void listAndAdScreensOpenTheServersPageAndReportTheClose() {
		List<String> old = newEvents(), listener3 = newEvents(), listener2 = newEvents();
		RecommendNetwork.openAppList(activity, "ADL_PERMANENT", (ValdelixWebViewListener) recorder(old));
		closeScreen("ad_model=1&ad_location=ADL_PERMANENT&", old, "OnClosed");
		RecommendNetwork.openAppList(activity, "ADL_PERMANENT", (ValdelixWebViewListener3) recorder(listener3));
		closeScreen("ad_model=1&ad_location=ADL_PERMANENT&", listener3, "onClosed");
		RecommendNetwork.openAdScreen(activity, "rc-s2", AdModel.INTERSTITIAL, "ADL_INTERSTITIAL", recorder(listener2));
		closeScreen("ad_model=5&ad_location=ADL_INTERSTITIAL&", listener2, "onClosed");
	}

	/** The screen started on the server's page; its close comes back through AppActivity.onActivityResult. */
	private void closeScreen(String query, List<String> events, String closed) {
		// getNextStartedActivityForResult consumes the intent, so the next closeScreen only sees
		// the screen started after it.
		waitFor("the screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ValdelixWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		// The page URL is the server's L2 path with is_sdk=1 followed by the model and location,
		// for example ad_model=5&ad_location=ADL_INTERSTITIAL& for the interstitial screen.
		assertTrue(started.intent.getStringExtra("url").startsWith(server.baseUrl() + "/api/L2?is_sdk=1&" + query));
		// Delivers the result to AppActivity.onActivityResult, which routes it to the listener.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		// The list must hold exactly the close event, so these screens report no onOpened
		// beforehand.
		assertEquals(List.of(closed), events);
	}

	@Test
	public void adAreaAndInterstitialsShowTheFilledTemplates() throws Exception {
		// The area and interstitial views are filled from these stored templates, so nothing is
		// opened until both files are present.
		waitFor("the templates", () -> StorageFileManager.checkStoragefile("/tpl_banner_2.html")
				&& StorageFileManager.checkStoragefile("/tpl_inter_5.html"));
		FrameLayout parent = new FrameLayout(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(parent);
		List<String> area = newEvents(), old = newEvents(), listener2 = newEvents(), placed = newEvents();
		RecommendNetwork.openAdArea(activity, parent, "rc", new Rect(1, 2, 3, 4), AdModel.AREA_RECTANGLE, "ADL_AREA", AdVerticalAlign.BOTTOM, recorder(area));
		waitFor("the ad area", () -> parent.getChildCount() == 1);
		WebView view = (WebView) parent.getChildAt(0);
		// The area's WebView loads a local file URL; the ads read from that file must carry the
		// server's banner, which shows the template was filled.
		assertTrue(apps(Files.readString(Path.of(URI.create(shadowOf(view).getLastLoadedUrl())))).getJSONObject(0).getString("banner_url").endsWith("/res/banner201.png"));
		RecommendNetwork.setAdAreaVisible(activity, parent, false);
		// setAdAreaVisible acts at once on the WebView itself, so no wait is needed before
		// checking.
		assertEquals(View.GONE, view.getVisibility());
		RecommendNetwork.setAdAreaVisible(activity, parent, true);
		assertEquals(View.VISIBLE, view.getVisibility());
		RecommendNetwork.closeAdArea(activity, parent);
		waitFor("the area closed", () -> parent.getChildCount() == 0 && area.equals(List.of("onOpened", "onClosed")));

		RecommendNetwork.openInterstitial(activity, "ADL_INTERSTITIAL", (ValdelixWebViewListener) recorder(old));
		// Without a position the ad keeps the 608x844 portrait aspect in the full-screen popup.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) openedInterstitial(null).getLayoutParams();
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
		// Width over height of the space left inside the margins must be 608/844 ≈ 0.720 within
		// 0.01; for example, on a 720-wide screen with no side margins, the ad is about
		// 720×844/608 ≈ 999 high and the rest of the height goes to the top and bottom margins.
		assertEquals(608.0 / 844, (screen.x - lp.leftMargin - lp.rightMargin) / (double) (screen.y - lp.topMargin - lp.bottomMargin), 0.01);
		RecommendNetwork.closeInterstitial(activity);
		RecommendNetwork.openInterstitial(activity, "ADL_INTERSTITIAL", (ValdelixWebViewListener2) recorder(listener2));
		openedInterstitial(listener2);
		RecommendNetwork.closeInterstitial(activity);
		// Positioned form: top-left (10, 20), width 300, vertically centred; this test only checks
		// that it opens and closes.
		RecommendNetwork.openInterstitial(activity, "ADL_INTERSTITIAL", new Point(10, 20), 300, AdVerticalAlign.MIDDLE, recorder(placed));
		openedInterstitial(placed);
		RecommendNetwork.closeInterstitial(activity);
		// The three lists' texts are joined; the close callbacks may arrive after
		// closeInterstitial returns, hence the wait.
		waitFor("closed", () -> "[OnClosed][onOpened, onClosed][onOpened, onClosed]".equals("" + old + listener2 + placed));
	}

	private static ValdelixAdViewCore openedInterstitial(List<String> events) {
		// Takes the top interstitial before waiting, so a view left over from the previous open is
		// not mistaken for the new one.
		ValdelixAdViewCore before = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class);
		waitFor("the interstitial", () -> (events == null || events.contains("onOpened"))
				&& ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class) != before);
		return ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class);
	}

	@Test
	public void statusCountAndCacheAnswersComeFromTheServer() {
		// Clearing the cache makes the first getAdStatus ask the server, so exactly one L4 query
		// is counted below.
		RecommendNetwork.clearAdStatusCache();
		int from = server.requests("L4").size();
		assertEquals(1, awaitAnswer(h -> RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h)));
		assertEquals(1, awaitAnswer(h -> RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h))); // from the cache
		List<Request> asked = server.requests("L4");
		// The AREA_RECTANGLE status goes out with ad_model=2; counting one such query since from
		// shows that the second answer came from the cache.
		assertEquals(1, asked.subList(from, asked.size()).stream().filter(r -> "2".equals(r.param("ad_model"))).count());
		// The game's own package is installed, so this must be true once the SDK is initialized.
		assertTrue(RecommendNetwork.isInstalledAppli(activity.getPackageName()));
		Object shown = awaitAnswer(h -> RecommendNetwork.getAdDisplayStatus(AdModel.LIST, "ADL_PERMANENT", h));
		assertEquals(1, ((RecommendNetwork.AdDisplayStatus) shown).getBannerDisplayStatus());
		RecommendNetwork.makeNativeAdDataCache(null);
		// Waits for both the native data and the downloaded movie file before asking for the
		// external ad status.
		waitFor("native ad data", () -> Utils.isAdNativeInitialized() && StorageFileManager.checkStoragefile("/movie/movie501.mp4"));
		assertEquals(1, awaitAnswer(h -> RecommendNetwork.getExternalAdStatus(h)));
	}

	@Test
	public void ownAdWithAModelPostsTheImpressionAndTheClick() {
		// The impression and click posts wait on the advertising id and the native data, so both
		// must be ready first.
		waitFor("Play services", () -> GoogleAdvertisingId.isGooglePlayServiceAvailable() && Utils.isAdNativeInitialized());
		int from = server.requests().size();
		// Called with the INTERSTITIAL model at ADL_AREA, so posted finds its AN2 by ad_model=5
		// and that location.
		RecommendNetwork.showOwnAd("ADL_AREA", AdModel.INTERSTITIAL, "201", "banner201.png");
		Request shown = posted("AN2", from);
		PackageInfo target = new PackageInfo();
		target.packageName = "com.example.target201";
		// With the target app installed, touching the ad launches its main activity, and the click
		// post carries install_flg 1.
		shadowOf(activity.getPackageManager()).installPackage(target);
		RecommendNetwork.touchOwnAd(activity, "ADL_AREA", AdModel.INTERSTITIAL, "201", "banner201.png", recorder(newEvents()));
		assertEquals(new ComponentName("com.example.target201", "com.example.target201.Main"),
				shadowOf(activity).getNextStartedActivity().getComponent());
		Request touched = posted("AN3", from);
		// The click must reuse the impression's id, so both posts can be matched on the server.
		assertEquals(shown.param("impression_id"), touched.param("impression_id"));
		assertEquals("201,banner201.png,1", touched.param("appli_id_to") + "," + touched.param("creative_id") + "," + touched.param("install_flg"));
	}

	/** The first post to code since from with ad model 5 at ADL_AREA. */
	private static Request posted(String code, int from) {
		// A one-element array lets the polling lambda hand back the request it found.
		Request[] found = new Request[1];
		waitFor(code, () -> {
			List<Request> all = server.requests();
			found[0] = all.subList(from, all.size()).stream().filter(r -> code.equals(r.code())
					&& "5".equals(r.param("ad_model")) && "ADL_AREA".equals(r.param("ad_location"))).findFirst().orElse(null);
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void videoScreensShowThePosterPlayAndEndOnTheEndPage() {
		waitFor("native ad data", Utils::isAdNativeInitialized);
		List<String> auto = newEvents(), manual = newEvents(), inPlace = newEvents();
		RecommendNetwork.openInterstitialMovie(activity, "ADL_INTERSTITIAL", recorder(auto));
		waitFor("the movie screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent movie = shadowOf(activity).getNextStartedActivityForResult().intent;
		String query = movie.getStringExtra("videoQuery");
		// The movie interstitial starts the video screen with autoPlay set and a query naming the
		// downloaded movie file.
		assertTrue(movie.getBooleanExtra("autoPlay", false) && query.contains("movie501.mp4&"));
		// The started intent is only recorded, so the video activity is built from it here.
		ActivityController<ValdelixVideoViewActivity> c = Robolectric.buildActivity(ValdelixVideoViewActivity.class, movie).setup();
		// With autoPlay, being prepared is enough to start play, which posts AN4 status 1.
		shadowOf(videoIn(c.get())).getOnPreparedListener().onPrepared(new MediaPlayer());
		waitFor("the play post", () -> an4(query).equals(List.of("1")));
		// A playback error before the end shows the error text.
		ViewGroup autoBox = (ViewGroup) videoIn(c.get()).getParent();
		shadowOf(videoIn(c.get())).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The error text is added as the last child of the video's container.
		View error = autoBox.getChildAt(autoBox.getChildCount() - 1);
		assertTrue(error instanceof TextView && error.getVisibility() == View.VISIBLE);
		// Pausing the video activity ends the screen and reports onClosed after onLoaded and
		// onOpened.
		c.pause();
		assertEquals(List.of("onLoaded", "onOpened", "onClosed"), auto);

		// Prefixing the impression id, for example impression_id=abc becomes impression_id=s2-abc,
		// keeps an4 from counting the first run's posts.
		String own = query.replace("impression_id=", "impression_id=s2-");
		RecommendNetwork.openVideoActivty(activity, own, recorder(manual));
		c = Robolectric.buildActivity(ValdelixVideoViewActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		ValdelixAdViewVideo video = videoIn(c.get());
		ViewGroup box = (ViewGroup) video.getParent();
		// The poster and controls are added after the video view, so the test waits for four
		// children in the container and six in the controls at index 2.
		waitFor("poster and controls", () -> box.getChildCount() == 4 && ((ViewGroup) box.getChildAt(2)).getChildCount() == 6);
		View poster = box.getChildAt(1);
		ViewGroup controls = (ViewGroup) box.getChildAt(2);
		assertEquals(View.VISIBLE, poster.getVisibility());
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		controls.getChildAt(controls.getChildCount() - 1).performClick(); // the play button, shown last
		// Clicking play hides the poster.
		assertEquals(View.INVISIBLE, poster.getVisibility());
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		// On completion the end page is added as the container's last child.
		WebView end = (WebView) box.getChildAt(box.getChildCount() - 1);
		String b = server.baseUrl();
		assertTrue(shadowOf(end).getLastLoadedUrl().startsWith(b + "/api/L16?impression_id=s2-"));
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, b + "/repeat");
		// A mailto link is taken over by the client, which returns true.
		assertTrue(shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, "mailto:ad@example.com"));
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, b + "/store");
		// Sorting makes the check independent of the order in which the posts arrive.
		waitFor("the movie posts", () -> an4(own).equals(List.of("1", "1", "2", "4")));
		// The store link ends by loading the ad's store page, with is_sdk=1 and ad_id_to=501, in
		// the end page, and the activity finishes.
		assertTrue(shadowOf(end).getLastLoadedUrl().startsWith(b + "/page/store501?is_sdk=1&ad_id_to=501"));
		assertTrue(c.get().isFinishing());
		assertEquals(List.of("onMovieFinished"), manual);

		// A poster that fails to download leaves the controls and the error text without it.
		RecommendNetwork.openVideoView(activity, own.replace("/img/poster501.png", "/img/missing.png"), recorder(inPlace));
		video = videoIn(activity);
		ViewGroup noPoster = (ViewGroup) video.getParent();
		// Without the poster the container holds three children: video, controls and error text.
		waitFor("controls without a poster", () -> noPoster.getChildCount() == 3);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		// A back key release on the video closes it and reports onClosed.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("onLoaded", "onOpened", "onClosed"), inPlace);
	}

	private static ValdelixAdViewVideo videoIn(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the last child of the content view being a container whose first child is the
		// video; any other layout fails the cast.
		return (ValdelixAdViewVideo) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	/** The statuses of the movie posts (AN4) for the query's impression, sorted. */
	private static List<String> an4(String query) {
		// Pulls the impression id from the query; for example "a=1&impression_id=s2-x&b=2" yields
		// "s2-x". A query without impression_id is left whole and matches no request.
		String impression = query.replaceAll(".*impression_id=([^&]*).*", "$1");
		return server.requests("AN4").stream().filter(r -> impression.equals(r.param("impression_id")))
				.map(r -> r.param("status")).sorted().toList();
	}

	@Test
	public void mistakesEndInTheCodesOwnErrorPaths() {
		List<String> early = newEvents();
		Answer status = new Answer();
		// The finally below turns initialization back on, so the steps after it and later tests
		// run with the SDK initialized.
		ValdelixSettings.setIsInitialized(false); // as before initialize
		try {
			RecommendNetwork.openAppList(activity, "ADL_PERMANENT", (ValdelixWebViewListener3) recorder(early));
			RecommendNetwork.openVideoActivty(activity, "movie_url=x", recorder(early));
			RecommendNetwork.getAdStatus(AdModel.LIST, status);
			assertFalse(RecommendNetwork.isInstalledAppli(activity.getPackageName()));
		} finally {
			ValdelixSettings.setIsInitialized(true);
		}
		// The app list and the video activity each fail with code 3; getAdStatus reports the same
		// code through onFailure.
		assertEquals(Collections.nCopies(2, "onFailedOpen 3"), early);
		assertEquals(3, ((ValdelixException) status.fail).getErrorCode().getValue());

		List<String> area = newEvents(), inter = newEvents(), movie = newEvents(), touch = newEvents();
		// A null parent, null rectangle and unknown location.
		RecommendNetwork.openAdArea(activity, null, "rc", null, AdModel.AREA_RECTANGLE, "NO_SUCH", AdVerticalAlign.BOTTOM, recorder(area));
		RecommendNetwork.openInterstitial(activity, "NO_SUCH", (ValdelixWebViewListener2) recorder(inter));
		RecommendNetwork.openInterstitialMovie(activity, "NO_SUCH", recorder(movie));
		RecommendNetwork.touchOwnAd(activity, "", AdModel.AREA_RECTANGLE, "201", "banner201.png", recorder(touch));
		// touch is not waited for: the assertion below expects its failure to be recorded already
		// when touchOwnAd returns.
		waitFor("no ad there", () -> area.size() + inter.size() + movie.size() == 3);
		assertEquals("[onFailedOpen 8][onFailedOpen 8][onFailedOpen 12][onFailedOpen 4]", "" + area + inter + movie + touch);

		List<String> failing = newEvents();
		try {
			server.answer("L4", AdServer.ERROR_BODY);
			// The cache is cleared so the status is asked for again and gets the error body.
			RecommendNetwork.clearAdStatusCache();
			RecommendNetwork.openAdScreen(activity, null, AdModel.LIST, "ADL_PERMANENT", recorder(failing));
			waitFor("the error answer", () -> failing.size() == 1);
		} finally {
			server.answer("L4", null);
			// Restoring the answer and clearing the cache in finally keeps the error status out of
			// later calls.
			RecommendNetwork.clearAdStatusCache();
		}
		assertEquals(List.of("onFailedOpen 1"), failing);
	}
}

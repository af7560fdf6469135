package jp.valdelix.sdk.recommend;

import static jp.valdelix.sdk.AdTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;


import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.common.*;
import jp.valdelix.sdk.common.ValdelixConsts.*;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.*;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.*;
import jp.valdelix.standin.AdServer;
import jp.valdelix.standin.AdServer.Request;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** S2: RecommendNetwork's public calls, run in the game's AppActivity against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class RecommendNetworkTest {
	/** A listener of every form; it records each event as its method name and error code. */
	@SuppressWarnings("unchecked")
	static <T> T rec(List<String> ev) {
		return (T) Proxy.newProxyInstance(RecommendNetworkTest.class.getClassLoader(),
				new Class<?>[] {ValdelixWebViewListener4.class, ValdelixWebViewListener.class}, (p, m, args) -> {
					if (m.getDeclaringClass() == Object.class) return m.invoke(ev, args);
					ev.add(m.getName() + Arrays.stream(args == null ? new Object[0] : args).filter(Integer.class::isInstance)
							.map(x -> " " + x).findFirst().orElse(""));
					return null;
				});
	}

	static List<String> ev() {
		return new ArrayList<String>();
	}

	/** The one answer of a handler. */
	static class Got extends ValdelixNetworkHandler {
		volatile Object ok;
		volatile Throwable fail;
		public void onSuccess(Object result) { ok = result; }
		public void onFailure(Throwable e) { fail = e; }
	}

	static Object ask(Consumer<Got> call) {
		Got got = new Got();
		call.accept(got);
		waitFor("an answer", () -> got.ok != null || got.fail != null);
		return got.ok;
	}

	private AppActivity a;

	@Before
	public void start() {
		ShadowAdvertisingIdClient.id = "stand-in-ad-id";
		a = startGameWithSdk("s2-user");
	}

	@Test
	public void listAndAdScreensOpenTheServersPageAndReportTheClose() {
		List<String> old = ev(), l3 = ev(), l2 = ev();
		RecommendNetwork.openAppList(a, "ADL_PERMANENT", (ValdelixWebViewListener) rec(old));
		closeScreen("ad_model=1&ad_location=ADL_PERMANENT&", old, "OnClosed");
		RecommendNetwork.openAppList(a, "ADL_PERMANENT", (ValdelixWebViewListener3) rec(l3));
		closeScreen("ad_model=1&ad_location=ADL_PERMANENT&", l3, "onClosed");
		RecommendNetwork.openAdScreen(a, "rc-s2", AdModel.INTERSTITIAL, "ADL_INTERSTITIAL", rec(l2));
		closeScreen("ad_model=5&ad_location=ADL_INTERSTITIAL&", l2, "onClosed");
	}

	/** The screen started on the server's page; its close comes back through AppActivity.onActivityResult. */
	private void closeScreen(String query, List<String> ev, String closed) {
		waitFor("the screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ValdelixWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getStringExtra("url").startsWith(server.baseUrl() + "/api/L2?is_sdk=1&" + query));
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(List.of(closed), ev);
	}

	@Test
	public void adAreaAndInterstitialsShowTheFilledTemplates() throws Exception {
		waitFor("the templates", () -> StorageFileManager.checkStoragefile("/tpl_banner_2.html")
				&& StorageFileManager.checkStoragefile("/tpl_inter_5.html"));
		FrameLayout parent = new FrameLayout(a);
		((ViewGroup) a.findViewById(android.R.id.content)).addView(parent);
		List<String> area = ev(), old = ev(), l2 = ev(), placed = ev();
		RecommendNetwork.openAdArea(a, parent, "rc", new Rect(1, 2, 3, 4), AdModel.AREA_RECTANGLE, "ADL_AREA", AdVerticalAlign.BOTTOM, rec(area));
		waitFor("the ad area", () -> parent.getChildCount() == 1);
		WebView view = (WebView) parent.getChildAt(0);
		assertTrue(Files.readString(Path.of(URI.create(shadowOf(view).getLastLoadedUrl()))).contains("/res/banner201.png"));
		RecommendNetwork.setAdAreaVisible(a, parent, false);
		assertEquals(View.GONE, view.getVisibility());
		RecommendNetwork.setAdAreaVisible(a, parent, true);
		assertEquals(View.VISIBLE, view.getVisibility());
		RecommendNetwork.closeAdArea(a, parent);
		waitFor("the area closed", () -> parent.getChildCount() == 0 && area.equals(List.of("onOpened", "onClosed")));

		RecommendNetwork.openInterstitial(a, "ADL_INTERSTITIAL", (ValdelixWebViewListener) rec(old));
		openedInterstitial(null);
		RecommendNetwork.closeInterstitial(a);
		RecommendNetwork.openInterstitial(a, "ADL_INTERSTITIAL", (ValdelixWebViewListener2) rec(l2));
		openedInterstitial(l2);
		RecommendNetwork.closeInterstitial(a);
		RecommendNetwork.openInterstitial(a, "ADL_INTERSTITIAL", new Point(10, 20), 300, AdVerticalAlign.MIDDLE, rec(placed));
		openedInterstitial(placed);
		RecommendNetwork.closeInterstitial(a);
		waitFor("closed", () -> "[OnClosed][onOpened, onClosed][onOpened, onClosed]".equals("" + old + l2 + placed));
	}

	private static ValdelixAdViewCore openedInterstitial(List<String> ev) {
		ValdelixAdViewCore before = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class);
		waitFor("the interstitial", () -> (ev == null || ev.contains("onOpened"))
				&& ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class) != before);
		return ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewInterstitial.class);
	}

	@Test
	public void statusCountAndCacheAnswersComeFromTheServer() {
		RecommendNetwork.clearAdStatusCache();
		int from = server.requests("L4").size();
		assertEquals(1, ask(h -> RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h)));
		assertEquals(1, ask(h -> RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h))); // from the cache
		List<Request> asked = server.requests("L4");
		assertEquals(1, asked.subList(from, asked.size()).stream().filter(r -> "2".equals(r.param("ad_model"))).count());
		try {
			server.answer("L4", "{\"status\":true,\"error_code\":\"100000000\",\"info\":{\"status\":\"0\",\"expire\":\"300\"}}");
			RecommendNetwork.clearAdStatusCache();
			assertEquals(0, ask(h -> RecommendNetwork.getAdStatus(AdModel.AREA_RECTANGLE, h)));
			server.answer("L11", "{\"status\":true,\"error_code\":\"100000000\",\"unread_count\":7}");
			assertEquals(7, ask(h -> RecommendNetwork.getUnreadCount(AdModel.LIST, "ADL_PERMANENT", h)));
		} finally {
			server.answer("L4", null);
			server.answer("L11", null);
			RecommendNetwork.clearAdStatusCache();
		}
		assertTrue(RecommendNetwork.isInstalledAppli(a.getPackageName()));
		Object shown = ask(h -> RecommendNetwork.getAdDisplayStatus(AdModel.LIST, "ADL_PERMANENT", h));
		assertEquals(1, ((RecommendNetwork.AdDisplayStatus) shown).getBannerDisplayStatus());
		RecommendNetwork.makeNativeAdDataCache(null);
		waitFor("native ad data", () -> Utils.isAdNativeInitialized() && StorageFileManager.checkStoragefile("/movie/movie501.mp4"));
		assertEquals(1, ask(h -> RecommendNetwork.getExternalAdStatus(h)));
	}

	@Test
	public void ownAdWithAModelPostsTheImpressionAndTheClick() {
		waitFor("Play services", () -> GoogleAdvertisingId.isGooglePlayServiceAvailable() && Utils.isAdNativeInitialized());
		int from = server.requests().size();
		RecommendNetwork.showOwnAd("ADL_AREA", AdModel.INTERSTITIAL, "201", "banner201.png");
		Request shown = posted("AN2", from);
		PackageInfo target = new PackageInfo();
		target.packageName = "com.example.target201";
		shadowOf(a.getPackageManager()).installPackage(target);
		RecommendNetwork.touchOwnAd(a, "ADL_AREA", AdModel.INTERSTITIAL, "201", "banner201.png", rec(ev()));
		assertEquals(new ComponentName("com.example.target201", "com.example.target201.Main"),
				shadowOf(a).getNextStartedActivity().getComponent());
		Request touched = posted("AN3", from);
		assertEquals(shown.param("impression_id"), touched.param("impression_id"));
		assertEquals("201,banner201.png,1", touched.param("appli_id_to") + "," + touched.param("creative_id") + "," + touched.param("install_flg"));
	}

	/** The first post to code since from with ad model 5 at ADL_AREA. */
	private static Request posted(String code, int from) {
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
		List<String> auto = ev(), manual = ev(), inPlace = ev();
		RecommendNetwork.openInterstitialMovie(a, "ADL_INTERSTITIAL", rec(auto));
		waitFor("the movie screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent movie = shadowOf(a).getNextStartedActivityForResult().intent;
		String query = movie.getStringExtra("videoQuery");
		assertTrue(movie.getBooleanExtra("autoPlay", false) && query.contains("movie501.mp4&"));
		ActivityController<ValdelixVideoViewActivity> c = Robolectric.buildActivity(ValdelixVideoViewActivity.class, movie).setup();
		shadowOf(videoIn(c.get())).getOnPreparedListener().onPrepared(new MediaPlayer());
		waitFor("the play post", () -> an4(query).equals(List.of("1")));
		c.pause();
		assertEquals(List.of("onLoaded", "onOpened", "onClosed"), auto);

		String own = query.replace("impression_id=", "impression_id=s2-");
		RecommendNetwork.openVideoActivty(a, own, rec(manual));
		c = Robolectric.buildActivity(ValdelixVideoViewActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup();
		ValdelixAdViewVideo video = videoIn(c.get());
		ViewGroup box = (ViewGroup) video.getParent();
		waitFor("poster and controls", () -> box.getChildCount() == 4 && ((ViewGroup) box.getChildAt(2)).getChildCount() == 6);
		View poster = box.getChildAt(1);
		ViewGroup controls = (ViewGroup) box.getChildAt(2);
		assertEquals(View.VISIBLE, poster.getVisibility());
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		controls.getChildAt(controls.getChildCount() - 1).performClick(); // the play button, shown last
		assertEquals(View.INVISIBLE, poster.getVisibility());
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
		WebView end = (WebView) box.getChildAt(box.getChildCount() - 1);
		String b = server.baseUrl();
		assertTrue(shadowOf(end).getLastLoadedUrl().startsWith(b + "/api/L16?impression_id=s2-"));
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, b + "/repeat");
		shadowOf(end).getWebViewClient().shouldOverrideUrlLoading(end, b + "/store");
		waitFor("the movie posts", () -> an4(own).equals(List.of("1", "1", "2", "4")));
		assertTrue(shadowOf(end).getLastLoadedUrl().startsWith(b + "/page/store501?is_sdk=1&ad_id_to=501"));
		assertTrue(c.get().isFinishing());
		assertEquals(List.of("onMovieFinished"), manual);

		RecommendNetwork.openVideoView(a, own, rec(inPlace));
		video = videoIn(a);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("onLoaded", "onOpened", "onClosed"), inPlace);
	}

	private static ValdelixAdViewVideo videoIn(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (ValdelixAdViewVideo) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
	}

	/** The statuses of the movie posts (AN4) for the query's impression, sorted. */
	private static List<String> an4(String query) {
		String impression = query.replaceAll(".*impression_id=([^&]*).*", "$1");
		return server.requests("AN4").stream().filter(r -> impression.equals(r.param("impression_id")))
				.map(r -> r.param("status")).sorted().toList();
	}

	@Test
	public void mistakesEndInTheCodesOwnErrorPaths() {
		List<String> early = ev();
		Got status = new Got();
		ValdelixSettings.setIsInitialized(false); // as before initialize
		try {
			RecommendNetwork.openAppList(a, "ADL_PERMANENT", (ValdelixWebViewListener3) rec(early));
			RecommendNetwork.openVideoActivty(a, "movie_url=x", rec(early));
			RecommendNetwork.getAdStatus(AdModel.LIST, status);
			assertFalse(RecommendNetwork.isInstalledAppli(a.getPackageName()));
		} finally {
			ValdelixSettings.setIsInitialized(true);
		}
		assertEquals(Collections.nCopies(2, "onFailedOpen 3"), early);
		assertEquals(3, ((ValdelixException) status.fail).getErrorCode().getValue());

		List<String> area = ev(), inter = ev(), movie = ev(), touch = ev();
		RecommendNetwork.openAdArea(a, null, "rc", null, AdModel.AREA_RECTANGLE, "NO_SUCH", AdVerticalAlign.BOTTOM, rec(area));
		RecommendNetwork.openInterstitial(a, "NO_SUCH", (ValdelixWebViewListener2) rec(inter));
		RecommendNetwork.openInterstitialMovie(a, "NO_SUCH", rec(movie));
		RecommendNetwork.touchOwnAd(a, "", AdModel.AREA_RECTANGLE, "201", "banner201.png", rec(touch));
		waitFor("no ad there", () -> area.size() + inter.size() + movie.size() == 3);
		assertEquals("[onFailedOpen 8][onFailedOpen 8][onFailedOpen 12][onFailedOpen 4]", "" + area + inter + movie + touch);

		List<String> failing = ev();
		try {
			server.answer("L4", AdServer.ERROR_BODY);
			RecommendNetwork.clearAdStatusCache();
			RecommendNetwork.openAdScreen(a, null, AdModel.LIST, "ADL_PERMANENT", rec(failing));
			waitFor("the error answer", () -> failing.size() == 1);
		} finally {
			server.answer("L4", null);
			RecommendNetwork.clearAdStatusCache();
		}
		assertEquals(List.of("onFailedOpen 1"), failing);
	}
}

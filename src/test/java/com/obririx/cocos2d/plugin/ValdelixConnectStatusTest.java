/*
 * Drives ValdelixConnect against the local ad server from AdTestSupport, which records each
 * request by its API code and can be told to fail every request or to give a fixed body for one
 * code. Most tests start the game with a user through startGame, then read what was sent with
 * since, server.requests and reachPoints, or change answers and read the statuses back through
 * askStatuses and statuses. ValdelixConnect keeps its state in static fields, so forgetStart
 * clears the started flag before initialize is called again, and answers set with server.answer
 * are given null again in finally blocks so later tests get the defaults.
 */
package com.obririx.cocos2d.plugin;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** V1, V2, V3, V5, V9, V11: ValdelixConnect's start, user id, statuses, reach point and resume. */
@RunWith(RobolectricTestRunner.class)
public class ValdelixConnectStatusTest {
	private static final String USER = "user-v";
	/**
	 * Spliced into answer bodies as their success fields.
	 */
	private static final String OK = "\"status\":true,\"error_code\":\"100000000\"";

	/** initialize() runs once per class loader; these tests start it again. */
	private static void forgetStart() throws Exception {
		// The field is static, hence the null target; once false, initialize runs its whole chain
		// again.
		Field f = ValdelixConnect.class.getDeclaredField("is_initialize_");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	/** The API codes (and AN1 action types, as "AN1:n") of the requests after index from. */
	private static List<String> since(int from) {
		// For example, requests A3, AN1 with action_type 2, then D1 from index 0 give ["A3",
		// "AN1:2", "D1"]; String.valueOf turns a null code into "null".
		List<String> codes = new ArrayList<String>();
		List<AdServer.Request> all = server.requests();
		for (AdServer.Request r : all.subList(from, all.size())) {
			codes.add("AN1".equals(r.code()) ? "AN1:" + r.param("action_type") : String.valueOf(r.code()));
		}
		return codes;
	}

	private static void install(String... packages) {
		for (String p : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = p;
			// Registering with the shadow PackageManager lets the SDK's installed-app checks find
			// the package.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/**
	 * As the engine asks: setUserID raises the wait flags, the status queries clear them once answered.
	 * Returns what the two queries returned: the flags the previous answers set.
	 */
	private static boolean[] askStatuses() {
		ValdelixConnect.setUserID(USER);
		// Both queries return at once with flags from earlier answers while the new answers come
		// later; waitFor blocks until both wait flags drop.
		boolean[] shown = {ValdelixConnect.is_openRewardAppliView(), ValdelixConnect.is_openRecommendAppliView()};
		waitFor("status answers", () -> !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
		return shown;
	}

	/** Asks twice: the flags that follow the server's present answers. */
	private static boolean[] statuses() {
		// After an answer is changed, the first round still returns flags from the old answer, so
		// only the second round's result is used.
		askStatuses();
		return askStatuses();
	}

	/** The game started with the SDK and a user, once the start's own status answers are in. */
	private static void startGame() {
		AdTestSupport.startGameWithSdk(USER);
		// Startup queries both statuses itself; waiting for them keeps their late answers from
		// landing during a test's own query.
		waitFor("start's status answers", () -> !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
	}

	private static long reachPoints(String id) {
		// Counts AN1 requests with action_type "3" whose result_id equals id; Objects.equals lets
		// null match requests with no result_id.
		return server.requests("AN1").stream().filter(r -> "3".equals(r.param("action_type"))
				&& Objects.equals(id, r.param("result_id"))).count();
	}

	@Test
	public void startRunsTheChainInTheChosenEnvironmentAndRegistersTheCountryLater() throws Exception {
		startGame();
		// Each row holds the two booleans passed to initialize; the first two rows must select
		// SANDBOX and the last RELEASE.
		boolean[][] args = {{true, false}, {false, true}, {false, false}};
		Environment[] envs = {Environment.SANDBOX, Environment.SANDBOX, Environment.RELEASE};
		for (int i = 0; i < args.length; i++) {
			forgetStart();
			// Requests before this count are skipped by since(), so each round sees only its own.
			int before = server.requests().size();
			ValdelixConnect.initialize(args[i][0], args[i][1], USER);
			waitFor("SDK start", () -> ValdelixConnect.isInitialize() && !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
			assertEquals(envs[i], ValdelixSettings.getEnvironment());
			List<String> chain = since(before);
			// retainAll keeps A3, D1 and A2 in sent order, so other requests between them do not
			// matter, while a missing, repeated or reordered one fails.
			chain.retainAll(List.of("A3", "D1", "A2"));
			assertEquals(List.of("A3", "D1", "A2"), chain);
			assertEquals("JP", server.requests("D1").get(server.requests("D1").size() - 1).param("country_code"));
		}
	}

	@Test
	public void failingServerLeavesItUnstartedAndTheUserIdIgnored() throws Exception {
		startGame();
		forgetStart();
		// Every request fails until finally switches this off, so later tests get answers again.
		server.failAll(true);
		try {
			ValdelixConnect.initialize(false, false, "user-f");
			// The stored init flag reads "0" once the failed app setting request has been handled.
			waitFor("app setting answered", () -> "0".equals(Utils.getSharedPreferenceDataString(
					SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg())));
			assertFalse(ValdelixConnect.isInitialize());
			// On an unstarted SDK, setUserID must neither raise the wait flags nor replace the
			// stored user id.
			ValdelixConnect.setUserID("user-f");
			assertFalse(ValdelixConnect.isWaitReward() || ValdelixConnect.isWaitRecommend());
			assertNotEquals("user-f", ValdelixSettings.getUserId());
		} finally {
			server.failAll(false);
		}
	}

	@Test
	public void userIdRaisesTheWaitFlagsIsStoredEncryptedPostedAndResumes() {
		startGame();
		// The recommend app list cache, keyed by type name plus "_R7", must exist before the
		// installed-id list can be checked against it.
		waitFor("app list", () -> ValdelixCache.getCache(SdkType.SDK_RECOMMEND.getTypeName() + "_R7") != null);
		install("com.example.target201");
		// The install is not yet in the cached id list; setUserID must rebuild it.
		assertFalse(RecommendNetworkCore.getInstalledAdidList().contains("201"));
		int before = server.requests().size();
		ValdelixConnect.setUserID("user-2");
		// Both wait flags must be raised synchronously by setUserID itself.
		assertTrue(ValdelixConnect.isWaitReward() && ValdelixConnect.isWaitRecommend());
		String stored = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX).getString(ValdelixSettings.getSharedPrefKeyIUserId(), null);
		// Stored encrypted: the saved string differs from the plain id but decrypts back to it.
		assertNotEquals("user-2", stored);
		assertEquals("user-2", EncryptionUtils.decryptAES128("userid0519", stored));
		assertTrue(RecommendNetworkCore.getInstalledAdidList().contains("201"));
		ValdelixConnect.is_openRewardAppliView();
		ValdelixConnect.is_openRecommendAppliView();
		waitFor("status answers", () -> !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
		// The new user id is sent as AN1 with action_type 14.
		waitFor("user post", () -> server.requests("AN1").stream().anyMatch(r -> "14".equals(r.param("action_type")) && "user-2".equals(r.param("user_id"))));
		assertTrue(since(before).contains("AN1:14"));
	}

	@Test
	public void rewardStatusAndAllInstallFollowTheServer() {
		startGame();
		// Index 0 is the reward flag; the default R10 answer must show it.
		assertTrue(statuses()[0]);
		assertFalse(ValdelixConnect.isWaitReward());
		// Polled until 0 while the reward apps are missing, then until 1 once both are installed.
		waitFor("not all installed", () -> ValdelixConnect.is_rewardAllInstall() == 0);
		install("com.example.reward701", "com.example.reward702");
		waitFor("all installed", () -> ValdelixConnect.is_rewardAllInstall() == 1);
	}

	@Test
	public void rewardHidesOnOtherStatusServerErrorOrMalformedAnswer() {
		startGame();
		// A status of "0", the server's error body and text that is not JSON must each hide the
		// reward view; the answer doubles as the assertion message.
		String[] answers = {"{" + OK + ",\"info\":{\"status\":\"0\",\"expire\":\"0\"}}", AdServer.ERROR_BODY, "not json"};
		try {
			for (String answer : answers) {
				server.answer("R10", answer);
				assertFalse(answer, statuses()[0]);
			}
		} finally {
			server.answer("R10", null);
		}
		// With the default answer back the view shows again.
		assertTrue(statuses()[0]);
	}

	@Test
	public void recommendStatusShowsAndTheUnreadCountComesFromTheServer() {
		startGame();
		server.answer("L11", "{" + OK + ",\"unread_count\":7}");
		try {
			assertTrue(statuses()[1]);
			assertEquals(7, ValdelixConnect.unReadCount());
		} finally {
			server.answer("L11", null);
		}
	}

	@Test
	public void recommendHidesOnOtherStatusOrErrorAndAFailedCountIsZero() {
		startGame();
		String[][] answers = {{"L4", "{" + OK + ",\"info\":{\"status\":\"0\",\"expire\":\"0\"}}"},
				{"L4", AdServer.ERROR_BODY}, {"L11", "not json"}};
		try {
			for (String[] answer : answers) {
				server.answer(answer[0], answer[1]);
				// Clearing the cached recommend status makes each changed answer reach the server.
				RecommendNetwork.clearAdStatusCache();
				// Only the L11 row, a failed unread count, keeps the view shown, with a count of
				// 0; both L4 rows must hide it.
				boolean countFailed = answer[0].equals("L11");
				assertEquals(answer[1], countFailed, statuses()[1]);
				if (countFailed) assertEquals(0, ValdelixConnect.unReadCount());
				// Each code is reset after its row, so the next row changes only one answer.
				server.answer(answer[0], null);
			}
		} finally {
			server.answer("L4", null);
			server.answer("L11", null);
		}
		RecommendNetwork.clearAdStatusCache();
		assertTrue(statuses()[1]);
	}

	@Test
	public void reachPointPostsTheId() {
		startGame();
		// The counts taken before posting are the bases, so posts made earlier do not matter; the
		// empty id must be sent without a result_id.
		long withId = reachPoints("stage-9"), withoutId = reachPoints(null);
		ValdelixConnect.postAnalysisData("stage-9");
		ValdelixConnect.postAnalysisData("");
		waitFor("reach points", () -> reachPoints("stage-9") == withId + 1 && reachPoints(null) == withoutId + 1);
	}

	@Test
	public void resumeBuildsTheCachesPostsOncePerDayAndRaisesTheAdViews() throws Exception {
		// Installed before startup so the package cache built at start includes id 201.
		install("com.example.target201");
		int before = server.requests().size();
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// A new activity is set up first, then the started flag is cleared so initialize runs the
		// full chain for it.
		forgetStart();
		ValdelixConnect.initialize(false, false, USER);
		waitFor("SDK start", () -> ValdelixConnect.isInitialize() && !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
		ValdelixWorks work = new AnalysisNetworkCore().getWork();
		// The AnFirstBoot and AnRegistDate preferences are written after the first-boot and daily
		// posts, AN1:1 and AN1:2.
		waitFor("first-boot and daily posts", () -> work.getSharedPrefs("AnFirstBoot") != null && work.getSharedPrefs("AnRegistDate") != null);
		assertTrue(since(before).containsAll(List.of("AN1:1", "AN1:2")));
		waitFor("package and native ad caches", () -> RecommendNetworkCore.getInstalledAdidList().contains("201") && ValdelixAdViewOwn.IsInitialize());

		ValdelixConnect.openAdArea("ADL_AREA", 100, 50);
		waitFor("ad area", () -> ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewArea.class) != null);
		View ad = ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewArea.class);
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// An extra view on top of the content leaves the ad view no longer last, so the resume
		// must raise it again.
		content.addView(new View(controller.get()));
		int again = server.requests().size();
		controller.pause().resume();
		waitFor("ad view in front", () -> content.getChildAt(content.getChildCount() - 1) == ad);
		// The marker post gives the resume's own requests time to arrive before checking that
		// neither AN1:1 nor AN1:2 was sent again.
		ValdelixConnect.postAnalysisData("after-resume");
		waitFor("marker", () -> reachPoints("after-resume") > 0);
		assertFalse(since(again).contains("AN1:1"));
		assertFalse(since(again).contains("AN1:2"));
		// Removes the ad area opened above.
		ValdelixConnect.closeAdArea();
	}
}

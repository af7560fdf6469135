/*
 * Calls AnalysisNetwork's static request methods against the shared AdServer. It checks both the
 * parameters the server received and the answer each call hands its ValdelixNetworkHandler. Each
 * test starts the game with AdTestSupport.startGameWithSdk, notes how many requests the server has
 * logged, and then uses since(from, code) to look only at requests sent after that point. Answers
 * arrive from worker threads, so Answer.await runs the main looper until a callback has stored
 * text. Failure paths are driven by giving a request code ERROR_BODY, which the @After method sets
 * back to null.
 */
package jp.valdelix.sdk.analysis;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.since;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.standin.AdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalysisNetworkTest {

	/** Keeps the one answer a call gives: "ok <result>" or "fail <message>". */
	private static class Answer extends ValdelixNetworkHandler {
		/**
		 * Stays null until the first callback, which is what await waits for; a later callback
		 * overwrites it, and calls counts them. Both are volatile because the test thread reads
		 * what the callbacks write.
		 */
		volatile String text;
		volatile int calls;
		public void onSuccess(Object result) { text = "ok " + result; calls++; }
		public void onFailure(Throwable error) { text = "fail " + error.getMessage(); calls++; }
		String await() {
			waitFor("the answer", () -> text != null);
			return text;
		}
	}

	@After
	public void serveTheDataAgain() {
		// These are the codes the tests give ERROR_BODY; the server is a single static in
		// AdTestSupport, so an error answer left in place would reach later tests.
		for (String code : new String[] {"AN1", "AN2", "AN3", "AN5", "AN7"}) server.answer(code, null);
	}

	@Test
	public void reachPointIsPostedAndAnErrorAnswerFails() {
		AdTestSupport.startGameWithSdk("user-an");
		// Requests logged before this index belong to the SDK start and are skipped by since.
		int from = server.requests().size();
		Answer answer = new Answer();
		AnalysisNetwork.postReachPointData("rp-7", answer);
		assertEquals("ok null", answer.await());
		AdServer.Request post = since(from, "AN1").get(0);
		// A reach point is posted with action_type "3" and the device's udid taken from
		// ValdelixSettings.
		assertEquals("3", post.param("action_type"));
		assertEquals("rp-7", post.param("result_id"));
		assertEquals(ValdelixSettings.getUdid(), post.param("udid"));

		server.answer("AN1", AdServer.ERROR_BODY);
		Answer failed = new Answer();
		AnalysisNetwork.postReachPointData("rp-8", failed);
		assertTrue(failed.await().startsWith("fail"));
	}

	private static Intent awaitStarted(ShadowActivity shadow) {
		waitFor("an activity started", () -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void externalBrowserOpensOnTheServersUrl() {
		AppActivity activity = AdTestSupport.startGameWithSdk("user-an");
		ShadowActivity shadow = shadowOf(activity);
		// Drains the intents started during the game's start, so awaitStarted sees only the
		// browser intent.
		while (shadow.getNextStartedActivity() != null) { }

		Answer opened = new Answer();
		AnalysisNetwork.openExternalWebBrowser(activity, ValdelixSettings.getAppliId(), ValdelixSettings.getEnvironment(), opened);
		Intent browser = awaitStarted(shadow);
		// Once the browser has started, calls is 1: the handler hears of the open exactly once.
		assertEquals(1, opened.calls);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.baseUrl() + "/page/conv", browser.getDataString());

		server.answer("AN7", AdServer.ERROR_BODY);
		Answer failed = new Answer();
		AnalysisNetwork.openExternalWebBrowser(activity, ValdelixSettings.getAppliId(), ValdelixSettings.getEnvironment(), failed);
		assertTrue(failed.await().startsWith("fail"));
		// With the error answer no activity is started, so the queue stays empty.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void browserUrlWithAppliIdComesFromTheServer() {
		AppActivity activity = AdTestSupport.startGameWithSdk("user-an");
		Answer answer = new Answer();
		AnalysisNetwork.openWebBrowserWithAppliId(activity, ValdelixSettings.getAppliId(), ValdelixSettings.getEnvironment(), answer);
		// The success result is the URL itself, the server's base URL followed by /page/conv.
		assertEquals("ok " + server.baseUrl() + "/page/conv", answer.await());

		server.answer("AN5", AdServer.ERROR_BODY);
		Answer failed = new Answer();
		AnalysisNetwork.openWebBrowserWithAppliId(activity, ValdelixSettings.getAppliId(), ValdelixSettings.getEnvironment(), failed);
		assertTrue(failed.await().startsWith("fail"));
	}

	private static void show(Answer answer) {
		// Shows one own ad, id 201, in ADL_AREA; each list holds one entry, matching the single ad
		// that touch reports.
		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "ad", 2, "imp-1", 2, "ADL_AREA",
				List.of("201"), List.of("banner201.png"), List.of("REWARD_NONE"), List.of("1"), answer);
	}

	private static void touch(Answer answer) {
		AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "ad", 2, "imp-1", 2, "ADL_AREA",
				201, "banner201.png", 1, "REWARD_NONE", 0, answer);
	}

	@Test
	public void ownAdImpressionAndClickArePosted() {
		AdTestSupport.startGameWithSdk("user-an");
		int from = server.requests().size();
		Answer shown = new Answer();
		Answer touched = new Answer();
		show(shown);
		touch(touched);
		assertTrue(shown.await().startsWith("ok"));
		// The click's result is pinned to null, while the impression's is only checked for the
		// "ok" prefix.
		assertEquals("ok null", touched.await());
		AdServer.Request impression = since(from, "AN2").get(0);
		assertEquals("ADL_AREA", impression.param("ad_location"));
		// List values go out as repeated appli_id_to_list[] and install_flg_list[] parameters, one
		// per ad.
		assertEquals(List.of("201"), impression.params().get("appli_id_to_list[]"));
		assertEquals(List.of("1"), impression.params().get("install_flg_list[]"));
		AdServer.Request click = since(from, "AN3").get(0);
		assertEquals("201", click.param("appli_id_to"));
		assertEquals("banner201.png", click.param("creative_id"));
	}

	@Test
	public void ownAdPostsFailBeforeInitializeAndOnAnErrorAnswer() {
		AdTestSupport.startGameWithSdk("user-an");
		int from = server.requests().size();
		Answer shown = new Answer();
		Answer touched = new Answer();
		// With the SDK marked not initialized, both calls must fail; the finally sets the flag
		// back even if a call throws, so the rest of this test and later tests see an initialized
		// SDK.
		ValdelixSettings.setIsInitialized(false);
		try {
			show(shown);
			touch(touched);
		} finally {
			ValdelixSettings.setIsInitialized(true);
		}
		assertTrue(shown.await().startsWith("fail"));
		assertTrue(touched.await().startsWith("fail"));

		server.answer("AN2", AdServer.ERROR_BODY);
		server.answer("AN3", AdServer.ERROR_BODY);
		Answer showFailed = new Answer();
		Answer touchFailed = new Answer();
		show(showFailed);
		touch(touchFailed);
		assertTrue(showFailed.await().startsWith("fail"));
		assertTrue(touchFailed.await().startsWith("fail"));
		// There is one AN2 and one AN3 request after from, although each call was made twice. The
		// calls made while not initialized never reached the server; only the ones answered with
		// ERROR_BODY did.
		assertEquals(1, since(from, "AN2").size());
		assertEquals(1, since(from, "AN3").size());
	}
}

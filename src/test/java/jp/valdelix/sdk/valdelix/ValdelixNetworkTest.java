/*
 * Checks ValdelixNetwork on its own. It checks the device-info post (AN1 with action_type 14),
 * which carries the user id, the display fields and the udid that is stored encrypted in shared
 * preferences. It checks that the debug switch turns LogUtils output on and off. It also checks
 * that ad screens take request codes from a set range, and that handleActivityResult sends a
 * result only to the listener of the screen started with that code.
 */
package jp.valdelix.sdk.valdelix;

import static jp.valdelix.sdk.AdTestSupport.server;
import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValdelixNetworkTest {

	/** The first request to /api/code with the given action_type that arrived after index from. */
	private static AdServer.Request awaitPost(int from, String code, String actionType) {
		AdServer.Request[] found = new AdServer.Request[1];
		waitFor(code + " " + actionType, () -> {
			List<AdServer.Request> all = server.requests();
			for (AdServer.Request r : all.subList(from, all.size())) {
				// Every request since from is scanned on each poll until a match is held.
				if (code.equals(r.code()) && actionType.equals(r.param("action_type"))) found[0] = r;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void collectDeviceInfoPostsTheUserDataWithTheDeviceInfoAndTheStoredUdid() {
		AppActivity activity = AdTestSupport.startGameWithSdk("user-s1");
		int from = server.requests().size();

		ValdelixNetwork.collectDeviceInfo();

		AdServer.Request post = awaitPost(from, "AN1", "14");
		assertEquals("user-s1", post.param("user_id"));
		assertNotNull(post.param("ua_display_w"));
		assertNotNull(post.param("ua_display_h"));
		assertNotNull(post.param("ua_dpi_scale"));
		String stored = activity.getSharedPreferences("ValdelixSDK", Context.MODE_PRIVATE)
				.getString(EncryptionUtils.encryptAES128("udid0519", "udid"), null);
		assertEquals(EncryptionUtils.decryptAES128("udid0519", stored), ValdelixNetwork.getUdid());
		assertEquals(ValdelixNetwork.getUdid(), post.param("udid"));
	}

	@Test
	public void debugSwitchesTheSdkLog() {
		try {
			ValdelixNetwork.setDebug(true);
			LogUtils.debug("shown");
			ValdelixNetwork.setDebug(false);
			LogUtils.debug("hidden");
		} finally {
			// Debug is switched off in finally so a failure cannot leave logging on for other
			// tests.
			ValdelixNetwork.setDebug(false);
		}
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps what was logged under the tag, so the message texts can be checked.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValdelixSDK")) messages.add(item.msg);
		assertTrue(messages.contains("shown"));
		assertFalse(messages.contains("hidden"));
	}

	/** Records the older listener form's callbacks. */
	private static class Events implements ValdelixWebViewListener {
		final List<String> list = new ArrayList<String>();
		public void OnClosed() { list.add("closed"); }
		public void OnClosedWithError(int errorCode, String description) { list.add("error " + errorCode); }
		public void OnFailedOpen(Throwable e) { list.add("failed " + e.getMessage()); }
	}

	/** The request code the next ad screen was started for a result with. */
	private static int awaitScreen(ShadowActivity shadow) {
		waitFor("ad screen started", () -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivityForResult().requestCode;
	}

	@Test
	public void screensTakeRequestCodesFromTheSetRangeAndTheirResultReachesTheListener() {
		AppActivity activity = AdTestSupport.startGameWithSdk("user-s1");
		ShadowActivity shadow = shadowOf(activity);
		// Drains the activities started during the game's start, so awaitScreen only sees the ad
		// screens.
		while (shadow.getNextStartedActivity() != null) { }
		ValdelixNetwork.setRequestCodeRange(30000, 30001);
		// With the range 30000 to 30001 and the next code 30001, the second screen gets 30000:
		// after the top of the range, the code wraps to the bottom.
		ValdelixNetwork.setRequestCode(30001);
		Events first = new Events();
		Events second = new Events();

		try {
			RecommendNetwork.openAdScreen(activity, AdModel.LIST, "ADL_PERMANENT", first);
			assertEquals(30001, awaitScreen(shadow));
			RecommendNetwork.openAdScreen(activity, AdModel.LIST, "ADL_PERMANENT", second);
			assertEquals(30000, awaitScreen(shadow));
		} finally {
			// The range is reset in finally so other tests run with the default.
			ValdelixNetwork.setRequestCodeRange(10000, 19999); // the default, for the other tests
		}

		ValdelixNetwork.handleActivityResult(30001, Activity.RESULT_OK, new Intent());
		ValdelixNetwork.handleActivityResult(30000, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("closed"), first.list);
		// A cancelled result with null data reports nothing to the second listener.
		assertEquals(List.of(), second.list);
	}
}

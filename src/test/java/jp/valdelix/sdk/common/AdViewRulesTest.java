/*
 * Tests the ad views' shared rules. These are how ValdelixListenerContainer passes each event to
 * the listener interface it wraps, how an area view enters and leaves the ad-view stack, and how a
 * screen's activity result reaches its listener. R1, R2 and R4 record every callback they receive
 * as a string in events, and each test compares that ordered list with what should be delivered.
 * R1 implements the older ValdelixWebViewListener with its three capitalized methods, and R2
 * implements the container-aware ValdelixWebViewListener2. R4 adds the sound and movie callbacks
 * of ValdelixWebViewListener4.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The ad views' rules: the container's routing, the ad-view stack, a screen's result. */
@RunWith(RobolectricTestRunner.class)
public class AdViewRulesTest {
	/**
	 * JUnit creates one instance per test, so each test starts with its own list; R1, R2 and R4
	 * are inner classes, so they write here.
	 */
	private final List<String> events = new ArrayList<String>();

	private class R1 implements ValdelixWebViewListener {
		public void OnClosed() { events.add("v1 closed"); }
		public void OnClosedWithError(int code, String d) { events.add("v1 closedWithError " + code); }
		public void OnFailedOpen(Throwable e) { events.add("v1 failedOpen"); }
	}

	private class R2 implements ValdelixWebViewListener2 {
		public void onOpened(ValdelixListenerContainer c) { events.add("opened"); }
		public void onLoaded(ValdelixListenerContainer c) { events.add("loaded"); }
		public void onFailedOpen(ValdelixListenerContainer c, int code, String d, Throwable e) { events.add("failedOpen " + code); }
		public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { events.add("closedWithError " + code + " " + d); }
		public void onClosed(ValdelixListenerContainer c) { events.add("closed"); }
		public void onFailed(ValdelixListenerContainer c, int code, String d, Throwable e) { events.add("failed " + code); }
	}

	private class R4 extends R2 implements ValdelixWebViewListener4 {
		public void onSoundUseStarted(ValdelixListenerContainer c) { events.add("soundStarted"); }
		public void onSoundUseFinished(ValdelixListenerContainer c) { events.add("soundFinished"); }
		public void onMovieFinished(ValdelixListenerContainer c) { events.add("movieFinished"); }
	}

	/**
	 * Fires all nine events in a fixed order and returns a copy, because the next fireAll clears
	 * events and a caller may edit the returned list.
	 */
	private List<String> fireAll(ValdelixListenerContainer c) {
		events.clear();
		c.OnOpened();
		c.OnLoaded();
		c.OnSoundUseStarted();
		c.OnSoundUseFinished();
		c.OnMovieFinished();
		c.OnClosedWithError(7, "d");
		// A ValdelixException reports its own code, VALDELIX_NO_AD_CONTENT, while the
		// RuntimeException below is reported as VALDELIX_UNEXPECTED_ERROR, as the v2 expected list
		// shows.
		c.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
		c.OnFailedOpen(new RuntimeException("x"));
		c.OnClosed();
		return new ArrayList<String>(events);
	}

	@Test
	public void containerRoutesEachEventToTheListenerFormThatHasIt() {
		int noAd = ErrorCode.VALDELIX_NO_AD_CONTENT.getValue();
		int unexpected = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
		// The older listener gets only the close, error and failed-open events; opened, loaded,
		// sound and movie are dropped.
		assertEquals(List.of("v1 closedWithError 7", "v1 failedOpen", "v1 failedOpen", "v1 closed"),
				fireAll(new ValdelixListenerContainer(null, null, null, new R1())));
		// v4 is taken before the R2 run, because fireAll clears events; the copy it returns keeps
		// the R4 result.
		List<String> v4 = fireAll(new ValdelixListenerContainer(null, null, null, new R4()));
		List<String> v2 = List.of("opened", "loaded", "closedWithError 7 d", "failedOpen " + noAd, "failedOpen " + unexpected, "closed");
		assertEquals(v2, fireAll(new ValdelixListenerContainer(null, null, null, new R2())));
		// R4 gets R2's six events plus the three extra ones, which sit at positions 2 to 4 because
		// they fire right after opened and loaded. Removing them must leave exactly v2.
		assertEquals(List.of("soundStarted", "soundFinished", "movieFinished"), v4.subList(2, 5));
		v4.subList(2, 5).clear();
		assertEquals(v2, v4);
	}

	@Test
	public void openAreaIsOnTheStackUntilClosed() {
		AppActivity activity = AdTestSupport.startGameWithSdk("rules");
		// "4242" is the key under which the view is found on the stack by adViewStackGet below.
		ValdelixAdViewArea area = new ValdelixAdViewArea(activity, SdkType.SDK_RECOMMEND,
				new ValdelixListenerContainer("4242", AdModel.AREA_RECTANGLE, "ADL_AREA", new R4()));
		area.open(null, new Rect(1, 2, 3, 4), AdModel.AREA_RECTANGLE, "ADL_AREA", null);
		// The view is added through the main looper, so the looper is idled before the parent is
		// checked.
		ShadowLooper.idleMainLooper();
		assertSame(activity.findViewById(android.R.id.content), area.getParent());
		assertSame(area, ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewArea.class));
		assertSame(area, ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_RECOMMEND, "4242"));
		// The stack is kept per SdkType, so the same key under SDK_REWARD finds nothing.
		assertNull(ValdelixAdViewUtils.adViewStackGet(SdkType.SDK_REWARD, "4242"));
		assertEquals(List.of("opened"), events);

		area.close();
		// A second close adds no second "closed" event.
		area.close();
		ShadowLooper.idleMainLooper();
		assertNull(area.getParent());
		assertNull(ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_RECOMMEND, ValdelixAdViewArea.class));
		assertEquals(List.of("opened", "closed"), events);
	}

	private int openScreen(Activity activity) {
		new ValdelixAdViewScreen(activity, SdkType.SDK_RECOMMEND, new ValdelixListenerContainer(null, AdModel.INTERSTITIAL,
				"ADL_INTERSTITIAL", new R4())).openActivity(null, null, AdModel.INTERSTITIAL, "ADL_INTERSTITIAL", null);
		// openActivity starts ValdelixWebViewActivity for a result; the request code it picked is
		// what handleActivityResult must be given.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ValdelixWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.requestCode;
	}

	@Test
	public void screenResultReachesItsListenerOnce() {
		AppActivity activity = AdTestSupport.startGameWithSdk("rules");
		int code = openScreen(activity);
		ValdelixNetwork.handleActivityResult(code, Activity.RESULT_OK, new Intent());
		// The same code delivered twice yields one "closed", so the first result ends delivery for
		// that code.
		ValdelixNetwork.handleActivityResult(code, Activity.RESULT_OK, new Intent());
		assertEquals(List.of("closed"), events);

		events.clear();
		code = openScreen(activity);
		// With ignoreClose set to true, the result reaches no callback.
		ValdelixNetwork.handleActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("ignoreClose", true));
		assertEquals(List.of(), events);
	}
}

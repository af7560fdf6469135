/*
 * Walks the game's start from launch to the first ad requests and prints what it sees instead of
 * asserting. It launches AppActivity with a scheme intent and initializes the ad SDK through
 * ValdelixConnect's static methods, as the engine would. It then runs the main looper until the
 * SDK is up and no status call is pending, and opens an area, an interstitial and the recommend
 * view. Finally, it prints the content view's children, the activities started and each request
 * the AdServer logged.
 */
package jp.obririx.bgc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obririx.cocos2d.plugin.ValdelixConnect;
import com.obririx.cocos2d.plugin.SystemInfo.SystemInfo;
import com.obririx.cocos2d.plugin.ViewContext.ViewContext;

import jp.valdelix.sdk.AdTestSupport;
import jp.valdelix.standin.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: Robolectric plays the Android host, the ad-server stand-in plays the ad server, and this
 * class plays the engine, calling the plugins' static methods as the game's JNI calls would.
 * Run it with: mvn -B -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.ShadowViewContext.class, NativeShadows.ShadowSchemeHelper.class,
		NativeShadows.ShadowGooglePlayGamesServices.class})
public class GameStart {

	@Test
	public void start() {
		// Reading AdTestSupport.server first starts the server and sets the valdelix.baseUrl
		// property before the activity or the SDK is created.
		AdServer server = AdTestSupport.server;
		System.out.println("ad-server stand-in: " + server.baseUrl());

		Intent scheme = new Intent().putExtra("method", "present").putExtra("uid", "player-1");
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, scheme).setup().get();
		System.out.println("surface in content view: " + (ViewContext.currenSurface.getParent() != null));
		System.out.println("native side got: " + NativeShadows.calls + ", scheme " + NativeShadows.schemes);
		System.out.println("app version " + SystemInfo.getAppVersionName() + ", " + SystemInfo.getOS());

		ValdelixConnect.initialize(false, true, "player-1");
		AdTestSupport.waitFor("SDK start", ValdelixConnect::isInitialize);
		AdTestSupport.waitFor("status answers", () -> !ValdelixConnect.isWaitReward() && !ValdelixConnect.isWaitRecommend());
		System.out.println("initialized " + ValdelixConnect.isInitialize()
				+ ", reward view " + ValdelixConnect.is_openRewardAppliView()
				+ ", reward all-install " + ValdelixConnect.is_rewardAllInstall()
				+ ", recommend view " + ValdelixConnect.is_openRecommendAppliView()
				+ ", unread " + ValdelixConnect.unReadCount());

		ValdelixConnect.postAnalysisData("stage-1-clear");
		ValdelixConnect.openAdArea("ADL_AREA", 100, 50);
		ValdelixConnect.openInterstitial("ADL_INTERSTITIAL");
		ValdelixConnect.openRecommendAppliView("ADL_PERMANENT");
		// Goes on once the server has logged at least one AN1 request; waitFor fails the test
		// after 15 seconds without one.
		AdTestSupport.waitFor("reach point", () -> !server.requests("AN1").isEmpty());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			System.out.println("content view: " + child.getClass().getSimpleName());
		}
		Intent started;
		// getNextStartedActivity removes each intent it returns, so the loop ends once every
		// started activity has been printed.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + started.getComponent());
		}
		for (AdServer.Request request : server.requests()) {
			System.out.println("stand-in got: " + request.method() + " " + request.path()
					+ (request.code() != null ? " " + request.params().keySet() : ""));
		}
	}
}

/*
 * Replaces, for tests that list them in @Config, the static hooks that would reach the game's
 * native side with methods that append a short string to one of two static lists.
 * ViewContext.onCreate, each GooglePlayGamesServices lifecycle and result hook, and
 * BluetoothRapper.onActivityResult write to calls, while SchemeHelper.setScheme writes its
 * argument to schemes. Tests read the order of these strings as the order of the native calls.
 * Nothing here clears the lists, so a test that compares them empties them first.
 */
package jp.obririx.bgc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obririx.cocos2d.plugin.Bluetooth.BluetoothRapper;
import com.obririx.cocos2d.plugin.GooglePlayGamesServices;
import com.obririx.cocos2d.plugin.SchemeHelper.SchemeHelper;
import com.obririx.cocos2d.plugin.ViewContext.ViewContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Shadows that record what reached the game's native side. */
public class NativeShadows {
	public static final List<String> calls = new ArrayList<String>();
	public static final List<String> schemes = new ArrayList<String>();

	@Implements(ViewContext.class)
	public static class ShadowViewContext {
		@Implementation
		protected static void onCreate() {
			calls.add("ViewContext.onCreate");
		}
	}

	@Implements(SchemeHelper.class)
	public static class ShadowSchemeHelper {
		@Implementation
		protected static void setScheme(String param) {
			// Keeps the whole string handed over, which AppActivityTest parses as JSON.
			schemes.add(param);
		}
	}

	@Implements(GooglePlayGamesServices.class)
	public static class ShadowGooglePlayGamesServices {
		@Implementation
		protected static void nativeInitGPGS(AppActivity activity) { calls.add("init"); }
		@Implementation
		protected static void nativeOnActivityCreated(Activity activity, Bundle state) { calls.add("created"); }
		@Implementation
		protected static void nativeOnActivityStarted(Activity activity) { calls.add("started"); }
		@Implementation
		protected static void nativeOnActivityStopped(Activity activity) { calls.add("stopped"); }
		@Implementation
		protected static void nativeOnActivityPaused(Activity activity) { calls.add("paused"); }
		@Implementation
		protected static void nativeOnActivityResumed(Activity activity) { calls.add("resumed"); }
		@Implementation
		protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			// Records only the two codes; the intent is not kept. For example, request 10001 with
			// RESULT_OK gives "result 10001 -1".
			calls.add("result " + requestCode + " " + resultCode);
		}
		@Implementation
		protected static void nativeOnActivitySaveInstanceState(Activity activity, Bundle outState) { calls.add("saved"); }
		@Implementation
		protected static void nativeOnActivityDestroyed(Activity activity) { calls.add("destroyed"); }
	}

	@Implements(BluetoothRapper.class)
	public static class ShadowBluetoothRapper {
		@Implementation
		protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
			calls.add("bluetooth " + requestCode + " " + resultCode);
		}
	}
}

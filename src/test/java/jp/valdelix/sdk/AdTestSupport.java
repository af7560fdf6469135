package jp.valdelix.sdk;

import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.obririx.cocos2d.plugin.ValdelixConnect;

import jp.obririx.bgc.AppActivity;
import jp.valdelix.standin.AdServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by the ad tests: one ad-server stand-in per test JVM (surefire forks a fresh JVM for each
 * test class, and Robolectric 4.18.1 runs a class's tests in one sandbox whatever their shadow list),
 * the game started as the program starts it, and a wait that runs the main looper.
 */
public final class AdTestSupport {
	/**
	 * Started once, when the class loads, so one server serves the whole JVM.
	 */
	public static final AdServer server = startServer();

	/** Play services' advertising id: none (no Play services) unless a test gives the device one. */
	@Implements(AdvertisingIdClient.class)
	public static class ShadowAdvertisingIdClient {
		public static String id;

		@Implementation
		protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws Exception {
			// Makes the id lookup fail as it does without Play services.
			if (id == null) throw new GooglePlayServicesNotAvailableException(1);
			return new AdvertisingIdClient.Info(id, false);
		}
	}

	private AdTestSupport() {}

	private static AdServer startServer() {
		try {
			AdServer s = new AdServer().start();
			// Must be set before the SDK first reads its base URL.
			System.setProperty("valdelix.baseUrl", s.baseUrl());
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The requests to /api/code that arrived after index from of server.requests(). */
	public static List<AdServer.Request> since(int from, String code) {
		List<AdServer.Request> all = server.requests();
		// "from" must not exceed the current request count.
		return all.subList(from, all.size()).stream().filter(r -> code.equals(r.code())).toList();
	}

	/** The ad list a filled template hands its script ("var apps = [...];"). */
	public static JSONArray apps(String page) throws JSONException {
		// 11 is the length of "var apps = ". The end is the first "];" plus one, so the "]" is
		// kept.
		return new JSONArray(page.substring(page.indexOf("var apps = ") + 11, page.indexOf("];") + 1));
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive from worker threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Idles first, so already-posted work runs before the condition is checked.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			// Advances the looper clock by 100 ms for delayed tasks. The sleep lets worker threads
			// progress.
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The loop still runs until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Starts AppActivity and runs the engine's ValdelixConnect.initialize until the SDK is ready. */
	public static AppActivity startGameWithSdk(String userId) {
		// Clears any fail-all mode a previous test turned on.
		server.failAll(false);
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ValdelixConnect.initialize(false, false, userId);
		waitFor("SDK initialize", ValdelixConnect::isInitialize);
		return activity;
	}
}

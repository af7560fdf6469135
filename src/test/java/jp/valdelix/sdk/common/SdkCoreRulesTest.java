/*
 * Checks three SDK core rules against a JDK HttpServer that runs on a free loopback port for the
 * length of each test. The server answers /ok and /err with a JSON object (/err with status 500),
 * /arr with a JSON array and every other path with plain text. It counts requests under /file in
 * downloads. The HTTP and file tests run the main looper while answers come back on other threads,
 * which is why events is a CopyOnWriteArrayList. The mutex test uses only the looper's clock and
 * sends no request.
 */
package jp.valdelix.sdk.common;

import static jp.valdelix.sdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.StorageFileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The SDK core's rules: one HTTP callback per request, the mutex's timeout, the file cache's expiry. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreRulesTest {
	private HttpServer http;
	private final AtomicInteger downloads = new AtomicInteger();
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			if (p.startsWith("/file")) downloads.incrementAndGet();
			byte[] b = (p.matches("/ok|/err") ? "{\"status\":true}" : p.equals("/arr") ? "[1]" : "plain text").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(p.equals("/err") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
	}

	@After
	public void stopServer() { http.stop(0); }

	private String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/**
	 * onSuccess throws right after recording, so a client that also reported that throw through
	 * onFailure would add a second event for the same request.
	 */
	private ValdelixHttpJsonResponseHandler recorder(String name) {
		return new ValdelixHttpJsonResponseHandler() {
			protected void onSuccess(JSONObject response) {
				events.add(name + ":success");
				throw new RuntimeException(); // no onFailure after it
			}

			protected void onFailure(Throwable e, JSONObject response) { events.add(name + ":failure"); }
		};
	}

	@Test
	public void everyHttpAnswerReachesExactlyOneCallback() throws Exception {
		int closed;
		// Opens and closes a socket on a free port, so the request sent there is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(null);
		client.get(url("/ok"), null, recorder("ok"));
		client.post(url("/err"), null, recorder("err"));
		client.get(url("/text"), null, recorder("text"));
		client.get(url("/arr"), null, recorder("arr"));
		client.get("http://127.0.0.1:" + closed + "/ok", null, recorder("refused"));
		waitFor("five callbacks", () -> events.size() >= 5);
		// Idles one more second after five events, so a late second callback would still be
		// counted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Callbacks arrive in any order, so the list is sorted before it is compared.
		events.sort(null);
		// Only /ok succeeds: /err fails on status 500 despite its JSON body, /text on a body that
		// is not JSON, /arr on an array where a JSONObject is expected, and refused on the
		// connection.
		assertEquals(List.of("arr:failure", "err:failure", "ok:success", "refused:failure", "text:failure"), events);
	}

	@Test
	public void mutexFinishesOnceWhenCheckPassesOrTimesOut() {
		boolean[] ready = {false};
		ValdelixMutex.WaitFor(null, handler("pass", () -> ready[0]));
		ValdelixMutex.WaitFor(null, handler("never", () -> false));
		// After 5 seconds on the looper clock, neither handler has finished, because both checks
		// are still false.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(List.of(), events);
		ready[0] = true;
		// pass finishes with true within a second of ready turning true, so the check is polled at
		// least that often.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(List.of("pass:true"), events);
		ShadowLooper.idleMainLooper(53, TimeUnit.SECONDS);
		// Worked timing: at 59 seconds never has not finished, and at 62 it has finished with
		// false, so the timeout falls between them; pass is not called a second time.
		assertEquals(List.of("pass:true"), events);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(List.of("pass:true", "never:false"), events);
	}

	private ValdelixMutexCheckHandler handler(String name, java.util.function.BooleanSupplier check) {
		return new ValdelixMutexCheckHandler() {
			public boolean check() { return check.getAsBoolean(); }
			public void onFinish(boolean status) { events.add(name + ":" + status); }
		};
	}

	@Test
	public void cachedFileAnswersUntilItExpires() {
		ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
		// The term is in seconds, as the comment below states; a round counts as a download only
		// when the server sees a /file request.
		StorageFileManager.setCacheExpireTerm(100);
		try {
			String[] local = new String[1];
			for (int round = 1; round <= 3; round++) {
				events.clear();
				StorageFileManager.getFile(url("/file/a.png"), "/rules/a.png", new StorageFileManager.StorageManagerHandler() {
					public void onFinished(String u, String localPath) {
						local[0] = localPath;
						events.add("finished");
					}

					public void onFailed(String u, Exception e) { events.add("failed"); }
				});
				waitFor("getFile", () -> !events.isEmpty());
				assertEquals(List.of("finished"), events);
				assertEquals(StorageFileManager.getCacheDir() + "rules/a.png", local[0]);
				// Rounds 1 and 2 share one download, with round 2 answered from the cache; round 3
				// downloads again after the file's time is set back.
				assertEquals(round < 3 ? 1 : 2, downloads.get());
				if (round == 2) {
					// older than the 100 s term: downloads again
					new File(local[0]).setLastModified(System.currentTimeMillis() - 200000);
				}
			}
		} finally {
			// Sets the term to 259200 once the test ends, so later tests in the JVM do not keep
			// the 100-second term.
			StorageFileManager.setCacheExpireTerm(259200L);
		}
	}
}

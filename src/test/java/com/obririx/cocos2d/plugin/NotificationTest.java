/*
 * Exercises SimpleNotificationManager under Robolectric, reading posted notifications through the
 * shadow NotificationManager and scheduled alarms through the shadow AlarmManager of a freshly
 * set-up AppActivity. A local HttpServer serves the test resource /pic.png so picture
 * notifications can be fetched without the outside network; it is started before each test and
 * stopped after it. Every lookup goes through shown(), which reads the single id
 * SimpleNotificationManager.NOTIFICATION_ID, so a new notification replaces the old one under that
 * id.
 */
package com.obririx.cocos2d.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.obririx.cocos2d.plugin.Notification.SimpleNotificationManager;
import com.sun.net.httpserver.HttpServer;

import jp.obririx.bgc.AppActivity;
import jp.obririx.bgc.NotificationReciver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private AppActivity activity;
	private NotificationManager nm;
	private AlarmManager am;
	private HttpServer server;

	@Before
	public void start() throws Exception {
		// setup() runs the activity through create, start and resume; the notification and alarm
		// services taken from it are the ones the assertions inspect.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Port 0 lets the system pick a free port, which url() reads back through getAddress; a
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The PNG is read from the test classpath on each request and sent with its exact length;
		// paths with no context, such as /missing.png, get a 404 from the server.
		server.createContext("/pic.png", exchange -> {
			byte[] png;
			try (InputStream in = getClass().getResourceAsStream("/pic.png")) {
				png = in.readAllBytes();
			}
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once, without waiting for exchanges still in flight.
		server.stop(0);
	}

	/**
	 * For example, json("big", ",\"summary\":\"Sum\"") gives
	 * {"method":"notification","params":{"type":"big","ticker":"tick","title":"Title","text":"Body","summary":"Sum"}};
	 * extra must be empty or begin with a comma.
	 */
	private static String json(String type, String extra) {
		return "{\"method\":\"notification\",\"params\":{\"type\":\"" + type
				+ "\",\"ticker\":\"tick\",\"title\":\"Title\",\"text\":\"Body\"" + extra + "}}";
	}

	/**
	 * Null when nothing is posted under NOTIFICATION_ID.
	 */
	private Notification shown() {
		return shadowOf(nm).getNotification(SimpleNotificationManager.NOTIFICATION_ID);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * A picture notification appears only once its download has finished, so this polls up to 100
	 * times with 50 ms between rounds, about five seconds, idling the main looper each round so
	 * posted work runs; it stops early once a notification exists and never fails itself, leaving
	 * that to the next assertion.
	 */
	private void waitForPicture() throws InterruptedException {
		for (int i = 0; i < 100 && shown() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void noTimeShowsAtOnceAndRemoveCancels() {
		// Without a "time" key the notification is posted at once, so shown() finds it with no
		// waiting.
		SimpleNotificationManager.setNotification(json("normal", ""));
		Notification n = shown();
		assertNotNull(n);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("tick", n.tickerText.toString());
		SimpleNotificationManager.removeNotification();
		assertNull(shown());
	}

	@Test
	public void futureTimeSetsOneAlarmWhoseBroadcastShowsIt() {
		// The time is in epoch seconds, one hour ahead; the alarm must trigger at at * 1000
		// milliseconds.
		long at = System.currentTimeMillis() / 1000 + 3600;
		// substring(1) drops the opening brace of json's output, so "time" becomes the first key
		// of the same object.
		String data = "{\"time\":" + at + "," + json("big", ",\"summary\":\"Sum\"").substring(1);
		SimpleNotificationManager.setNotification(activity, data);
		assertNull(shown());
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(at * 1000, alarm.getTriggerAtMs());

		// Handing the alarm's saved PendingIntent to NotificationReciver simulates the alarm
		// firing; the "big" notification must then show its summary.
		new NotificationReciver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
		assertEquals("Sum", shown().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

		// {"cancel":1} must remove the pending alarm, leaving none scheduled.
		SimpleNotificationManager.setNotification(activity, "{\"cancel\":1}");
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void bigWithoutSummaryAndMalformedJsonShowNothing() {
		// Three inputs that must post nothing: a "big" request without summary, text that is not
		// JSON, and a request without params.
		SimpleNotificationManager.showNotification(json("big", ""));
		SimpleNotificationManager.setNotification("{not json");
		SimpleNotificationManager.showNotification("{\"method\":\"notification\"}");
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void pictureIsFetchedOrFallsBackToBigText() throws Exception {
		SimpleNotificationManager.showNotification(json("picture", ",\"picture\":\"" + url("/pic.png") + "\""));
		waitForPicture();
		assertNotNull(shown().extras.get(Notification.EXTRA_PICTURE));

		// Removing first makes waitForPicture wait for the new notification instead of returning
		// at once on the old one.
		SimpleNotificationManager.removeNotification();
		// A 404 URL leaves no picture, but the notification still appears in big-text style
		// carrying the body text.
		SimpleNotificationManager.showNotification(json("picture", ",\"summary\":\"S\",\"picture\":\"" + url("/missing.png") + "\""));
		waitForPicture();
		assertNull(shown().extras.get(Notification.EXTRA_PICTURE));
		assertEquals("Body", shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void olderClassShowsAndRemoves() {
		// This is the class of the same simple name in the plugin package itself, not the
		// Notification.SimpleNotificationManager imported above; it must use the same
		// NOTIFICATION_ID.
		com.obririx.cocos2d.plugin.SimpleNotificationManager.showNotification(json("big", ",\"summary\":\"Sum\""));
		assertEquals("Sum", shown().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		com.obririx.cocos2d.plugin.SimpleNotificationManager.removeNotification();
		assertNull(shown());
		// "[]" is valid JSON but an array, not an object, so nothing may be posted.
		com.obririx.cocos2d.plugin.SimpleNotificationManager.showNotification("[]");
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}

/*
 * Robolectric checks for three small plugin helpers: CAReword.open must start the CARMIntent
 * activity with the user, source and media ids as extras, SmartBeatHelper must pass each value to
 * the matching static field of SmartBeat, and LogHelper.log must reach the java.util.logging
 * logger named "bgcLog".
 */
package com.obririx.cocos2d.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.smrtbeat.SmartBeat;

import jp.co.CAReward_Media.CARMIntent;
import jp.obririx.bgc.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	@Test
	public void offerWallStartsWithTheUserAndMediaIds() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// open takes no activity; the intent it starts is recorded on the set-up AppActivity's
		// shadow.
		CAReword.open("user-7", "title");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CARMIntent.class.getName(), started.getComponent().getClassName());
		assertEquals("user-7", started.getStringExtra("user_id"));
		assertEquals("title", started.getStringExtra("from_id"));
		assertEquals("YOUR_MEDIA_ID", started.getStringExtra("m_id"));
		assertEquals("YOUR_MEDIA_OWNER_ID", started.getStringExtra("m_owner_id"));
		// dpid only has to be present; its value is not checked.
		assertTrue(started.hasExtra("dpid"));
	}

	@Test
	public void smartBeatHelperPassesItsValues() {
		SmartBeatHelper.enableLogCat();
		SmartBeatHelper.setUserId("u-1");
		SmartBeatHelper.addExtraData("group", "g-1");
		SmartBeatHelper.leaveBreadcrumb("stage 3");
		// The state is read straight from SmartBeat's public static fields; only the last
		// breadcrumb is checked.
		assertTrue(SmartBeat.logCatEnabled);
		assertEquals("u-1", SmartBeat.userId);
		assertEquals("g-1", SmartBeat.extraData.get("group"));
		assertEquals("stage 3", SmartBeat.breadcrumbs.get(SmartBeat.breadcrumbs.size() - 1));
	}

	@Test
	public void logGoesToTheGameLogger() {
		final List<String> seen = new ArrayList<String>();
		// This message is logged before the handler is attached, so it is not recorded; the list
		// must then hold "hello" alone.
		LogHelper.log("warm up");
		Logger.getLogger("bgcLog").addHandler(new Handler() {
			@Override public void publish(LogRecord record) { seen.add(record.getMessage()); }
			@Override public void flush() {}
			@Override public void close() {}
		});
		LogHelper.log("hello");
		assertEquals(List.of("hello"), seen);
	}
}

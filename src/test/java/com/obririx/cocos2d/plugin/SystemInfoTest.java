/*
 * Checks SystemInfo's static calls against the AppActivity set up before each test: the intents
 * for the browser and the store, app and device facts, hiding the soft keyboard, and muting and
 * restoring the music volume.
 */
package com.obririx.cocos2d.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obririx.cocos2d.plugin.SystemInfo.SystemInfo;

import jp.obririx.bgc.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
	private AppActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void browserAndStoreIntents() {
		ShadowActivity shadow = shadowOf(activity);
		SystemInfo.openBrowser("http://127.0.0.1/page");
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/page", browser.getDataString());

		SystemInfo.openStore();
		assertEquals("market://details?id=jp.obririx.bgc", shadow.getNextStartedActivity().getDataString());

		// With checkActivities(true) starting an activity that nothing resolves throws, so this
		// second openStore passes only if it catches that and starts nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		SystemInfo.openStore();
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void deviceFacts() {
		// ShadowBuild sets Build.MODEL and Build.VERSION.RELEASE; setDefault changes the JVM's
		// default locale, which getLocation reports as language_COUNTRY, here ja_JP.
		ShadowBuild.setModel("Stand-in Phone");
		ShadowBuild.setVersionRelease("15.0.1");
		Locale.setDefault(Locale.JAPAN);
		assertEquals("1", SystemInfo.getAppVersion());
		assertEquals("1.0", SystemInfo.getAppVersionName());
		assertEquals("ja_JP", SystemInfo.getLocation());
		assertEquals("android 15.0.1", SystemInfo.getOS());
		assertEquals("Stand-in Phone", SystemInfo.getDevice());
		assertEquals(35, SystemInfo.getAPILevel()); // sdk=35 in robolectric.properties
	}

	@Test
	public void closeKeyBoardWithAndWithoutFocus() {
		// With no focused view the call must simply return.
		SystemInfo.closeKeyBoard();
		EditText field = new EditText(activity);
		activity.setContentView(field);
		shadowOf(activity).setCurrentFocus(field);
		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		// showSoftInput makes the shadow report the keyboard as visible, so the next closeKeyBoard
		// has something to hide.
		imm.showSoftInput(field, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		SystemInfo.closeKeyBoard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void muteSavesAndRestoresTheMusicVolume() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Muting must save 7 before setting 0; unmuting must restore exactly 7, not a default
		// level.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		SystemInfo.deviceMute(true);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SystemInfo.deviceMute(false);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}

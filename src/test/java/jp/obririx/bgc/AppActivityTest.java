/*
 * Drives AppActivity through Robolectric and checks what reaches the game's native side, which the
 * NativeShadows classes listed in @Config replace with recorders that append strings to
 * NativeShadows.calls and NativeShadows.schemes. Each test builds the activity with setup(), then
 * calls lifecycle, key, focus or result methods. It then compares the recorded strings, the
 * ViewContext statics and the surface's place in the content view against expected values. The
 * recorder lists are static and outlive each test instance, so the @Before method empties them
 * before every test.
 */
package jp.obririx.bgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obririx.cocos2d.plugin.ViewContext.ViewContext;
import com.smrtbeat.SmartBeat;

import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeShadows.ShadowViewContext.class, NativeShadows.ShadowSchemeHelper.class,
		NativeShadows.ShadowGooglePlayGamesServices.class, NativeShadows.ShadowBluetoothRapper.class})
public class AppActivityTest {

	@Before
	public void clear() {
		NativeShadows.calls.clear();
		NativeShadows.schemes.clear();
	}

	// The android.R.id.content frame is where the tests expect the game's surface to sit, so
	// parents and sizes are compared against it.
	private static ViewGroup content(AppActivity activity) {
		return (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	@Test
	public void startPutsTheSurfaceInPlaceAndForwardsTheLifecycle() {
		// setup() runs create, start, postCreate, resume and visible, which is why the expected
		// list ends with "resumed".
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();

		assertSame(activity, ViewContext.app);
		assertNotNull(AppActivity.mHandler);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), ViewContext.currenSurface);
		assertSame(content(activity), ViewContext.currenSurface.getParent());
		// "ViewContext.onCreate" comes before "init", so the ViewContext hook must run before the
		// GooglePlayGamesServices init and the forwarded lifecycle callbacks; changing that order
		// fails this line.
		assertEquals(Arrays.asList("ViewContext.onCreate", "init", "created", "started", "resumed"), NativeShadows.calls);
		assertSame(activity, SmartBeat.resumedActivity);

		// Drops the startup entries so the next assertion sees only what the teardown forwards, in
		// the order the controller drives it.
		NativeShadows.calls.clear();
		controller.pause().stop().saveInstanceState(new Bundle()).destroy();
		assertEquals(Arrays.asList("paused", "stopped", "saved", "destroyed"), NativeShadows.calls);
		assertSame(activity, SmartBeat.pausedActivity);
	}

	@Test
	public void schemeExtrasReachNativeOnceAndOnlyWithMethod() throws Exception {
		// No "yid" extra is put, so the sent JSON must lack that key; keys the intent does not
		// carry are left out rather than sent empty.
		Intent intent = new Intent().putExtra("method", "battle").putExtra("uid", "u1").putExtra("rid", "r9");
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
		assertEquals(1, NativeShadows.schemes.size());
		JSONObject sent = new JSONObject(NativeShadows.schemes.get(0));
		assertEquals("battle", sent.getString("method"));
		assertEquals("u1", sent.getString("uid"));
		assertEquals("r9", sent.getString("rid"));
		assertFalse(sent.has("yid"));

		// A pause and resume with the same intent must not send the scheme again, so the count
		// stays 1.
		controller.pause().resume();
		assertEquals(1, NativeShadows.schemes.size());

		// An intent with "yid" but no "method" sends nothing.
		controller.newIntent(new Intent().putExtra("yid", "y1")).pause().resume();
		assertEquals(1, NativeShadows.schemes.size());

		// A later intent with a method is sent with only its own extras: the earlier "uid" and
		// "rid" are not carried over, so the string is exactly {"method":"open"}.
		controller.newIntent(new Intent().putExtra("method", "open")).pause().resume();
		assertEquals("{\"method\":\"open\"}", NativeShadows.schemes.get(1));
	}

	@Test
	public void onlyTheBackKeyReleaseReachesTheSurface() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Only a back-key release is consumed and returns true; the back press and a menu release
		// both return false.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void focusSizesTheSurfaceButNeverShrinksIt() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		View content = content(activity);
		Cocos2dxGLSurfaceView surface = Cocos2dxGLSurfaceView.getInstance();
		// Moves the surface off the origin first, so the focus change must be what puts it back at
		// (0, 0).
		surface.setX(5);
		surface.setY(7);
		activity.onWindowFocusChanged(true);
		assertTrue(content.getHeight() > 0);
		assertEquals(content.getWidth(), surface.getLayoutParams().width);
		assertEquals(content.getHeight(), surface.getLayoutParams().height);
		assertEquals(0f, surface.getX(), 0f);
		assertEquals(0f, surface.getY(), 0f);

		// A MaxHeight 100 pixels above the content height still leaves the surface at the content
		// height; for example, content 800 gives MaxHeight 900 and a height of 800.
		activity.MaxHeight = content.getHeight() + 100;
		activity.onWindowFocusChanged(true);
		assertEquals(content.getHeight(), surface.getLayoutParams().height);
	}

	@Test
	public void gameViewFrontRebuildsTheSurfaceOnlyOnChange() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		View content = content(activity);
		Cocos2dxGLSurfaceView first = Cocos2dxGLSurfaceView.getInstance();
		NativeShadows.calls.clear();

		assertTrue(ViewContext.setGameViewFront(true));
		// The rebuild is posted to the main looper, so the looper is idled before the new instance
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Cocos2dxGLSurfaceView rebuilt = Cocos2dxGLSurfaceView.getInstance();
		assertNotSame(first, rebuilt);
		assertSame(rebuilt, ViewContext.currenSurface);
		assertSame(content, rebuilt.getParent());
		assertEquals(-1, content(activity).indexOfChild(first));
		assertEquals(content.getWidth(), rebuilt.getLayoutParams().width);
		assertEquals(content.getHeight(), rebuilt.getLayoutParams().height);
		// The rebuild runs only the ViewContext hook; none of the lifecycle callbacks are
		// forwarded again.
		assertEquals(Arrays.asList("ViewContext.onCreate"), NativeShadows.calls);

		// Asking for the same front state again returns false and, after idling, leaves the same
		// instance in place.
		assertFalse(ViewContext.setGameViewFront(true));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(rebuilt, Cocos2dxGLSurfaceView.getInstance());
	}

	@Test
	public void activityResultsReachTheAdScreenListenerGpgsAndBluetooth() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		List<String> events = new ArrayList<String>();
		// A listener that records its callbacks (on...), as an ad screen's opener registers one.
		ValdelixWebViewListener2 listener = (ValdelixWebViewListener2) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ValdelixWebViewListener2.class}, (proxy, method, args) -> {
					if (method.getName().startsWith("on")) events.add(method.getName());
					return null;
				});
		// Registers the one recorder under request codes 10001 and 10002, the codes the two
		// results below arrive with.
		ValdelixCore.setWebViewListener(10001, new ValdelixListenerContainer(null, null, "ADL_PERMANENT", listener));
		ValdelixCore.setWebViewListener(10002, new ValdelixListenerContainer(null, null, "ADL_PERMANENT", listener));
		NativeShadows.calls.clear();

		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("onClosed"), events);
		// -1 is Activity.RESULT_OK; the result reaches the GooglePlayGamesServices hook first and
		// then BluetoothRapper.
		assertEquals(Arrays.asList("result 10001 -1", "bluetooth 10001 -1"), NativeShadows.calls);

		events.clear();
		// With the errorCode and description extras, the listener gets onClosedWithError and then
		// onFailed instead of onClosed.
		activity.onActivityResult(10002, Activity.RESULT_OK, new Intent()
				.putExtra("errorCode", ValdelixErrors.ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()).putExtra("description", "no ad"));
		assertEquals(Arrays.asList("onClosedWithError", "onFailed"), events);
	}
}

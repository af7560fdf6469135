/*
 * Hosts the Cocos2d-x engine: it points the plugin helpers at this activity before the engine
 * starts, then forwards each lifecycle callback to the Google Play Games plugin, and resume, pause
 * and result events to the Valdelix, SmartBeat and Bluetooth helpers. On focus gain it sizes the
 * GL surface to the tallest content height seen so far. A new intent is kept until the next
 * resume, which hands it to SchemeHelper.
 */
package jp.obririx.bgc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obririx.cocos2d.plugin.ValdelixConnect;
import com.obririx.cocos2d.plugin.Bluetooth.BluetoothRapper;
import com.obririx.cocos2d.plugin.GooglePlayGamesServices;
import com.obririx.cocos2d.plugin.SchemeHelper.SchemeHelper;
import com.obririx.cocos2d.plugin.ViewContext.ViewContext;
import com.smrtbeat.SmartBeat;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.xwalk.core.XWalkPreferences;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Largest content height seen on focus gain; it starts at 0 and never shrinks.
	 */
	int MaxHeight = 0;
	
	/**
	 * The static context and handler are assigned before super.onCreate, so they are already set
	 * while the engine initialises.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		ViewContext.isMusicGame = false;
		ViewContext.app = this;
		mHandler = new Handler();
		ValdelixConnect.setContext(this);
		
		super.onCreate(savedInstanceState);
		ViewContext._onCreate();
		GooglePlayGamesServices.nativeInitGPGS(this);
        GooglePlayGamesServices.nativeOnActivityCreated(this, savedInstanceState);
	}
	
	/**
	 * Combines flags that hide the navigation and status bars in sticky immersive mode while
	 * laying content out behind them.
	 */
	private static int getSystemUiFlags()
	{
		return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus) {
			final View content = getWindow().getDecorView().findViewById(android.R.id.content);
		    final int tempHeight = content.getHeight();
		    // With 1080 first and 900 later, the surface stays at 1080; an equal height re-applies
		    // the layout and position.
		    if(tempHeight >= MaxHeight) {
		    	MaxHeight = tempHeight;
				// Width follows the current content width, while height stays at MaxHeight, with
				// the surface pinned at the origin.
				Cocos2dxGLSurfaceView.getInstance().setLayoutParams(new FrameLayout.LayoutParams(content.getWidth(), MaxHeight));
				Cocos2dxGLSurfaceView.getInstance().setX(0);
				Cocos2dxGLSurfaceView.getInstance().setY(0);
		    }
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so the next onResume reads it instead of the launch intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SchemeHelper.setScheme(getIntent());
		// Replaces the consumed intent with an empty one, so the same scheme is not applied again
		// on a later resume.
		setIntent(new Intent());
		ValdelixNetwork.resume();
		GooglePlayGamesServices.nativeOnActivityResumed(this);
		SmartBeat.notifyOnResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
        GooglePlayGamesServices.nativeOnActivityResult(this, requestCode, resultCode, data);
        BluetoothRapper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a back-key release reaches the current surface; every other key event returns false
	 * without reaching super.dispatchKeyEvent.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return ViewContext.currenSurface.onKeyDown(event.getKeyCode(), event);
		}
		return false;
	}


	protected void onPause() {
		super.onPause();
		GooglePlayGamesServices.nativeOnActivityPaused(this);
		SmartBeat.notifyOnPause(this);
	}
	protected void onDestroy() {
        super.onDestroy();
        GooglePlayGamesServices.nativeOnActivityDestroyed(this);
        XWalkPreferences.setValue("animatable-xwalk-view", false);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GooglePlayGamesServices.nativeOnActivitySaveInstanceState(this, outState);
    }

    protected void onStart() {
        super.onStart();
        GooglePlayGamesServices.nativeOnActivityStarted(this);
    }

    protected void onStop() {
        super.onStop();
        GooglePlayGamesServices.nativeOnActivityStopped(this);
    }

	/**
	 * Created in onCreate, so it is null until the first activity is created.
	 */
	public static Handler mHandler;
	private static final String[] keyList = {
			"method",
			"yid",
			"uid",
			"vid",
			"rid"
	};

}

package com.obririx.cocos2d.plugin.ViewContext;

import android.view.View;
import android.widget.FrameLayout;

import jp.obririx.bgc.AppActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Static holders shared by the plugins; app must be set before any helper that uses
 * ViewContext.app runs.
 */
public class ViewContext {
	public static Cocos2dxActivity app = null;
	public static Cocos2dxGLSurfaceView currenSurface;
	public static boolean isMusicGame = false;
	public static boolean isUseVideo = false;
	@SuppressWarnings("unused")
	private static String nowClass = "";

	/**
	 * Rebuilds the GL surface on the UI thread when the front view changes.
	 * @param _isFront whether the game view should be in front
	 * @return true if the state changed and a rebuild was posted
	 */
	public static boolean setGameViewFront(final boolean _isFront){
		// isMusicGame doubles as the front state, so repeated calls with the same value post no
		// rebuild.
		if (_isFront == isMusicGame) {
			return false;
		} else{
			isMusicGame = _isFront;
			AppActivity.mHandler.post(new Runnable() {
				@Override
				public void run() {
					app.initSurface();
					View v = app.getWindow().getDecorView().findViewById(android.R.id.content);
					// The new surface is sized to the current content view so it fills the window
					// after initSurface.
					Cocos2dxGLSurfaceView.getInstance().setLayoutParams(
						new FrameLayout.LayoutParams(v.getWidth(), v.getHeight()));
					ViewContext._onCreate();
				}
			});
			return true;
		}
	}
	public static void setIsUseVide(boolean flag){
		isUseVideo = flag;
	}

	public static void _onCreate(){
		currenSurface = Cocos2dxGLSurfaceView.getInstance();
		onCreate();	
	}

	private static native void onCreate();
	public static native boolean isTitle();
}

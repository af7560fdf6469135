// Stand-in for cocos2d-x's Java part (a game engine): org.cocos2dx.lib.Cocos2dxActivity.
// A plain activity that puts a Cocos2dxGLSurfaceView into the content view; no renderer, no native library.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		initSurface();
	}

	/**
	 * Builds a new GL surface into the content view, in the place of the previous one.
	 */
	public void initSurface() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		int index = content.indexOfChild(Cocos2dxGLSurfaceView.getInstance());
		content.removeView(Cocos2dxGLSurfaceView.getInstance());
		content.addView(new Cocos2dxGLSurfaceView(this), index,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}

/*
 * Declares JNI entry points that pass each Android Activity lifecycle event, with its arguments,
 * to native code, plus nativeInitGPGS, which takes an AppActivity rather than a plain Activity.
 * None has a Java body, so the native library must be loaded before any of them is called.
 */
package com.obririx.cocos2d.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.obririx.bgc.AppActivity;

public class GooglePlayGamesServices {
    public static native void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState);

    public static native void nativeOnActivityStarted(Activity activity);
    public static native void nativeOnActivityStopped(Activity activity);

    public static native void nativeOnActivityPaused(Activity activity);
    public static native void nativeOnActivityResumed(Activity activity);
    public static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    public static native void nativeOnActivitySaveInstanceState(Activity activity,Bundle outState);
    public static native void nativeOnActivityDestroyed(Activity activity);

    public static native void nativeInitGPGS(AppActivity activity);
}

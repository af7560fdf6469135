/*
 * Gives the native side static helpers that act through the shared ViewContext.app activity. They
 * open URLs or the store page, and read the app version, locale, OS and device model. They also
 * hide the soft keyboard and mute or restore the music stream. deviceMute keeps the pre-mute
 * volume in a shared field between calls.
 */
package com.obririx.cocos2d.plugin.SystemInfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.obririx.cocos2d.plugin.ViewContext.ViewContext;

import java.util.Locale;

public class SystemInfo {
	public static void openBrowser(String str){  
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW); 
		Uri content_url = Uri.parse(str);
		intent.setData(content_url); 
		ViewContext.app.startActivity(intent);
	}
	
	/**
	 * The catch covers devices with no app that handles the market scheme, where startActivity
	 * throws.
	 */
	public static void openStore(){
		Intent intent = new Intent( Intent.ACTION_VIEW,Uri.parse("market://details?id="+ViewContext.app.getPackageName()));
		try {
			ViewContext.app.startActivity( intent );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	public static String getAppVersion(){
		PackageManager	pm = ViewContext.app.getPackageManager();
		PackageInfo pInfo;
		int versionCode = 0;
		try {
			pInfo = pm.getPackageInfo(ViewContext.app.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Yields "0" when the package lookup fails.
		return String.valueOf(versionCode);
	}

	public static String getAppVersionName() {
		PackageManager pm = ViewContext.app.getPackageManager();
		PackageInfo pInfo;
		String versionName = "";
		try {
			pInfo = pm.getPackageInfo(ViewContext.app.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Yields an empty string when the package lookup fails.
		return versionName;
	}

	public static String getLocation(){
		Locale lc = Locale.getDefault();
		// Gives language and country joined by an underscore, for example "en_US".
		return lc.toString();
	}
	public static String getOS(){
		return "android " + Build.VERSION.RELEASE;
	}
	public static String getDevice(){
		return Build.MODEL;
	}
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	public static void closeKeyBoard() {
		try {
			// The focused view is looked up again below, and any exception is silently ignored, so
			// a failure just leaves the keyboard open.
			if (ViewContext.app.getCurrentFocus() == null) return;
			InputMethodManager inputMethodManager =  (InputMethodManager)ViewContext.app.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager == null) return;
			IBinder binder = ViewContext.app.getCurrentFocus().getWindowToken();
			if(binder == null) return;
			inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the music volume saved by the last mute. Unmuting before any mute restores 0.
	 */
	public static int deviceVolume = 0;
	public static void deviceMute(boolean mute){
		AudioManager audioManager = (AudioManager)ViewContext.app.getSystemService(Context.AUDIO_SERVICE);
		if (mute){
			deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Flags 0 change the volume without showing UI or playing a sound.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,deviceVolume,0);
		}
	}

}
